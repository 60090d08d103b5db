package com.prilavia.pkt.types;

/**
 * Body type 763.
 */
public final class PktBodyOdsBackupHello extends PktBodyOdsPrimaryBackupHello {
}
