/*
 * Keeps commit counters and eleven latency or series managers for one store binding, and writes
 * them as a text report. The counters are package-private and nothing in this class changes them;
 * the getters and get only read them. Each get call copies the counters, works out two rates per
 * counter (since init and since the last report), and adds sections for the replicator, persister
 * and ICR sender. At its end get calls stamp, so the next report's interval rates start from that
 * point. init sets the start time and the first baseline that both kinds of rate use.
 */
package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreBindingStats;
import com.prilavia.ods.IStorePersisterStats;
import com.prilavia.ods.IStoreReplicatorStats;
import com.prilavia.ods.IStoreSenderStats;
import com.prilavia.stats.IStats;
import com.prilavia.stats.Stats;

import java.text.NumberFormat;

final class StoreBindingStats extends Stats implements IStoreBindingStats {

	/**
	 * Locale-default format capped at two fraction digits; outside the constructor it is used only
	 * in the synchronized get, which matters because NumberFormat instances are not thread-safe.
	 */
	private final NumberFormat format;
    /**
     * startTime is set once by init and is the base for cumulative rates; deltaStartTime moves on
     * each stamp and is the base for interval rates.
     */
    private long startTime;
    private long deltaStartTime;
    private StoreBindingImpl binding;

    /**
     * Counter values captured at the last stamp; subtracting them from the current counts gives
     * the per-interval deltas.
     */
    private long numCommitsSentLast;
    private long numCommitEntriesSentLast;
    private long numCommitsReceivedLast;
    private long numCommitEntriesReceivedLast;
    private long numCommitCompletionsSentLast;
    private long numCommitCompletionsReceivedLast;
    
    long numCommitsSent;
    long numCommitEntriesSent;
    long numCommitsReceived;
    long numCommitEntriesReceived;
    long numCommitCompletionsSent;
    long numCommitCompletionsReceived;
    /**
     * Returned by getDataSize but not printed; the report shows binding.sizeUnprotected() instead.
     */
    long storeDataSize;
    
    /**
     * Labels are three characters, with the shorter names padded by leading spaces; cqs is exposed
     * as an IStats.Series, the rest as Latencies.
     */
    final LatencyManager cqs = new LatencyManager("cqs");
    final LatencyManager s = new LatencyManager("  s");
    final LatencyManager s2w = new LatencyManager("s2w");
	final LatencyManager s2p = new LatencyManager("s2p");
    final LatencyManager w = new LatencyManager("  w");
    final LatencyManager w2d = new LatencyManager("w2d");
    final LatencyManager d = new LatencyManager("  d");
    final LatencyManager per = new LatencyManager("per");
    final LatencyManager icr = new LatencyManager("icr");
    final LatencyManager idx = new LatencyManager("idx");
    final LatencyManager c = new LatencyManager("  c");

    
	/**
	 * The format and binding are set before periodic output starts, since get uses both.
	 */
	StoreBindingStats(StoreBindingImpl binding, String name, String intervalProp) {
		super("nv.ods", name, "nv.ods.stats", intervalProp);
		this.format = NumberFormat.getInstance();
		this.format.setMaximumFractionDigits(2);
		this.binding = binding;
		startPeriodicOutputIfConfigured();
	}

	/**
	 * Records the time and counts that the next report's interval rates are measured from; init
	 * and the end of get both call it.
	 */
	private void stamp() {
		deltaStartTime = System.currentTimeMillis();

		numCommitsSentLast = numCommitsSent;
		numCommitEntriesSentLast = numCommitEntriesSent;
	    numCommitsReceivedLast = numCommitsReceived;
	    numCommitEntriesReceivedLast = numCommitEntriesReceived;
	    numCommitCompletionsSentLast = numCommitCompletionsSent;
	    numCommitCompletionsReceivedLast = numCommitCompletionsReceived;
	}
	
	/**
	 * Both start times are set to the same moment, so the first report's cumulative and interval
	 * rates cover the same span.
	 */
	protected final void init() {
		startTime = System.currentTimeMillis();
		stamp();
	}

