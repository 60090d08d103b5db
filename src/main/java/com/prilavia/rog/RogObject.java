package com.prilavia.rog;

import com.prilavia.trace.Tracer;

/**
 * Base of the rog component's objects.
 */
public abstract class RogObject {
    /**
     * Taken from the shared rog config as each object is constructed.
     */
    protected final Tracer tracer = RogConfig.getConfig().getTracer();

    protected RogObject() {
    }
}
