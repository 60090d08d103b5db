package com.prilavia.rog.log;

import com.prilavia.ods.IStorePersisterStats;
import com.prilavia.ods.impl.StorePacketPersisterStatsBase;

/**
 * The statistics of a transaction log: the store writer counters and rates of its base, traced
 * through "nv.rog.log.stats" every intervalProp seconds when that system property is set.
 */
final class RogLogStats extends StorePacketPersisterStatsBase implements IStorePersisterStats {

    RogLogStats(RogLog log, String name, String intervalProp) {
        // Type and tracer names are fixed for every log; only name and the interval property vary
        // per log.
        super(log, "nv.rog.log", name, "nv.rog.log.stats", intervalProp);
        // starts the rates' time base
        init();
    }
}