	@Override
	public final synchronized void get(StringBuilder sb) {
		
		final long currentTime = System.currentTimeMillis();
		// a span of 0 ms counts as 1 ms
		final long deltaTime = Math.max(1, currentTime - deltaStartTime);
		// The same 1 ms floor keeps the cumulative rate from dividing by zero right after init.
		final long deltaTotalTime = Math.max(1, currentTime - startTime);
		// Counters are copied into locals first, so each printed count and its two rates use the
		// same value.
		final long numCommitsSentCurrent = numCommitsSent;
		final long numCommitEntriesSentCurrent = numCommitEntriesSent;
	    final long numCommitsReceivedCurrent = numCommitsReceived;
	    final long numCommitEntriesReceivedCurrent = numCommitEntriesReceived;
	    final long numCommitCompletionsSentCurrent = numCommitCompletionsSent;
	    final long numCommitCompletionsReceivedCurrent = numCommitCompletionsReceived;

	    // Every manager is computed before any of them is written below.
	    cqs.compute();
	    s.compute();
	    s2w.compute();
		s2p.compute();
		w.compute();
		w2d.compute();
		d.compute();
		per.compute();
		icr.compute();
		idx.compute();
		c.compute();
		
	    String commitsSentStr = format.format(numCommitsSentCurrent);
	    // Rates are per second from millisecond spans using integer division, e.g. 5000 commits
	    // over 2500 ms gives 2000.
	    String commitSendRateStr = format.format(numCommitsSentCurrent * 1000 / deltaTotalTime);
	    // Interval rate, e.g. a last count of 1000 and a current count of 1500 over 250 ms gives
	    // 500 * 1000 / 250 = 2000 per second.
	    String deltaCommitSendRateStr = format.format(((numCommitsSentCurrent - numCommitsSentLast) * 1000) / deltaTime);
	    
	    String packetsSentStr = format.format(numCommitEntriesSentCurrent);
	    String packetSendRateStr = format.format(numCommitEntriesSentCurrent * 1000 / deltaTotalTime);
	    String deltaPacketSendRateStr = format.format(((numCommitEntriesSentCurrent - numCommitEntriesSentLast) * 1000) / deltaTime);
	    
	    String commitsReceivedStr = format.format(numCommitsReceivedCurrent);
	    String commitReceiptRateStr = format.format(numCommitsReceivedCurrent * 1000 / deltaTotalTime);
	    String deltaCommitReceiptRateStr = format.format(((numCommitsReceivedCurrent - numCommitsReceivedLast) * 1000) / deltaTime);
	    
	    String packetsReceivedStr = format.format(numCommitEntriesReceivedCurrent);
	    String packetReceiptRateStr = format.format(numCommitEntriesReceivedCurrent * 1000 / deltaTotalTime);
	    String deltaPacketReceiptRateStr = format.format(((numCommitEntriesReceivedCurrent - numCommitEntriesReceivedLast) * 1000) / deltaTime);
	    
	    
	    String commitCompletionsSentStr = format.format(numCommitCompletionsSentCurrent);
	    String commitCompletionSendRateStr = format.format(numCommitCompletionsSentCurrent * 1000 / deltaTotalTime);
	    String deltaCommitCompletionSendRateStr = format.format(((numCommitCompletionsSentCurrent - numCommitCompletionsSentLast) * 1000) / deltaTime);
	    
	    String commitCompletionsReceivedStr = format.format(numCommitCompletionsReceivedCurrent);
	    String commitCompletionReceiveRateStr = format.format(numCommitCompletionsReceivedCurrent * 1000 / deltaTotalTime);
	    String deltaCommitCompletionReceiveRateStr = format.format(((numCommitCompletionsReceivedCurrent - numCommitCompletionsReceivedLast) * 1000) / deltaTime);

	    sb.append("{");
	    
	    // getRole returns null unless the binding is Open, and StringBuilder appends that as
	    // "null".
	    sb.append("role=").append(getRole()).append(" ");
	    sb.append("state=").append(getState()).append(" ");

	    sb.append("size=").append(binding.sizeUnprotected());	    
	    sb.append("}").append("\n");

	    // Each line holds the commit count, then the entry count, each followed by
	    // "(cumulative-rate interval-rate)"; the Complete line shows received before sent.
	    sb.append("Commit..{").append("\n");
	    sb.append("...In{");
	    sb.append(commitsReceivedStr).append("(").append(commitReceiptRateStr).append(" ").append(deltaCommitReceiptRateStr).append(") ");
	    sb.append(packetsReceivedStr).append("(").append(packetReceiptRateStr).append(" ").append(deltaPacketReceiptRateStr).append(") ");
	    sb.append("}").append("\n");

	    sb.append("...Out{");
	    sb.append(commitsSentStr).append("(").append(commitSendRateStr).append(" ").append(deltaCommitSendRateStr).append(") ");
	    sb.append(packetsSentStr).append("(").append(packetSendRateStr).append(" ").append(deltaPacketSendRateStr).append(") ");
	    sb.append("}").append("\n");

	    sb.append("...Complete{");
	    sb.append(commitCompletionsReceivedStr).append("(").append(commitCompletionReceiveRateStr).append(" ").append(deltaCommitCompletionReceiveRateStr).append(") ");
	    sb.append(commitCompletionsSentStr).append("(").append(commitCompletionSendRateStr).append(" ").append(deltaCommitCompletionSendRateStr).append(") ");
	    sb.append("}").append("\n");
	    sb.append("}").append("\n");
	    
		sb.append("[Store Latencies]\n");
	    cqs.get(sb);
	    s.get(sb);
	    s2w.get(sb);
	    s2p.get(sb);
	    w.get(sb);
	    w2d.get(sb);
	    d.get(sb);
	    per.get(sb);
	    icr.get(sb);
	    idx.get(sb);
	    c.get(sb);
	    
	    sb.append("\n").append("[Replicator]").append("\n");
	    // These stats are null when the binding is Closed, has no such component, or throws
	    // IllegalStateException; a placeholder line is printed instead.
	    IStoreReplicatorStats repStats = getReplicatorStats();
	    if (repStats != null) {
	    	repStats.get(sb);
	    } else {
	    	sb.append("<No replicator>").append("\n");
	    }

	    sb.append("\n").append("[Persister]").append("\n");
	    IStorePersisterStats perStats = getPersisterStats();
	    if (perStats != null) {
	    	perStats.get(sb);
	    } else {
	    	sb.append("<No persister>").append("\n");
	    }

	    sb.append("\n").append("[ICRSender]").append("\n");
	    IStoreSenderStats icrStats = getICRSenderStats();
	    if (icrStats != null) {
	    	icrStats.get(sb);
	    } else {
	    	sb.append("<No ICR Sender>").append("\n");
	    }

	    // Runs last, so the next report's interval rates are measured from the end of this one.
	    stamp();
	}

