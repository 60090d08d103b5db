/*
 * Moves inter-cluster replication packets over TCP links: open() either starts an acceptor thread
 * or connects, and each link that comes up gets its own daemon reader thread. Bytes read are cut
 * into packets by LinkCallback, and deliver() wraps each packet in a MessageEvent whose
 * acknowledger answers commit ends on the originating link. The volatile state field is shared by
 * the caller, acceptor, connector and reader threads. Links move from Created to Open to Closed
 * only. The links set records which links are still live, and onLinkDown() and close() both remove
 * a link from it before closing that link, so each link is torn down only once.
 */
package com.prilavia.ods.impl;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkAcceptor;
import com.prilavia.emx.EmxNwLnkBlockingReader;
import com.prilavia.emx.EmxNwLnkConnector;
import com.prilavia.emx.EmxNwLnkReader;
import com.prilavia.io.IOBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreInterClusterReplicatorDescriptor;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlProps;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An inter-cluster replication endpoint over plain TCP links (one packet after another on the
 * wire). A StandaloneReceiver listens at the descriptor url (tcp://host:port) and reads every
 * link a sender makes; a Sender connects to that url. Each packet read becomes a MessageEvent
 * handed to onMessageEvent while Open; its acknowledger answers a commit-end commit entry
 * (body 264) with a commit ack (body 761) carrying that commit's transaction id, on the same link;
 * other messages need no answer.
 * <p>
 * A Sender that cannot connect at open() keeps trying every 100 ms for the descriptor property
 * connectTimeout (milliseconds, default 30000), then fails (doFail); with connectTimeout=0, open()
 * throws OdsException at once. A Sender whose link is lost fails; a receiver drops the link and
 * goes on listening.
 */
public abstract class StoreSenderReceiver extends StorePacketPersisterBase {
    /**
     * Changes only forward: open() accepts only Created and moves to Open, and close() moves to
     * Closed.
     */
    protected enum State {
        Created,
        Open,
        Closed
    }

    interface ErrorHandler {
        void onError(Exception cause);
    }

    static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
    private static final int CONNECT_RETRY_INTERVAL = 100;
    /**
     * Any length below this is treated as a corrupt stream, not as a packet.
     */
    private static final int PACKET_HEADER_LENGTH = 34;

    protected final String name;
    protected final String storeName;
    protected final StoreInterClusterReplicatorDescriptor descriptor;
    /**
     * Volatile because it is read by the acceptor, connector and reader threads without holding a
     * lock.
     */
    protected volatile State state = State.Created;
    private volatile ErrorHandler errorHandler;
    private EmxNwLnkAcceptor acceptor;
    private final Set<EmxNwLnk> links = ConcurrentHashMap.newKeySet();
    /**
     * Serializes onMessageEvent across the reader threads of several links, so subclasses see one
     * event at a time.
     */
    private final Object deliveryLock = new Object();

    protected StoreSenderReceiver(String name, String storeName, StoreInterClusterReplicatorDescriptor descriptor) throws OdsException {
        super(name, descriptor.getProperties());
        this.name = name;
        this.storeName = storeName;
        this.descriptor = descriptor;
    }

    final void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Listens (StandaloneReceiver) or connects (Sender) as described in the class comment.
     */
    final void open() throws OdsException {
        if (state != State.Created) {
            throw new IllegalStateException(tracePrefix() + "cannot open in state " + state);
        }
        try {
            if (descriptor.getRole() == IStoreBinding.InterClusterReplicationRole.StandaloneReceiver) {
                acceptor = EmxNwLnkAcceptor.create(UtlAddressDescriptor.parse(descriptor.getUrl(), null), new EmxNwLnkAcceptor.Callback() {
                    @Override
                    public void handleAcceptedLink(EmxNwLnk link) {
                        try {
                            onLinkUp(link);
                        } catch (EEmxException e) {
                            tracer.log(tracePrefix() + "Could not read accepted link " + link + " [" + e + "]", Tracer.Level.WARNING);
                            closeLink(link);
                        }
                    }

                    @Override
                    public void handleAcceptorFailure(Throwable cause) {
                        doFail(new OdsException(cause));
                    }
                });
                // Set before the acceptor thread starts, so onLinkUp() does not close the first
                // accepted links because it still sees Created.
                state = State.Open;
                startThread("Acceptor", acceptor::run);
            } else {
                final EmxNwLnkConnector connector = EmxNwLnkConnector.create(descriptor.getUrl());
                final int connectTimeout = UtlProps.getValue(descriptor.getProperties(), PROP_CONNECT_TIMEOUT, 30000);
                // Open must be set before connecting, because onLinkUp() closes any link that
                // arrives while the state is not Open.
                state = State.Open;
                EmxNwLnk link = null;
                try {
                    link = connector.connect();
                } catch (EEmxException e) {
                    // Any value of zero or less gives up after a single attempt; the rethrown
                    // exception is caught below, which closes and throws OdsException.
                    if (connectTimeout <= 0) {
                        throw e;
                    }
                    tracer.log(tracePrefix() + "Receiver not reachable yet, retrying for " + connectTimeout + " ms [" + e.getMessage() + "]", Tracer.Level.INFO);
                }
                if (link != null) {
                    onLinkUp(link);
                } else {
                    // Example: at time 10000 with the default timeout of 30000, the deadline is
                    // 40000, and the connector retries until a failed attempt ends after 40000.
                    final long deadline = System.currentTimeMillis() + connectTimeout;
                    startThread("Connector", () -> connect(connector, deadline));
                }
            }
        } catch (EEmxException | IllegalArgumentException e) {
            // Leaves the endpoint Closed, so a second open() throws IllegalStateException and does
            // not retry.
            close();
            throw new OdsException(tracePrefix() + "open failed [" + e.getMessage() + "]");
        }
    }

    private void connect(EmxNwLnkConnector connector, long deadline) {
        EmxNwLnk link = null;
        while (link == null && state == State.Open) {
            try {
                link = connector.connect();
            } catch (EEmxException e) {
                // The deadline is checked only after a failed attempt, so a connect that succeeds
                // late is still used.
                if (System.currentTimeMillis() >= deadline) {
                    doFail(new OdsException(tracePrefix() + "could not reach the receiver [" + e.getMessage() + "]"));
                    return;
                }
                try {
                    Thread.sleep(CONNECT_RETRY_INTERVAL);
                } catch (InterruptedException x) {
                    doFail(new OdsException(x));
                    return;
                }
            }
        }
        try {
            // The link is null only when close() ended the loop; no failure is reported in that
            // case.
            if (link != null) {
                onLinkUp(link);
            }
        } catch (EEmxException e) {
            doFail(new OdsException(e));
        }
    }

    /**
     * Starts reading a new link. A Sender extends this to send through it.
     */
    void onLinkUp(EmxNwLnk link) throws EEmxException {
        // Writes block until every byte is written, which the commit acks sent from
        // sendCommitAck() rely on.
        link.configureBlockingWrite(true);
        final EmxNwLnkReader reader = EmxNwLnkBlockingReader.create(link, new LinkCallback(), false);
        // The link is added before the state check, so a concurrent close() either sees the link
        // in the set or leaves a state that this check catches.
        links.add(link);
        if (state != State.Open) {
            closeLink(link);
            return;
        }
        tracer.log(tracePrefix() + "Link " + link + " up", Tracer.Level.INFO);
        startThread("Reader", reader::run);
    }

    private final class LinkCallback implements EmxNwLnkReader.Callback {
        @Override
        public int handleReadData(EmxNwLnk link, IOBuffer buf, int numBytes) {
            // Returns the number of bytes consumed; a trailing partial packet is not counted.
            // Example: with 100 bytes holding a 40-byte packet followed by the start of a 70-byte
            // packet, one packet is delivered and 40 is returned.
            int pos = 0;
            try {
                for (int n; (n = PktHeader.getSerializedPacketLength(buf, pos, numBytes - pos)) != 0; pos += n) {
                    if (n < PACKET_HEADER_LENGTH) {
                        throw new OdsException("invalid packet length " + n);
                    }
                    if (n > numBytes - pos) {
                        break;
                    }
                    deliver(link, PktFactory.getInstance().createPacket(buf, pos, n, false));
                }
            } catch (Throwable t) {
                // Any parse or delivery error takes the link down and reports all bytes as
                // consumed, so the same bytes are not parsed again.
                onLinkDown(link, t);
                return numBytes;
            }
            return pos;
        }

        @Override
        public void handleLinkClosure(EmxNwLnk link) {
            onLinkDown(link, null);
        }

        @Override
        public void handleLinkFailure(EmxNwLnk link, Throwable cause) {
            onLinkDown(link, cause);
        }
    }

    private void deliver(EmxNwLnk link, PktPacket packet) {
        // The commit-end flag and transaction id are read before the event is built, because the
        // acknowledger runs after the packet is wrapped and needs neither the packet nor its
        // header.
        final PktSubheaderODS ods = packet.getHeader().getBodyType() == 264 ? packet.getHeader().getODSSubheader() : null;
        final boolean commitEnd = ods != null && ods.getFlagCommitEnd();
        final long transactionId = commitEnd ? ods.getTransactionId() : 0;
        final MessageEvent event = new MessageEvent(RogPacketMessage.create().deserializeFromPacket(packet), () -> {
            if (commitEnd) {
                sendCommitAck(link, transactionId);
            }
        });
        try {
            synchronized (deliveryLock) {
                // Events read after the state leaves Open are dropped, so they are never acked.
                if (state == State.Open) {
                    onMessageEvent(event);
                }
            }
        } finally {
            // Runs even when the event was dropped or onMessageEvent threw.
            event.dispose();
        }
    }

    private static void sendCommitAck(EmxNwLnk link, long transactionId) throws EEmxException {
        final PktPacket ack = PktFactory.getInstance().createPacket(761);
        ((PktBodyOdsCommitAck)ack.getBody()).setTransactionId(transactionId);
        final IOBuffer buf = IOBuffer.create(ack.getSerializedLength());
        // The buffer is sized to the ack's serialized length and is disposed even when the write
        // fails.
        try {
            link.write(buf, 0, ack.serialize(buf, 0));
        } finally {
            buf.dispose();
        }
    }

    private void onLinkDown(EmxNwLnk link, Throwable cause) {
        // Only the first caller for a link proceeds, whether that caller is close() or another
        // reader callback; later callbacks, including the closure close() causes, return here.
        if (!links.remove(link)) {
            return;
        }
        closeLink(link);
        if (state != State.Open) {
            return;
        }
        final String what = "Link " + link + (cause == null ? " closed" : " failed [" + cause + "]");
        // A lost link is fatal for a Sender, which has no way to reconnect; a receiver only logs
        // it (INFO on a clean closure, WARNING on a failure) and keeps accepting.
        if (descriptor.getRole() == IStoreBinding.InterClusterReplicationRole.Sender) {
            doFail(new OdsException(tracePrefix() + what));
        } else {
            tracer.log(tracePrefix() + what, cause == null ? Tracer.Level.INFO : Tracer.Level.WARNING);
        }
    }

    private void closeLink(EmxNwLnk link) {
        try {
            link.close();
        } catch (EEmxException e) {
            tracer.log(tracePrefix() + e.getMessage(), Tracer.Level.WARNING);
        }
    }

    private void startThread(String kind, Runnable r) {
        final Thread thread = new Thread(r, "X-ODS-ICR-" + kind + "-" + name);
        // Daemon threads, so acceptor, connector and reader threads do not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops listening or connecting, closes the links and stops the writer. Closing again does
     * nothing.
     */
    final void close() {
        // Checking and setting the state under one lock lets exactly one caller go on to release
        // resources.
        synchronized (links) {
            if (state == State.Closed) {
                return;
            }
            state = State.Closed;
        }
        if (acceptor != null) {
            acceptor.stop();
        }
        for (EmxNwLnk link : links) {
            // Removed before closing, so the closure callback from the reader finds the link gone
            // and does not report it.
            links.remove(link);
            closeLink(link);
        }
        stop();
    }

    @Override
    protected final String tracePrefix() {
        return "[ICR->'" + name + "'] ";
    }

    /**
     * Records the failure (later writes throw it), reports it and closes; the error handler is
     * told last, after waiters have been released by the close.
     */
    @Override
    protected final void doFail(Exception e) {
        // Runs before the Closed check, so a failure that arrives after close() is still passed to
        // onFailure.
        onFailure(e);
        if (state == State.Closed) {
            return;
        }
        tracer.log(tracePrefix() + "Failed [" + e + "]", Tracer.Level.SEVERE);
        close();
        // Read once into a local, because the volatile field can be replaced by setErrorHandler()
        // at any time.
        final ErrorHandler handler = errorHandler;
        if (handler != null) {
            handler.onError(e);
        }
    }

    protected abstract void onMessageEvent(MessageEvent messageEvent);
}
