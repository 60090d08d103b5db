/*
 * Wraps a single PktPacket as a pooled entity node, with the packet held as the node's message.
 * Every serialize path first calls sync, so a message with no content gets a new empty packet, and
 * then writes that packet out. Every deserialize path except a same-packet call disposes the
 * current packet and installs one built from the input. JSON goes through the factory's shared
 * mapper using only the rawMessage getter and setter. Instances come from the threaded POOL
 * through the factory and go back to it when their dispose count drops to zero.
 */
package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;
import com.prilavia.ods.IStoreObject;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogCopyableNode;
import com.prilavia.rog.IRogMessage;
import com.prilavia.sma.MessageReflector;
import com.prilavia.util.UtlPool;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RogPacketMessage extends RogNode implements IRogMessage, MessageReflector,
                                             IRogCopyableNode<RogPacketMessage>,
                                             UtlPool.Item<RogPacketMessage> {

    /**
     * A per-thread argument handed to POOL.get. init clears wasCreated, and createItem sets it, so
     * the caller can tell whether a fresh instance was built or an existing one was reused.
     */
    final static class PoolFactoryItemCreateArgument {
        UUID id;
        boolean wasCreated;

        PoolFactoryItemCreateArgument init(UUID id) {
            this.id = id;
            wasCreated = false;
            return this;
        }
    }

    private final static class PoolFactory implements UtlPool.Factory<RogPacketMessage> {
        @Override
        public final RogPacketMessage createItem(Object arg) {
            final PoolFactoryItemCreateArgument poolArg = (PoolFactoryItemCreateArgument) arg;
            // Only newly built instances get the id through the constructor, so the factory skips
            // undispose for them.
            poolArg.wasCreated = true;
            return new RogPacketMessage(poolArg.id);
        }

        @Override
        public final RogPacketMessage[] createItemArray(int capacity) {
            return new RogPacketMessage[capacity];
        }
    }

    /**
     * Shared by all threads; setThreaded(true) is requested because messages are taken and
     * returned from more than one thread.
     */
    final static UtlPool<RogPacketMessage> POOL = UtlPool.create("rog_pktmessage", "default", new PoolFactory(), UtlPool.Params.create().setThreaded(true));

    /**
     * Set through setPool; dispose hands the instance back only when this is non-null.
     */
    private UtlPool<RogPacketMessage> _pool;

    private RogPacketMessage(UUID id) {
        super(RogPacketMessageFactory.OFID, RogPacketMessageFactory.VFID, RogPacketMessageFactory.ID_RogPacketMessage, id, false);
        // The message reflects itself, and the reflection methods below report that no fields
        // exist.
        setMessageReflector(this);
    }

    /**
     * Creates a packet message from the pool.
     * <p>
     * Returns a non-disposed entity.
     */
    public static final RogPacketMessage create() {
        return RogPacketMessageFactory.createPacketMessage();
    }

    /**
     * Disposes the held packet and clears the message, so the next sync starts from a new packet;
     * deserialize and dispose call this before dropping their reference.
     */
    private final void checkAndDisposeExistingPacket() {
        PktPacket existingPkt = (PktPacket) getMessage();
        if (existingPkt != null) {
            existingPkt.dispose();
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, null);
        }
    }

    public static final XString getGlobalTypeString() {
        // Joins the hex of the negated VFID with the hex of the type id; with VFID 7 and id 1 this
        // gives "fffffff9-1".
        return XString.create(Integer.toHexString(-RogPacketMessageFactory.VFID)+"-"+Integer.toHexString(RogPacketMessageFactory.ID_RogPacketMessage));
    }

    @Override
    public final IStoreObject.EncodingType getContentEncodingType() {
        return IStoreObject.EncodingType.Custom;
    }

    @Override
    public final PktPacket serialize() {
        return serializeToPacket();
    }

    @Override
    public final IStoreObject deserialize(PktPacket content) {
        return deserializeFromPacket(content);
    }

    public final void sync() {
        // Ensure we always have a packet
        if (getMessage() == null) {
            // A message that has never been given content still serializes, as a freshly created
            // packet.
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, PktFactory.getInstance().createPacket(256));
        }
    }

    /**
     * Exposed as JSON property rawMessage and paired with the setter on deserializeFromByteArray;
     * because the mapper disables auto-detection, this pair is all the JSON carries.
     */
    @JsonGetter(value = "rawMessage")
    public final byte[] serializeToByteArray() {
        sync();
        final PktPacket pkt = (PktPacket) getMessage();
        // Sized to exactly the packet's serialized length, so the whole array is filled.
        final byte[] bytes = new byte[pkt.getSerializedLength()];
        pkt.serialize(bytes, 0);
        return bytes;
    }

    public final int serializeTo(byte[] bytes, int offset) {
        sync();
        return ((PktPacket) getMessage()).serialize(bytes, offset);
    }

    public final ByteBuffer serializeToByteBuffer() {
        sync();
        final PktPacket pkt = (PktPacket) getMessage();
        final ByteBuffer buffer = IOBuffer.allocateByteBuffer(pkt.getSerializedLength(), true);
        pkt.serialize(buffer);
        return buffer;
    }

    public final int serializeTo(ByteBuffer buffer) {
        sync();
        return ((PktPacket) getMessage()).serialize(buffer);
    }

    public final IOBuffer serializeToIOBuffer(boolean native_) {
        sync();
        final PktPacket pkt = (PktPacket) getMessage();
        final IOBuffer buffer = IOBuffer.create(pkt.getSerializedLength());
        pkt.serialize(buffer, 0);
        return buffer;
    }

    public final int serializeTo(IOBuffer buffer, int offset) {
        sync();
        return ((PktPacket) getMessage()).serialize(buffer, offset);
    }

    public final int serializeTo(IOElasticBuffer buffer, int offset) {
        sync();
        // Grows the elastic buffer to cover offset plus the packet length first, then writes into
        // the backing buffer, with the elastic offset translated to the backing buffer's own
        // offset.
        buffer.setLength(offset + ((PktPacket) getMessage()).getSerializedLength());
        return serializeTo(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset);
    }

    public final PktPacket serializeToPacket() {
        sync();
        final PktPacket pkt = (PktPacket) getMessage();
        // The caller receives the same packet instance this message still holds, so it is acquired
        // before being returned.
        pkt.acquire();
        return pkt;
    }

    @Override
    public final int serializeTo(PktPacket pkt) {
        sync();
        // Copies this message's packet into the supplied packet rather than handing out its own.
        return pkt.deserialize((PktPacket) getMessage());
    }

    public final int serializeTo(long address, int offset) {
        sync();
        return ((PktPacket) getMessage()).serialize(address, offset, true);
    }

    public String serializeToJson() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            RogPacketMessageFactory.mapper.writeValue(baos, this);
            return baos.toString();
        } catch (Exception e) {
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
    }

    @Override
    @JsonSetter(value = "rawMessage")
    public final RogPacketMessage deserializeFromByteArray(byte[] bytes) {
        return deserializeFromByteBuffer(IOBuffer.wrapByteBuffer(bytes));
    }

    @Override
    public final RogPacketMessage deserializeFrom(byte[] bytes, int offset, int length) {
        return deserializeFromByteBuffer(IOBuffer.wrapByteBuffer(bytes, offset, length));
    }

    @Override
    public final RogPacketMessage deserializeFromByteBuffer(ByteBuffer bytes) {
        try {
            checkAndDisposeExistingPacket();
            // The new packet is built from the buffer's bytes between its position and its limit.
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, PktFactory.getInstance().createPacket(bytes, bytes.position(), bytes.remaining()));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RogPacketMessage deserializeFrom(ByteBuffer bytes) {
        return deserializeFromByteBuffer(bytes);
    }

    @Override
    public final RogPacketMessage deserializeFrom(IOBuffer bytes, int offset, int length) {
        try {
            checkAndDisposeExistingPacket();
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, PktFactory.getInstance().createPacket(bytes, offset, length, false));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RogPacketMessage deserializeFrom(IOElasticBuffer buffer, int offset, int length) {
        // The elastic offset is shifted by the buffer's own offset before reading from the backing
        // buffer.
        return deserializeFrom(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset, length);
    }

    @Override
    public final RogPacketMessage deserializeFromPacket(PktPacket pkt ) {
        // The identity check stops a repeat call with the held packet from disposing the packet it
        // is about to keep. The packet is stored as given, without acquire, and is disposed when
        // it is replaced or when this message is disposed.
        if (getMessage() != pkt) {
            checkAndDisposeExistingPacket();
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, pkt);
        }
        return this;
    }
    
    @Override
    public final RogPacketMessage deserializeFrom(PktPacket pkt ) {
        return deserializeFromPacket(pkt);
    }

    @Override
    public final RogPacketMessage deserializeFrom(long address, int offset, int length) {
        try {
            checkAndDisposeExistingPacket();
            setMessage(RogPacketMessageFactory.ID_RogPacketMessage, PktFactory.getInstance().createPacket(address, offset, length));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RogPacketMessage deserializeFromJson(String json) {
        try {
            // Updates this instance in place. The rawMessage setter routes the bytes through
            // deserializeFromByteArray, and the mapper ignores unknown properties.
            RogPacketMessageFactory.mapper.reader().
                withValueToUpdate(this).
                readValue(json);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final RogPacketMessage copy() {
        // Copies by serializing to a temporary IOBuffer and deserializing that into a pooled
        // message, using this packet's serialized length. The temporary buffer is disposed
        // afterwards, and copyable node fields are copied separately.
        final IOBuffer buffer = this.serializeToIOBuffer(true);
        final RogPacketMessage copy = RogPacketMessage.create();
        copy.deserializeFrom(buffer, 0, ((PktPacket) getMessage()).getSerializedLength());
        buffer.dispose();
        copyCopyableFieldsToCopy(copy);
        return copy;
    }

    public final boolean needsSync() {
        return false;
    }

    public final boolean fieldExists(Object nestedMessage, String name) {
        // The reflection methods reject a null name or path, but otherwise report no fields and
        // return null values.
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");
        return false;
    }

    public final boolean isFieldReflectable(Object nestedMessage, String name) {
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");
        return false;
    }

    @Override
    public final String getFieldValueAsString(Object nestedMessage, String name) {
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");
        return null;
    }

    @Override
    public String getFieldValueAsString(Object nestedMessage, String[] components) {
        if (components == null)
            throw new IllegalArgumentException("pathComponents cannot be null");
        return null;
    }

    public XString getFieldValueAsRawString(Object nestedMessage, String name) {
        if (name == null)
            throw new IllegalArgumentException("name cannot be null");
        return null;
    }

    public XString getFieldValueAsRawString(Object nestedMessage, String[] components) {
        if (components == null)
            throw new IllegalArgumentException("pathComponents cannot be null");
        return null;
    }

    //
    // UtlPool.Item impl
    //

    @Override
    public final RogPacketMessage init() {
        // Called by the pool. It only clears the reference, because dispose already released the
        // old packet before returning the instance.
        setMessage(RogPacketMessageFactory.ID_RogPacketMessage, null);
        return this;
    }

    @Override
    public final RogPacketMessage setPool(UtlPool<RogPacketMessage> pool) {
        _pool = pool;
        return this;
    }

    public final UtlPool<RogPacketMessage> getPool() {
        return _pool;
    }

    @Override
    public int dispose() {
        // A negative count for a pooled message means a second dispose. At zero, the packet is
        // released and the instance goes back to its pool. A positive count means other references
        // remain, so nothing is released.
        int disposeCount = super.dispose();
        if (disposeCount < 0 && _pool != null) {
            throw new IllegalStateException("attempt to dispose an already disposed entity");
        } else if (disposeCount == 0) {
            checkAndDisposeExistingPacket();
            if (_pool != null) {
                _pool.put(this);
            }
        }
        return disposeCount;
    }

    @Override
    public void undispose(UUID oid) {
        // Called by the factory when a pooled instance is reused, so it can take the requested id.
        super.undispose(oid);
    }

}
