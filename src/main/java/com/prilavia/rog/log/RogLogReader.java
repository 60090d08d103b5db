/*
 * Reads one numbered file of a log a packet at a time through a memory-mapped packet reader.
 * During each readOne(), a private Receiver callback stores the delivered packet, its file
 * position and its length in the reader's fields. next() then takes that packet and turns it into
 * an Entry, decoding the ODS subheader into an operation and ids. The stored object is rebuilt
 * only when getObject() is first called, and then cached. seek() may reposition the reader before
 * next(), and close() releases the reader.
 */
package com.prilavia.rog.log;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.PktRecoveryLog;
import com.prilavia.trace.Tracer;

import java.io.IOException;

/**
 * Reads the entries of one numbered log file of a (open) log, in file order.
 */
public final class RogLogReader {

    /**
     * One log entry: the operation, ids and transaction ids from its ODS subheader, its place in
     * the file, and its object, rebuilt on first request through the object factory registered
     * for its factory id.
     */
    public static final class Entry {
        private final RogLog log;
        private final PktPacket packet;
        private final IStoreBinding.Operation operation;
        private final UUID objectId;
        private final short objectFactoryId;
        private final short objectType;
        private final long transactionId;
        private final long stableTransactionId;
        private final long filePosition;
        private final int size;
        final boolean commitEnd;
        /**
         * Stays null until getObject() first succeeds, so later calls return the same rebuilt
         * object.
         */
        private IStoreObject object;

        private Entry(RogLog log, PktPacket packet, PktSubheaderODS ods, IStoreBinding.Operation operation, long filePosition, int size) {
            this.log = log;
            this.packet = packet;
            this.operation = operation;
            this.objectId = ods.getObjectId();
            this.objectFactoryId = ods.getObjectFactoryId();
            this.objectType = ods.getObjectType();
            this.transactionId = ods.getTransactionId();
            this.stableTransactionId = ods.getStableTransactionId();
            this.commitEnd = ods.getFlagCommitEnd();
            this.filePosition = filePosition;
            this.size = size;
        }

        /**
         * Makes the entry of a logged packet, which it keeps.
         */
        public static Entry create(RogLog log, PktPacket packet, long filePosition, int size) throws OdsException {
            // A packet without an ODS subheader cannot be an entry, so it is rejected here with an
            // OdsException rather than failing later on a null subheader.
            final PktSubheaderODS ods = packet.getHeader().getODSSubheader();
            if (ods == null) {
                throw new OdsException("entry at " + filePosition + " in log '" + log.getName() + "' has no ODS subheader");
            }
            final IStoreBinding.Operation operation;
            // Maps the commit entry type to an operation: 1 gives Put, 2 gives Update, 3 gives
            // Remove, and 4 or 5 give Send. Any other code, such as 0 or 6, throws.
            switch (ods.getCommitEntryType()) {
                case 1:
                    operation = IStoreBinding.Operation.Put;
                    break;
                case 2:
                    operation = IStoreBinding.Operation.Update;
                    break;
                case 3:
                    operation = IStoreBinding.Operation.Remove;
                    break;
                case 4:
                case 5:
                    // a message log's entries are sends
                    operation = IStoreBinding.Operation.Send;
                    break;
                default:
                    throw new OdsException("entry at " + filePosition + " in log '" + log.getName() + "' has unknown commit entry type " + ods.getCommitEntryType());
            }
            return new Entry(log, packet, ods, operation, filePosition, size);
        }

        public IStoreBinding.Operation getOperation() {
            return operation;
        }

        public UUID getObjectId() {
            return objectId;
        }

        public short getObjectFactoryId() {
            return objectFactoryId;
        }

        public short getObjectType() {
            return objectType;
        }

        public long getTransactionId() {
            return transactionId;
        }

        public long getStableTransactionId() {
            return stableTransactionId;
        }

        public long getFilePosition() {
            return filePosition;
        }

        public int getSize() {
            return size;
        }

