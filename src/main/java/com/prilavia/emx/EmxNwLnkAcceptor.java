package com.prilavia.emx;

import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Accepts TCP links at "tcp://host:port" (port 0: an ephemeral port). Properties other than those
 * of {@link EmxNwLnkProps.Socket} are ignored.
 */
public final class EmxNwLnkAcceptor {
    /**
     * Both methods run on the run() thread, so a slow handler delays the next accept.
     */
    public interface Callback {
        /** Called on the thread running run(), for each accepted link. */
        void handleAcceptedLink(EmxNwLnk link);

        /** Called on the thread running run() when accepting fails (not through stop()). */
        void handleAcceptorFailure(Throwable cause);
    }

    private final ServerSocketChannel channel;
    private final Callback callback;
    private final String name;
    /**
     * Volatile because stop() is called from a thread other than the one in run().
     */
    private volatile boolean stopped;
    /**
     * Kept for close(), since stop() itself does not throw.
     */
    private IOException closeFailure;

    private EmxNwLnkAcceptor(ServerSocketChannel channel, Callback callback, String name) {
        this.channel = channel;
        this.callback = callback;
        this.name = name;
    }

    /**
     * Binds and listens before returning, and puts the bound port (an Integer) into
     * descriptor.props under "localportbound".
     */
    public static EmxNwLnkAcceptor create(UtlAddressDescriptor descriptor, Callback callback) throws EEmxException {
        if (!descriptor.getScheme().equals("tcp")) {
            throw new EEmxException("unsupported link descriptor scheme '" + descriptor.getScheme() + "' (supported: tcp)");
        }
        ServerSocketChannel channel = null;
        try {
            channel = ServerSocketChannel.open();
            // Lets a restarted listener bind a port whose earlier connections are still in
            // TIME_WAIT.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            channel.bind(new InetSocketAddress(descriptor.getHost(), descriptor.getPort()));
            // Records the real port, which with port 0 is known only after bind.
            descriptor.props.put(EmxNwLnkProps.Socket.localportbound.toString(), ((InetSocketAddress)channel.getLocalAddress()).getPort());
            return new EmxNwLnkAcceptor(channel, callback, "tcp[" + channel.getLocalAddress() + "]");
        } catch (IOException | IllegalArgumentException e) {
            // Closes a socket opened before the failure, so a failed create leaves no socket
            // behind.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException x) {
                    e.addSuppressed(x);
                }
            }
            throw new EEmxException("failed to listen at '" + descriptor.toShortString() + "' [" + e + "]", e);
        }
    }

    /**
     * Accepts links until stop() or a failure.
     */
    public void run() {
        while (!stopped) {
            final EmxNwLnk link;
            try {
                final SocketChannel socket = channel.accept();
                try {
                    // Set before the link exists, so every accepted link sends small writes at
                    // once.
                    socket.setOption(StandardSocketOptions.TCP_NODELAY, true);
                    link = new EmxNwLnk(socket);
                } catch (IOException e) {
                    // Closes the accepted socket if setup fails, before the failure is handled
                    // like an accept failure.
                    socket.close();
                    throw e;
                }
            } catch (IOException e) {
                // stop() closes the channel, which makes accept throw; the flag keeps that from
                // reading as a failure.
                if (!stopped) {
                    callback.handleAcceptorFailure(e);
                }
                return;
            }
            // Outside the try, so an exception from the callback is not taken as an accept
            // failure.
            callback.handleAcceptedLink(link);
        }
    }

    /**
     * Makes run() return (also when called before run() or while it waits for a link); releases
     * the socket.
     */
    public void stop() {
        stopped = true;
        try {
            channel.close();
        } catch (IOException e) {
            // Recorded under the monitor for a later close(), which may run on another thread.
            synchronized (this) {
                closeFailure = e;
            }
        }
    }

    public void close() throws EEmxException {
        stop();
        synchronized (this) {
            // Reports a close failure stored by this or an earlier stop().
            if (closeFailure != null) {
                throw new EEmxException("close of acceptor " + name + " failed [" + closeFailure + "]", closeFailure);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
