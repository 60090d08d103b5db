/*
 * Builds RogPacketMessage instances from the message pool and serves as both the store-object
 * factory and the message-view factory for them. Each creation path takes a message from the pool
 * and fills it from a PktPacket, native memory, an IOBuffer, a byte array or a ByteBuffer. It also
 * owns the annotation-only ObjectMapper used for the messages' JSON form, and the fid and type-id
 * constants that route requests here.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.prilavia.config.Config;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IONativePacket;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactory;

import java.nio.ByteBuffer;
import java.util.Properties;

public class RogPacketMessageFactory implements IStoreObjectFactory, MessageViewFactory {

    /**
     * Each thread reuses one argument object for POOL.get, avoiding an allocation per call and
     * keeping threads from sharing the wasCreated flag.
     */
    private final static ThreadLocal<RogPacketMessage.PoolFactoryItemCreateArgument> _packetMessagePoolGetArgument = new ThreadLocal<RogPacketMessage.PoolFactoryItemCreateArgument>() {
        @Override
        protected final RogPacketMessage.PoolFactoryItemCreateArgument initialValue() {
            return new RogPacketMessage.PoolFactoryItemCreateArgument();
        }
    };

    /**
     * Returned by getOfid and getVfid; ID_RogPacketMessage is the only object type and view id
     * this factory accepts.
     */
    final static short OFID = 4;
    final static short VFID = 7;
    public final static short ID_RogPacketMessage = 1;

    final static ObjectMapper mapper;
    static {
        // Annotations are the only source of properties, so only the rawMessage getter and setter
        // take part. Indentation follows the nv.indent.json setting and is off by default.
        mapper = new ObjectMapper();
        mapper.configure(MapperFeature.USE_ANNOTATIONS, true).
            configure(MapperFeature.AUTO_DETECT_GETTERS, false).
            configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false).
            configure(MapperFeature.AUTO_DETECT_FIELDS, false).
            configure(MapperFeature.AUTO_DETECT_SETTERS, false).
            configure(MapperFeature.AUTO_DETECT_CREATORS, false).
            configure(MapperFeature.USE_GETTERS_AS_SETTERS, true).
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).
            configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false).
            configure(SerializationFeature.INDENT_OUTPUT, Config.getValue("nv.indent.json", false));
    }

    private RogPacketMessageFactory() {
    }

    /**
     * Create a new factory
     *
     * @param p
     *        properties
     */
    public static final RogPacketMessageFactory create(Properties p) {
        // The properties are not used.
        return new RogPacketMessageFactory();
    }

    /**
     * Create a new instance of {@link RogPacketMessage} from the appropriate pool.
     *
     * @param id
     *        specific id for the entity, or null
     *
     * @return a new instance of {@link RogPacketMessage} or an available instance from a pool.
     *
     * @see RogPacketMessage
     */
    public static final RogPacketMessage createPacketMessage(UUID id) {
        final RogPacketMessage.PoolFactoryItemCreateArgument arg = _packetMessagePoolGetArgument.get();
        // A reused instance gets its id through undispose, while a fresh one already got it
        // through the constructor.
        RogPacketMessage message = RogPacketMessage.POOL.get(arg.init(id));
        if (!arg.wasCreated) {
            message.undispose(id);
        }
        return message;
    }

    /**
     * Create a new instance of {@link RogPacketMessage} from the appropriate pool.
     *
     * @return a new instance of {@link RogPacketMessage} or an available instance from a pool.
     *
     * @see RogPacketMessage
     */
    public static final RogPacketMessage createPacketMessage() {
        final RogPacketMessage message = createPacketMessage(null);
        // The pool call passed a null id, so ensureOId is called before returning the message.
        message.ensureOId();
        return message;
    }


    //
    // IStoreObjectFactory impl
    //

    @Override
    public short getOfid() {
        return OFID;
    }

    @Override
    public final IStoreObject create(short otype, UUID id, IStoreObject.EncodingType format, PktPacket content) {
        // Only Custom content is accepted, matching getContentEncodingType on the message.
        if (format != IStoreObject.EncodingType.Custom) {
            throw new IllegalArgumentException("Packet messages only support the Custom encoding type");
        }
        IStoreObject obj = null;
        switch(otype) {
        case ID_RogPacketMessage:
            // A null id takes the path that calls ensureOId, and the content packet is then
            // installed in the message.
            obj = (id != null ? createPacketMessage(id) : createPacketMessage()).deserializeFromPacket(content);
            break;
        default:
            throw new IllegalArgumentException("Unsupported object type (" + otype + ").");
        }
        return obj;
    }


    //
    // MessageViewFactory impl
    // 

    public final short getVfid() {
        return VFID;
    }

    public final MessageView create(short vid) {
        switch(vid) {
        case ID_RogPacketMessage:
            return RogPacketMessage.create();
        default:
            throw new IllegalArgumentException("unknown view id '" + vid + "'");
        }
    }

    @Override
    public final MessageView wrap(short viewId, int viewEncoding, Object stableBytesReference) {
        // 1 is the custom encoding
        if (viewEncoding != 1) {
            throw new IllegalArgumentException("packet messages only support custom encoding formats");
        }
        // The message is taken from the pool first, then filled according to the runtime type of
        // the reference. The native and IOBuffer packet wrappers are checked before raw arrays,
        // buffers and packets.
        final RogPacketMessage packetMessage = createPacketMessage();
        if (stableBytesReference instanceof IONativePacket) {
            final IONativePacket nativePacket = (IONativePacket) stableBytesReference;
            return packetMessage.deserializeFrom(nativePacket.addr, nativePacket.offset, nativePacket.length);
        } else if (stableBytesReference instanceof IOBufferPacket) {
            final IOBufferPacket iobufPacket = (IOBufferPacket) stableBytesReference;
            return packetMessage.deserializeFrom(iobufPacket.buf, iobufPacket.offset, iobufPacket.length);
        } else if (stableBytesReference instanceof byte[]) {
            return packetMessage.deserializeFromByteArray((byte[])stableBytesReference);
        } else if (stableBytesReference instanceof ByteBuffer) {
            return packetMessage.deserializeFromByteBuffer((ByteBuffer)stableBytesReference);
        } else if (stableBytesReference instanceof PktPacket) {
            return packetMessage.deserializeFromPacket((PktPacket)stableBytesReference);
        }

        // A null reference matches no branch and fails here with a NullPointerException from
        // getClass.
        throw new IllegalArgumentException("unknown serialized form '" + stableBytesReference.getClass().getName() + "'");
    }

}
