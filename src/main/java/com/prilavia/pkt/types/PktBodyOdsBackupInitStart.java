package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

/**
 * Body type 779: empty; the persister metadata travels in the ODS subheader.
 */
public final class PktBodyOdsBackupInitStart extends PktBody {

    public PktBodyOdsBackupInitStart() {
        // A zero-length body; nothing is read or written here.
        super(0);
    }
}
