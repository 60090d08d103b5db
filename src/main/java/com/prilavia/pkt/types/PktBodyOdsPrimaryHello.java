package com.prilavia.pkt.types;

/**
 * Body type 762.
 */
public final class PktBodyOdsPrimaryHello extends PktBodyOdsPrimaryBackupHello {
}
