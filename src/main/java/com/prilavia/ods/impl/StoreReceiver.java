/*
 * Receives replicated commit entries as message events, rebuilds a commit entry from each packet
 * and hands it to a caller-supplied handler. Each incoming event is first held, with auto-ack off
 * and a reference acquired. Once a dispatched entry has commitEnd set, all held events are acked
 * and disposed together, so source messages are acknowledged per finished commit rather than per
 * packet. The write-side hooks of the shared base class throw InternalError, because a receiver
 * only receives. Any failure while handling a message is passed to doFail.
 */
package com.prilavia.ods.impl;

import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreInterClusterReplicatorDescriptor;
import com.prilavia.pkt.PktPacket;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class StoreReceiver extends StoreSenderReceiver {

    /****************************************
     * Public Entry callback interface
     ****************************************/

    public static interface StoreCommitEntryHandler {
        /**
         * Called once per received packet, always with the same StoreCommitEntry instance, filled
         * in from that packet.
         */
        void onEntry(StoreCommitEntry commitEntry);
    }

    /****************************************
     * Internal class to keep track of events needing ack
     ****************************************/

    private final class UnackedEvents {
        /**
         * Allocated on the first append, so a receiver that never receives holds no array.
         */
        private MessageEvent[] array;
        private int size;

        /**
         * Starts at 256 slots and doubles when full: the 257th append copies the array into one of
         * 512.
         */
        final void append(MessageEvent event) {
            if (array == null)
                array = new MessageEvent[256];
            if (size == array.length)
                array = Arrays.copyOf(array, array.length * 2);

            // Auto-ack is turned off so acknowledgement happens only in ack(). The reference taken
            // by acquire() keeps the event until ack() disposes it.
            event.setAutoAck(false);
            array[size++] = event.acquire();
        }

        final MessageEvent[] array() { return array; }
        final int count() { return size; }
        /**
         * A failed ack is logged with the message and stack trace, and the loop goes on to the
         * remaining events.
         */
        final void ack() {
            // Acking stops once the receiver leaves Open; every held event is disposed all the
            // same before clear() drops them.
            for (int i=0; i < size; i++) {
                MessageEvent eventToAck = array[i];
                try { if (state == StoreSenderReceiver.State.Open) eventToAck.getAcknowledger().ack(); }
                catch (Throwable t) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error during acknowledging processing of an ICR message [" + t.toString() + "].\n"); 
                    sb.append("Message:\n");
                    sb.append(eventToAck.getMessageView().getMessage().toString()).append("\n");
                    sb.append("Stack trace:\n");
                    sb.append(UtlThrowable.prepareStackTrace(t));

                    tracer.log(sb.toString(), Tracer.Level.WARNING);
                } finally { eventToAck.dispose(); }
            }
            // Only the count is reset; the array is kept for the next commit.
            clear();
        }
        final void clear() {
            size = 0;
        }
    }

    /*****************************************
     * The StoreReceiver
     *****************************************/

    private final static AtomicInteger counter = new AtomicInteger();
    /**
     * One entry is reused for every packet, not created per message.
     */
    private final StoreCommitEntry commitEntry = StoreCommitEntry.create();
    private final UnackedEvents unackedEvents = new UnackedEvents();
    private final StoreCommitEntryHandler entryHandler;

    /*****************************************
     * Receiver Construction
     *****************************************/ 

    private StoreReceiver(String storeName, StoreInterClusterReplicatorDescriptor descriptor, StoreCommitEntryHandler entryHandler) throws OdsException {
        // The first receiver for a store named "orders" would be called "ICR-Receiver-orders-1".
        super("ICR-Receiver-" + storeName + "-" + counter.incrementAndGet(), storeName, descriptor);
        this.entryHandler = entryHandler;
    } 

    /**************************************
     * Message receipt/dispatch hander
     **************************************/

    private final boolean onMessage(PktPacket packet) throws Exception {
        if (tracer.debug)
            tracer.log(tracePrefix() + "Received packet " + packet + "...", Tracer.Level.DEBUG);

        packet.acquire();

        /*******************************************************
         * Deserialize received commit entry from packet
         *******************************************************/

        if (!depacketize(packet, commitEntry))
            throw new InternalError("Recieved 'packet not for dispatch' error code for packet received via ICR!");
        else {

            /*******************************************************
             * Dispatch Received Commit Entry for Processing
             *******************************************************/

            if (tracer.debug)
                tracer.log(tracePrefix() + "Dispatching for processing...", Tracer.Level.DEBUG);

            entryHandler.onEntry(commitEntry);
            // True marks the last entry of a commit, which triggers the ack of every event held
            // since the previous one.
            return commitEntry.commitEnd;
        }
    }

    /*****************************************
     * Factory Methods
     *****************************************/

    public static final StoreReceiver create(String storeName, StoreInterClusterReplicatorDescriptor descriptor, StoreCommitEntryHandler entryHandler) throws OdsException {
        // Rejects a null store name, descriptor or handler before anything is constructed.
        if (storeName == null)
            throw new IllegalArgumentException("store name cannot be null");
        else if (descriptor == null)
            throw new IllegalArgumentException("descriptor cannot be null");
        else if (entryHandler == null)
            throw new IllegalArgumentException("store commit entry handler cannot be null");
        else return new StoreReceiver(storeName, descriptor, entryHandler);
    }

    /*****************************************
     * Base implementations
     *****************************************/

    @Override
    protected final void doWritePersisterMetadata(IOElasticBuffer metadata, int metadataOffset) throws Exception {
        // The write-side operations of the base class are not supported by a receiver and all
        // throw InternalError.
        throw new InternalError("doWritePersisterMetadata() called for an ICR receiver");
    }

    @Override
    protected final void doWrite(PktPacket packet) {
        throw new InternalError("doWrite() called for an ICR receiver");
    }

    @Override
    protected final boolean hasBufferedDataToFlush() {
        throw new InternalError("hasBufferedDataToFlush() called for an ICR receiver");
    }

    @Override
    protected final void doFlush(boolean sync) {
        throw new InternalError("doFlush() called for an ICR receiver");
    }

    @Override
    protected final void onMessageEvent(MessageEvent messageEvent) {
        // Held before its content is checked, so a failing or non-packet event is still kept
        // unacked.
        unackedEvents.append(messageEvent);
        Object object = messageEvent.getMessageView().getMessage();
        if (object instanceof PktPacket) {
            try {
                if (onMessage((PktPacket)object)) unackedEvents.ack();
            }
            catch (Throwable t) {
                t.printStackTrace();
                // An Error is wrapped in a RuntimeException because doFail takes an Exception.
                if (t instanceof Error) doFail(new RuntimeException(t));
                else doFail((Exception)t);
            }
        }
        else doFail(new Exception("received invalid message [contained message is not a packet]"));
    }
}
