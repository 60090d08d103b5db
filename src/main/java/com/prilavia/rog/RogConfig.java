package com.prilavia.rog;

import com.prilavia.root.RootConfig;

/**
 * Configuration of the rog component: its objects trace through the "nv.rog" tracer.
 */
public final class RogConfig {
    /**
     * Made once; every caller of getConfig gets this same instance.
     */
    private static final RootConfig.ObjectConfig config = new RootConfig.ObjectConfig("nv.rog");

    private RogConfig() {
    }

    public static RootConfig.ObjectConfig getConfig() {
        return config;
    }
}