	@Override
	public final IStoreBinding getBinding() {
		return binding;
	}
	@Override
	public final IStoreBinding.Role getRole() {
		return binding.getState() == IStoreBinding.State.Open ? binding.getRole() : null;
	}
	@Override
	public final IStoreBinding.State getState() {
		return binding.getState();
	}
	@Override
	public final long getNumCommitsSent() {
		return this.numCommitsSent;
	}
	@Override
	public final long getNumCommitEntriesSent() {
		return this.numCommitEntriesSent;
	}
	@Override
	public final long getNumCommitsReceived() {
		return this.numCommitsReceived;
	}
	@Override
	public final long getNumCommitEntriesReceived() {
		return this.numCommitEntriesReceived;
	}
	@Override
	public final long getNumCommitCompletionsSent() {
		return this.numCommitCompletionsSent;
	}
	@Override
	public final long getNumCommitCompletionsReceived() {
		return this.numCommitCompletionsReceived;
	}
	@Override
	public final IStoreReplicatorStats getReplicatorStats() {
		// Null when Closed or standalone; an IllegalStateException from the binding's accessors is
		// treated as no replicator.
		final IStoreBinding.State state = binding.getState();
		if (state != IStoreBinding.State.Closed) {
			try {
				return binding.isStandalone() ? null : binding.getReplicator().getStats();
			} catch (IllegalStateException e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public final IStorePersisterStats getPersisterStats() {
		final IStoreBinding.State state = binding.getState();
		if (state != IStoreBinding.State.Closed) {
			try {
				// getPersister is called twice, once for the null check and once to read its
				// stats.
				return binding.getPersister() != null ? binding.getPersister().getStats() : null;
			} catch (IllegalStateException e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public final IStoreSenderStats getICRSenderStats() {
		final IStoreBinding.State state = binding.getState();
		if (state != IStoreBinding.State.Closed) {
			try {
				return binding.getICRSender() != null ? binding.getICRSender().getStats() : null;
			} catch (IllegalStateException e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public IStats.Latencies getIndexLatencies() {
		// Index latencies are reported only once at least one sample is counted.
		return idx.count() > 0 ? idx : null;
	}
	@Override
	public IStats.Latencies getPersisterLatencies() {
		final IStoreBinding.State state = binding.getState();
		if (state != IStoreBinding.State.Closed) {
			try {
				// The per manager exists either way; it is exposed only while the binding is not
				// Closed and has a persister.
				return binding.getPersister() != null ? per : null;
			} catch (IllegalStateException e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public IStats.Latencies getIcrSendLatencies() {
		final IStoreBinding.State state = binding.getState();
		if (state != IStoreBinding.State.Closed) {
			try {
				// Same rule as persister latencies, applied to the ICR sender and the icr manager.
				return binding.getICRSender() != null ? icr : null;
			} catch (IllegalStateException e) {
				return null;
			}
		}
		return null;
	}
	@Override
	public final IStats.Latencies getCommitLatencies() {
		// Unlike the persister and ICR getters, this and the getters below return their manager
		// whatever the binding state.
		return c;
	}
	@Override
	public final IStats.Series getCommitQueueSizes() {
		return cqs;
	}
	@Override
	public IStats.Latencies getSerializeLatencies() {
		return s;
	}
	@Override
	public IStats.Latencies getSerializeToPersistLatencies() {
		return s2p;
	}
	@Override
	public IStats.Latencies getSerializeToWireLatencies() {
		return s2w;
	}
	@Override
	public IStats.Latencies getWireLatencies() {
		return w;
	}
	@Override
	public IStats.Latencies getWireToDeserializeLatencies() {
		return w2d;
	}
	@Override
	public IStats.Latencies getDeserializeLatencies() {
		return d;
	}
	@Override
	public final long getDataSize() {
		return storeDataSize;
	}
}