        /**
         * Returns the entry's object, rebuilt from the message packet held in the entry packet's
         * body, with the object metadata the entry carries.
         */
        public IStoreObject getObject() throws OdsException {
            // If the factory lookup or the rebuild throws, object stays null, so a later call
            // tries again.
            if (object == null) {
                final IStoreObjectFactory factory = StoreObjectFactoryRegistry.getInstance().getObjectFactory(objectFactoryId);
                if (factory == null) {
                    throw new OdsException("no object factory registered for ofid " + objectFactoryId + " (entry at " + filePosition + " in log '" + log.getName() + "')");
                }
                final PktSubheaderODS ods = packet.getHeader().getODSSubheader();
                final IOElasticBuffer body = packet.getBody().getBuffer();
                final IStoreObject built;
                try {
                    // The object is built from the body's backing buffer region, from its offset
                    // through its length, wrapped as a new packet. Its encoding is converted from
                    // the subheader's content encoding type.
                    built = factory.create(objectType, objectId, IStoreObject.EncodingType.fromMessageViewEncoding(ods.getContentEncodingType()),
                            PktFactory.getInstance().createPacket(body.getBackingBufferUnsafe(), body.getOffset(), body.getLength(), false));
                } catch (Exception e) {
                    final OdsException oe = new OdsException("failed to rebuild the object of the entry at " + filePosition + " in log '" + log.getName() + "'");
                    oe.initCause(e);
                    throw oe;
                }
                // Object metadata is read only when the persister metadata offset lies past the
                // object metadata offset, meaning the region between them is non-empty. For
                // example, offsets 40 and 40 skip the step, while 40 and 72 read from 40.
                if (ods.getPersisterMetadataOffset() > ods.getObjectMetadataOffset()) {
                    built.deserializeMetadata(ods.getBuffer(), ods.getObjectMetadataOffset());
                }
                object = built;
            }
            return object;
        }
    }

    // builds a packet of each packet the reader delivers
    private final class Receiver implements PktRecoveryLog.IPacketBufferReceiver {
        @Override
        public void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition) {
            // Writes into the enclosing reader's fields. Each delivery replaces the previous
            // packet, so next() must take the packet after every single readOne().
            packet = PktFactory.getInstance().createPacket(buffer, bufferPosition, packetLength, false);
            packetPosition = filePosition;
            packetSize = packetLength;
        }

        @Override
        public void onBufferChange(IOBuffer oldBuffer, IOBuffer newBuffer) {
            // packets are copied out as they are delivered
        }
    }

    private final RogLog log;
    private final int logNumber;
    private final Tracer tracer;
    private final String tracePrefix;
    private final PktRecoveryLog.MemoryMappedReader reader;
    /**
     * Set by Receiver.onPacket during readOne() and cleared by next() once handed to an entry.
     * packetPosition and packetSize travel with it.
     */
    private PktPacket packet;
    private long packetPosition;
    private int packetSize;

    RogLogReader(RogLog log, Tracer tracer, String tracePrefix) throws Exception {
        // The live log number is taken once, here; a later change of live log does not move this
        // reader.
        this(log, log.getLiveLogNumber(), tracer, tracePrefix);
    }

    RogLogReader(RogLog log, int logNumber, Tracer tracer, String tracePrefix) throws Exception {
        this.log = log;
        this.logNumber = logNumber;
        this.tracer = tracer;
        this.tracePrefix = tracePrefix;
        // The reader starts at file position 0 and delivers its packets to a new Receiver bound to
        // this reader.
        this.reader = log.createMemoryMappedPacketReader(logNumber, new Receiver(), 0);
        if (tracer.debug) {
            tracer.log(tracePrefix + "Opened reader over log #" + logNumber + ".", Tracer.Level.DEBUG);
        }
    }

    /**
     * Moves to the entry starting at the file position (or to the end of the entries).
     */
    final void seek(long position) throws IOException {
        reader.seek(position);
    }

    /**
     * Returns the next entry, or null at the end of the entries written so far.
     */
    public Entry next() throws OdsException {
        // A non-null result from readOne() is taken as meaning no packet was delivered, so next()
        // reports the end with null.
        if (reader.readOne() != null) {
            return null;
        }
        final PktPacket p = packet;
        // Clearing the field ensures no later entry can be built from this packet again.
        packet = null;
        // The packet is already consumed at this point. If create() throws for a missing subheader
        // or an unknown entry type, that entry is skipped by the next call to next().
        return Entry.create(log, p, packetPosition, packetSize);
    }

    public void close() {
        // The mapped reader is closed before the close is traced, so the debug line is only
        // written after a successful close.
        reader.close();
        if (tracer.debug) {
            tracer.log(tracePrefix + "Closed reader over log #" + logNumber + ".", Tracer.Level.DEBUG);
        }
    }
}
