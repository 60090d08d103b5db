package com.prilavia.pkt.types;

/**
 * Body type 756.
 */
public final class PktBodyOdsMemberConnectRequest extends PktBodyOdsMemberConnectRequestReply {
}
