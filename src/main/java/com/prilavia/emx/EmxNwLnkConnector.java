/*
 * Parses and checks a link descriptor once in create, then opens a new socket on each connect()
 * call. create rejects a descriptor that doesn't parse, whose getPort throws, or whose scheme
 * isn't tcp. connect binds to localifaddr when it is given, closes the socket on any failure and
 * wraps the error in EEmxException.
 */
package com.prilavia.emx;

import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

/**
 * Makes TCP links to "tcp://host:port[&amp;localifaddr=addr]" (localifaddr: the local interface to
 * connect from). Other properties are ignored.
 */
public final class EmxNwLnkConnector {
    private final UtlAddressDescriptor descriptor;

    private EmxNwLnkConnector(UtlAddressDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public static EmxNwLnkConnector create(String descriptor) throws EEmxException {
        final UtlAddressDescriptor d;
        try {
            d = UtlAddressDescriptor.parse(descriptor, null);
            // Called only for the IllegalArgumentException it may throw, so a descriptor without a
            // usable port fails in create rather than in connect.
            d.getPort();
        } catch (IllegalArgumentException e) {
            throw new EEmxException("invalid link descriptor [" + e.getMessage() + "]", e);
        }
        if (!d.getScheme().equals("tcp")) {
            throw new EEmxException("unsupported link descriptor scheme '" + d.getScheme() + "' (supported: tcp)");
        }
        return new EmxNwLnkConnector(d);
    }

    /**
     * Connects (blocking); TCP_NODELAY is set on the link.
     */
    public EmxNwLnk connect() throws EEmxException {
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            final Object localIfAddr = descriptor.props.get(EmxNwLnkProps.Socket.localifaddr.toString());
            if (localIfAddr != null) {
                // Port 0 lets the system choose the local port; only the interface is fixed.
                channel.bind(new InetSocketAddress(String.valueOf(localIfAddr), 0));
            }
            channel.connect(new InetSocketAddress(descriptor.getHost(), descriptor.getPort()));
            return new EmxNwLnk(channel);
        } catch (IOException | IllegalArgumentException e) {
            // Closes the socket opened above when an option, the bind, the connect or naming the
            // link fails; a close error is attached as suppressed.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException x) {
                    e.addSuppressed(x);
                }
            }
            throw new EEmxException("failed to connect to '" + descriptor.toShortString() + "' [" + e + "]", e);
        }
    }
}
