/*
 * Collects the statistics of one store replicator and renders them as text. The replicator bumps
 * the plain long counters directly, and get() reads them together with live values from the
 * replicator and its event sequencer. get() then computes and appends the two queue latency
 * managers. Periodic output is started from the constructor when the interval property configures
 * it.
 */
package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreReplicatorStats;
import com.prilavia.stats.Stats;

/**
 * Statistics of a store replicator: packet, commit and ack counters bumped by the replicator, the
 * outbound commit queue size, the detached send and dispatch queues, and the time packets wait in
 * those queues (offer to poll).
 */
final class StoreReplicatorStats extends Stats implements IStoreReplicatorStats {
    private final StoreReplicator replicator;
    /**
     * Set by init(), so the reported uptime counts from the last init() call: with startTime 1000
     * and a current time of 3500, get() prints uptime=2500ms.
     */
    private long startTime;

    /**
     * The six counters are plain, non-volatile fields written by the replicator; get() reads them
     * without coordinating with those writers.
     */
    long numPacketsReceived;
    long numCommitsReceived;
    long numCommitAcksSent;
    long numCommitAcksReceived;
    long numPacketsSent;
    long numCommitsSent;

    /** detached dispatch queue: offer to poll */
    final LatencyManager ddo2p = new LatencyManager("ddo2p");
    /** detached send queue: offer to poll */
    final LatencyManager dso2p = new LatencyManager("dso2p");

    StoreReplicatorStats(StoreReplicator replicator, String name, String intervalProp) {
        super("nv.ods.replicator", name, "nv.ods.stats", intervalProp);
        this.replicator = replicator;
        // Runs last, after the replicator field is set, because get() dereferences the replicator.
        startPeriodicOutputIfConfigured();
    }

    @Override
    protected final void init() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public final synchronized void get(StringBuilder sb) {
        // The first line mixes the uptime with live replicator role, state and outbound commit
        // queue size, so it reflects the moment of the call.
        sb.append("{uptime=").append(System.currentTimeMillis() - startTime).append("ms role=").append(replicator.getRole()).append(" state=").append(replicator.getState())
                .append(" commitQueueSize=").append(replicator.getOutboundCommitQueue().size()).append("}\n");
        sb.append("Packets{sent=").append(numPacketsSent).append(" received=").append(numPacketsReceived).append("}\n");
        sb.append("Commits{sent=").append(numCommitsSent).append(" received=").append(numCommitsReceived).append("}\n");
        sb.append("Acks{sent=").append(numCommitAcksSent).append(" received=").append(numCommitAcksReceived).append("}\n");
        final StoreReplicatorEventSequencer sequencer = replicator.getEventSequencer();
        // With no sequencer, both the DetachedSend and DetachedDispatch lines are left out.
        if (sequencer != null) {
            sb.append("DetachedSend{").append(sequencer.isDetachedSend());
            // Capacity, remaining, claim and wait are appended only when that queue is detached;
            // otherwise the line is just the flag, such as DetachedSend{false}.
            if (sequencer.isDetachedSend()) {
                sb.append(" capacity=").append(sequencer.getDetachedSendDisruptorCapacity())
                        .append(" remaining=").append(sequencer.getDetachedSendDisruptorRemaining())
                        .append(" claim=").append(sequencer.getDetachedSendDisruptorClaimStrategy())
                        .append(" wait=").append(sequencer.getDetachedSendDisruptorWaitStrategy());
            }
            sb.append("}\n");
            sb.append("DetachedDispatch{").append(sequencer.isDetachedDispatch());
            if (sequencer.isDetachedDispatch()) {
                sb.append(" capacity=").append(sequencer.getDetachedDispatchDisruptorCapacity())
                        .append(" remaining=").append(sequencer.getDetachedDispatchDisruptorRemaining())
                        .append(" claim=").append(sequencer.getDetachedDispatchDisruptorClaimStrategy())
                        .append(" wait=").append(sequencer.getDetachedDispatchDisruptorWaitStrategy());
            }
            sb.append("}\n");
        }
        // Both managers are computed before either is appended, so the two latency reports cover
        // the same moment.
        ddo2p.compute();
        dso2p.compute();
        ddo2p.get(sb);
        dso2p.get(sb);
    }
}
