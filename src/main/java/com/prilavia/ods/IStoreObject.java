package com.prilavia.ods;

import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlReferenceTracker;

/**
 * The base interface for all store objects.
 */
public interface IStoreObject extends UtlReferenceTracker.HasReferenceTracker, IStoreObjectMetadata {
    /**
     * An enumeration of supported content encodings.
     */
    public static enum EncodingType {
        /** a custom encoding */
        Custom(0x1),
        /** Quark packet based encoding */
        Quark(0x06),
        /** Xbuf serialization and deserialization */
        Xbuf(0x03),
        /** Xbuf2 serialization and deserialization */
        Xbuf2(0x07),
        /** Google protocol buffers */
        Protobuf(0x04),
        /** json */
        Json(0x05);

        /**
         * Wire code written into the ODS subheader; these codes are not in declaration order.
         */
        final int messageViewEncoding;

        private EncodingType(int messageViewEncoding) {
            this.messageViewEncoding = messageViewEncoding;
        }

        public final int toMessageViewEncoding() {
            return messageViewEncoding;
        }

        /**
         * Code 0 means no encoding and maps to null, matching how prepareStorePacketHeader writes
         * 0 for a null encoding. Any unlisted code, including 0x2, throws
         * OdsUnsupportedEncodingException.
         */
        public static final EncodingType fromMessageViewEncoding(int encoding) {
            switch (encoding) {
            case 0:
                return null;
            case 0x1:
                return Custom;
            case 0x03:
                return Xbuf;
            case 0x04:
                return Protobuf;
            case 0x05:
                return Json;
            case 0x06:
                return Quark;
            case 0x07:
                return Xbuf2;
            default:
                throw new OdsUnsupportedEncodingException("Unknown message view encoding: " + encoding);
            }
        }
    }

    /**
     * Returns the object metadata APIs associated with the object.
     *
     * @return the object metadata APIs associated with the object.
     */
    public IStoreObjectMetadata getStoreMetadata();

    /**
     * Gets the read-only state of the object.
     *
     * @return Returns the read-only state of the object.
     */
    public boolean getIsReadOnly();

    /**
     * Sets the property value of a field
     *
     * @param fieldId
     *            field identifier
     * @param value
     *            value to set
     */
    IStoreObject setFieldValue(long fieldId, Object value);

    /**
     * May be null when the content has no encoding.
     */
    public IStoreObject.EncodingType getContentEncodingType();

    /**
     * Returns the serialized metadata length of this object
     *
     * @return the serialized metadata length
     */
    public int getSerializedMetadataLength();

    /**
     * Serializes the metadata for this object into the provided buffer at the
     * specified offset.
     *
     * @param buffer
     *            the buffer to serialize the metadata into.
     * @param bufferOffset
     *            the offset in the buffer to which the metadata should be
     *            serialized.
     * @return the number of bytes serialized
     */
    public int serializeMetadata(IOElasticBuffer buffer, int bufferOffset);

    /**
     * Serializes this storable object into a new packet.
     *
     * @return the packet into which the object was serialized.
     */
    public PktPacket serialize();

    /**
     * Serializes this storable object to the provided packet.
     *
     * @param packet
     *            the packet to serialize to.
     * @return the number of bytes serialized to the packet
     */
    public int serializeTo(PktPacket packet);

    /**
     * Deserializes the metadata of the store object from the specified buffer
     * at the specified offset.
     *
     * @param buffer
     *            the buffer to deserialize the metadata from.
     * @param bufferOffset
     *            the offset in the buffer from which the metadata should be
     *            deserialized.
     * @return the deserialized object
     */
    public IStoreObject deserializeMetadata(IOElasticBuffer buffer, int bufferOffset);

    /**
     * Same as the other variant but allows the caller to defer the sweep.
     *
     * @param buffer
     *            the buffer to deserialize the metadata from.
     * @param bufferOffset
     *            the offset in the buffer from which the metadata should be
     *            deserialized.
     * @param deferSweep
     *            whether sweep is deferred
     *
     * @return the deserialized object
     */
    public IStoreObject deserializeMetadata(IOElasticBuffer buffer, int bufferOffset, boolean deferSweep);

    /**
     * Deserializes the object from the specified packet.
     *
     * @param packet
     *            the packet to deserialize the object from
     * @return the deserialized object
     */
    public IStoreObject deserialize(PktPacket packet);

    /**
     * Adds an ownership reference; each one is expected to be balanced by dispose().
     */
    void acquire();

    /**
     * Releases one ownership reference and returns the resulting count.
     */
    @Override
    public int dispose();

    /**
     * Current number of outstanding ownership references.
     */
    int getOwnershipCount();

    /**
     * Attempts to reclaim memory used by the content of the store object.
     */
    public void saveMemory();

}
