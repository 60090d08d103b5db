package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.pkt.PktPacket;

/**
 * The object factory interface is used to create storable objects from
 * deserialized information.
 */
public interface IStoreObjectFactory {
    /**
     * Zero is reserved as the null factory id.
     */
    public static final short OFID_NULL = 0x0000;
    public static final short OFID_ODS_TOOL = 0x0001;
    /**
     * The test and tool ids below share id 0x0001 with OFID_ODS_TOOL, so they cannot be told apart
     * by id.
     */
    public static final short OFID_ODS_PERF_TOOL = OFID_ODS_TOOL;
    public static final short OFID_ODS_STRESS_TOOL = OFID_ODS_TOOL;
    public static final short OFID_ODS_BINDING_UNIT_TEST = OFID_ODS_TOOL;
    public static final short OFID_ADM_ANNOTATED_CODE_TEST = OFID_ODS_TOOL;

    public static final short OFID_AEP_FLOW_FACTORY = 0x0002;
    /**
     * This is an alias of the AEP flow factory id, not a separate id.
     */
    public static final short OFID_SERVER_FLOW_FACTORY = OFID_AEP_FLOW_FACTORY;
    public static final short OFID_AEP_ENVIRONMENT_FACTORY = 0x0003;

    public static final short OFID_ROG_PACKET_FACTORY = 0x0004;

    // rumi factory ids
    public static final short OFID_SRV_MON_FACTORY = 32;
    /**
     * The lifecycle factory shares id 34, so ofid alone does not separate it from AEP messages.
     */
    public static final short OFID_AEP_MESSAGE_FACTORY = 34;
    public static final short OFID_SRV_MON_LIFECYCLE_FACTORY = OFID_AEP_MESSAGE_FACTORY;
    public static final short OFID_SRV_MON_ALERT_FACTORY = 35;
    public static final short OFID_SRV_MON_CNC_FACTORY = 36;
    /**
     * This constant is declared as int, unlike the others, which are short.
     */
    public static final int OFID_AEP_TXN_STATS_FACTORY = 37;
    // rumi reserved factory id end
    public static final short OFID_RUMI_RESERVED_FACTORYID_END = 0x0083;
    // eagle reserved factory id range
    public static final short OFID_EAGLE_RESERVED_FACTORYID_START = 0x0084;
    /**
     * The reserved ranges do not overlap: rumi ends at 0x83, eagle runs 0x84 to 0xE7, and hornet
     * runs 0xE8 to 0x14B.
     */
    public static final short OFID_EAGLE_RESERVED_FACTORYID_END = 0x00E7;
    // hornet reserved factory id range
    public static final short OFID_HORNET_RESERVED_FACTORYID_START = 0x00E8;
    public static final short OFID_HORNET_RESERVED_FACTORYID_END = 0x014B;

    /**
     * Platform static ids end at 0x1F (31); the rumi ids start at 32, just past it.
     */
    public static final short OFID_PLATFORM_STATIC_LAST = 0x001F;

    /**
     * Returns the object factory id of this object factory.
     *
     * @return the ofid of the object factory
     */
    public short getOfid();

    /**
     * Creates an instance of the storable object with the specified type and
     * content.
     *
     * @param otype
     *            the otype of the object to create
     * @param oid
     *            the id of the object to create
     * @param encodingType
     *            the content-encoding type of the packet
     * @param packet
     *            the packet containing the serialized content.
     * @return the created storable object
     */
    public IStoreObject create(final short otype, UUID oid, final IStoreObject.EncodingType encodingType,
            final PktPacket packet) throws Exception;
}
