/*
 * Collects counts of recorded puts, updates, removes, sends, commits and forks for a packet
 * persister, and writes them into a text report. The report also carries per-second rates,
 * disruptor usage, offer-to-poll latencies and the writer queue size. The counters are
 * package-private fields that nothing here increments; this class only reads them. init() marks
 * the start of the whole run and stamp() marks the start of each interval, while get() builds the
 * report and then calls stamp(), so each interval rate covers the span since the previous report.
 * Disruptor and queue figures are read live from the persister given to the constructor.
 */
package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreWriterStats;
import com.prilavia.stats.IStats;
import com.prilavia.stats.Stats;

import java.text.NumberFormat;

public abstract class StorePacketPersisterStatsBase extends Stats implements IStoreWriterStats {
    /**
     * Source of the disruptor, write-queue and detached figures; every such getter here delegates
     * to it.
     */
    private final StorePacketPersisterBase persister;
    /**
     * Uses the default locale's grouping, so 12345 is shown as "12,345" in an English locale.
     */
    protected final NumberFormat format;
    /**
     * Set only by init(); the base of the cumulative rates in get().
     */
    protected long startTime;
    /**
     * Start of the current interval, reset by every stamp().
     */
    protected long deltaStartTime;
    /**
     * These *Last fields hold the counter values at the last stamp(); get() subtracts them to get
     * per-interval counts.
     */
    private long numPutsRecordedLast;
    private long numUpdatesRecordedLast;
    private long numRemovesRecordedLast;
    private long numSendsRecordedLast;
    private long numCommitsLast;
    private long numForksLast;

    /**
     * Live counters; get() reads each one once per report.
     */
    long numPutsRecorded;
    long numUpdatesRecorded;
    long numRemovesRecorded;
    long numSendsRecorded;
    long numCommits;
    long numForks;

    /**
     * Offer-to-poll latency figures, exposed by getOfferToPollLatencies() and appended to the
     * report by get().
     */
    final LatencyManager o2p = new LatencyManager("o2p");

    protected StorePacketPersisterStatsBase(StorePacketPersisterBase persister, String type, String name, String logger, String intervalProp) {
        super(type, name, logger, intervalProp);
        this.persister = persister;
        this.format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        startPeriodicOutputIfConfigured();
    }

    /**
     * Starts a new interval by recording the time and copying every live counter into its *Last
     * field.
     */
    protected void stamp() {
        deltaStartTime = System.currentTimeMillis();
        numPutsRecordedLast = numPutsRecorded;
        numUpdatesRecordedLast = numUpdatesRecorded;
        numRemovesRecordedLast = numRemovesRecorded;
        numSendsRecordedLast = numSendsRecorded;
        numCommitsLast = numCommits;
        numForksLast = numForks;
    }

    /**
     * Starts both the cumulative and the interval clocks at the same moment.
     */
    protected void init() {
        startTime = System.currentTimeMillis();
        stamp();
    }
    

