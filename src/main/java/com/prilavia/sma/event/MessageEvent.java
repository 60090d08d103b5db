package com.prilavia.sma.event;

import com.prilavia.ods.IStoreObject;
import com.prilavia.sma.MessageView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An inbound message: its view and the acknowledger that confirms its receipt to the sender.
 * Reference counted: created with one reference; acquire() adds one, dispose() drops one. When the
 * last reference goes, the message is acked if auto-ack is still on (the default), and a
 * reference-counted view (a store object, such as a packet message) is disposed.
 */
public final class MessageEvent {
    public interface Acknowledger {
        void ack() throws Exception;
    }

    private final MessageView view;
    private final Acknowledger acknowledger;
    /**
     * Starts at 1 for the creator's reference.
     */
    private final AtomicInteger references = new AtomicInteger(1);
    /**
     * volatile because it may be set on one thread and read by the thread that drops the last
     * reference.
     */
    private volatile boolean autoAck = true;

    public MessageEvent(MessageView view, Acknowledger acknowledger) {
        this.view = view;
        this.acknowledger = acknowledger;
    }

    public MessageView getMessageView() {
        return view;
    }

    public Acknowledger getAcknowledger() {
        return acknowledger;
    }

    /**
     * false: the holder acks through getAcknowledger() itself.
     */
    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public MessageEvent acquire() {
        references.incrementAndGet();
        return this;
    }

    /**
     * @throws RuntimeException wrapping an auto-ack failure (the view is disposed all the same)
     */
    public void dispose() {
        // Only the call that brings the count to exactly 0 acks and disposes; further dispose()
        // calls take it below 0 and do nothing.
        if (references.decrementAndGet() != 0) {
            return;
        }
        try {
            if (autoAck) {
                acknowledger.ack();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // In finally so the view is disposed even when the ack throws.
            if (view instanceof IStoreObject) {
                ((IStoreObject)view).dispose();
            }
        }
    }
}
