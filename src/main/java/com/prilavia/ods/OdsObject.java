package com.prilavia.ods;

import com.prilavia.config.Config;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

/**
 * Base of the ODS objects. The tracer is the given config's, or "nv.ods" without one; checked
 * (system property nv.ods.checked, default false) turns on the threading sanity checks.
 */
public abstract class OdsObject {
    protected final Tracer tracer;
    protected final boolean checked;

    protected OdsObject(RootConfig.ObjectConfig config) {
        // Fixed at construction; StoreBindingImpl passes null, so it traces under nv.ods.
        this.tracer = config != null ? config.getTracer() : Tracer.get("nv.ods");
        // Read once per object and kept final, so a later change to the property leaves existing
        // objects as they are.
        this.checked = Config.getValue("nv.ods.checked", false);
    }

    public final Tracer getTracer() {
        return tracer;
    }
}