    @Override
    public void get(StringBuilder sb) {
        long currentTime = System.currentTimeMillis();
        // A span of 0 ms, as when reports come within the same millisecond, counts as 1 ms.
        long deltaTime = Math.max(1, currentTime - deltaStartTime);
        // Cumulative rates use the time since init(), clamped to at least 1 ms in the same way.
        long deltaTotalTime = Math.max(1, currentTime - startTime);

        // Each counter is copied once, so the count and both of its rates come from one value even
        // if the field changes during the report.
        long numPutsRecordedCurrent = numPutsRecorded;
        long numUpdatesRecordedCurrent = numUpdatesRecorded;
        long numRemovesRecordedCurrent = numRemovesRecorded;
        long numSendsRecordedCurrent = numSendsRecorded;
        long numCommitsCurrent = numCommits;
        long numForksCurrent = numForks;

        String numPutsRecordedStr = format.format(numPutsRecordedCurrent);
        // Rates are events per second in integer arithmetic: 5000 puts over 2500 ms gives
        // 5000*1000/2500 = 2000, and 1000 puts over 3000 ms truncates to 333.
        String putRecordRateStr = format.format(numPutsRecordedCurrent * 1000 / deltaTotalTime);
        // Interval rate: with 5000 puts now, 2000 at the last stamp and 1500 ms elapsed,
        // (5000-2000)*1000/1500 = 2000 per second.
        String deltaPutRecordRateStr = format.format((numPutsRecordedCurrent-numPutsRecordedLast) * 1000 / deltaTime);

        String numUpdatesRecordedStr = format.format(numUpdatesRecordedCurrent);
        String updateRecordRateStr = format.format(numUpdatesRecordedCurrent * 1000 / deltaTotalTime);
        String deltaUpdateRecordRateStr = format.format((numUpdatesRecordedCurrent-numUpdatesRecordedLast) * 1000 / deltaTime);

        String numRemovesRecordedStr = format.format(numRemovesRecordedCurrent);
        String removeRecordRateStr = format.format(numRemovesRecordedCurrent * 1000 / deltaTotalTime);
        String deltaRemoveRecordRateStr = format.format((numRemovesRecordedCurrent-numRemovesRecordedLast) * 1000 / deltaTime);

        String numSendsRecordedStr = format.format(numSendsRecordedCurrent);
        String sendRecordRateStr = format.format(numSendsRecordedCurrent * 1000 / deltaTotalTime);
        String deltaSendRecordRateStr = format.format((numSendsRecordedCurrent-numSendsRecordedLast) * 1000 / deltaTime);

        String numCommitsStr = format.format(numCommitsCurrent);
        String commitRateStr = format.format(numCommitsCurrent * 1000 / deltaTotalTime);
        String deltaCommitRateStr = format.format((numCommitsCurrent-numCommitsLast) * 1000 / deltaTime);
        
        String numForksStr = format.format(numForksCurrent);
        String forkRateStr = format.format(numForksCurrent * 1000 / deltaTotalTime);
        String deltaForkRateStr = format.format((numForksCurrent-numForksLast) * 1000 / deltaTime);
        
        int disruptorCapacityCurrent = getDisruptorCapacity();
        int disruptorRemainingCurrent = getDisruptorRemaining();
        int disruptorUsedCurrent = disruptorCapacityCurrent - disruptorRemainingCurrent;
        // Integer percent of ring slots in use: capacity 1024 with 256 remaining gives
        // 768*100/1024 = 75. A capacity of 0 yields 0 rather than a division by zero.
        int disruptorUsagePctCurrent = (disruptorCapacityCurrent > 0)? (disruptorUsedCurrent)*100/disruptorCapacityCurrent : 0;
        String disruptorCapacityStr = format.format(disruptorCapacityCurrent);
        String disruptorUsedStr = format.format(disruptorUsedCurrent);
        String disruptorUsagePctStr = format.format(disruptorUsagePctCurrent);
        String claimStrategyStr = getDisruptorClaimStrategy();
        String waitStrategyStr = getDisruptorWaitStrategy();

        int writeQueueSizeCurrent = persister.getWriteQueueSize();

        // Computed before o2p.get(sb) appends the latency figures later in the report.
        o2p.compute();
        
        // Each operation is written as "Name {count(totalRate intervalRate)}", for example "Put
        // {5,000(2,000 2,000)}".
        sb.append("Put {"); 
        sb.append(numPutsRecordedStr).append("(").append(putRecordRateStr).append(" ").append(deltaPutRecordRateStr).append(")");
        sb.append("} "); 
        sb.append("Updates {"); 
        sb.append(numUpdatesRecordedStr).append("(").append(updateRecordRateStr).append(" ").append(deltaUpdateRecordRateStr).append(")");
        sb.append("} "); 
        sb.append("Removes {"); 
        sb.append(numRemovesRecordedStr).append("(").append(removeRecordRateStr).append(" ").append(deltaRemoveRecordRateStr).append(")");
        sb.append("} "); 
        sb.append("Sends {"); 
        sb.append(numSendsRecordedStr).append("(").append(sendRecordRateStr).append(" ").append(deltaSendRecordRateStr).append(")");
        sb.append("} "); 
        sb.append("Commits {"); 
        sb.append(numCommitsStr).append("(").append(commitRateStr).append(" ").append(deltaCommitRateStr).append(")");
        sb.append("} "); 
        sb.append("Forks {"); 
        sb.append(numForksStr).append("(").append(forkRateStr).append(" ").append(deltaForkRateStr).append(")");
        sb.append("}").append("\n"); 
        sb.append("Disruptor (").append(claimStrategyStr).append(", ").append(waitStrategyStr).append(") "); 
        sb.append("{");
        sb.append("[").append(disruptorUsedStr).append(" of ").append(disruptorCapacityStr).append("] ").append(disruptorUsagePctStr).append("%");
        sb.append("}").append("\n"); 
        o2p.get(sb);
        sb.append("Writer {"); 
        sb.append("qsize=").append(writeQueueSizeCurrent);
        sb.append("}").append("\n"); 
        
        // Runs last, so the next interval starts after this report's figures were taken.
        stamp();
    }

    @Override
    public final long getNumPutsRecorded() {
        return numPutsRecorded;
    }

    @Override
    public final long getNumUpdatesRecorded() {
        return numUpdatesRecorded;
    }

    @Override
    public final long getNumRemovesRecorded() {
        return numRemovesRecorded;
    }

    @Override
    public final long getNumSendsRecorded() {
        return numSendsRecorded;
    }

    @Override
    public final long getNumCommits() {
        return numCommits;
    }

    @Override
    public final long getNumForks() {
        return numForks;
    }

    /**
     * The detached flag and all disruptor getters below read the persister's current values and
     * are not cached.
     */
    @Override
    public final boolean isDetached() {
        return persister.isDetached();
    }
    
    @Override
    public final int getDisruptorCapacity() {
        return persister.getDisruptorCapacity();
    }

    @Override
    public final int getDisruptorRemaining() {
        return persister.getDisruptorRemaining();
    }

    @Override
    public final String getDisruptorClaimStrategy() {
        return persister.getDisruptorClaimStrategy();
    }

    @Override
    public final String getDisruptorWaitStrategy() {
        return persister.getDisruptorWaitStrategy();
    }

    /**
     * Returns the same LatencyManager that get() computes and prints.
     */
    @Override
    public IStats.Latencies getOfferToPollLatencies() {
        return o2p;
    }
}
