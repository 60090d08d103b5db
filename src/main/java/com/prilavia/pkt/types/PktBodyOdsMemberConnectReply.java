package com.prilavia.pkt.types;

/**
 * Body type 757.
 */
public final class PktBodyOdsMemberConnectReply extends PktBodyOdsMemberConnectRequestReply {
}
