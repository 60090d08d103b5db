package com.prilavia.root;

import com.prilavia.trace.Tracer;

/**
 * Root of the components' configuration.
 */
public final class RootConfig {
    /**
     * Holder of nested config types only; never instantiated.
     */
    private RootConfig() {
    }

    /**
     * The configuration a component gives the objects it creates: the tracer they trace through.
     */
    public static final class ObjectConfig {
        private final Tracer tracer;

        public ObjectConfig(String tracerName) {
            // The tracer is resolved once, when the config is built.
            this.tracer = Tracer.get(tracerName);
        }

        public Tracer getTracer() {
            return tracer;
        }
    }
}
