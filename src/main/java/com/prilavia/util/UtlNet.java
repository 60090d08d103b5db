package com.prilavia.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public final class UtlNet {
    private UtlNet() {
    }

    /**
     * The textual IPv4 address of this host (the address its name resolves to) when a socket can be
     * bound to it and connected to; otherwise "127.0.0.1".
     */
    public static String getLocalHostAddress() throws UnknownHostException {
        InetAddress addr;
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            addr = null;
        }
        // IPv6 results and names that do not resolve fall back to loopback.
        if (addr == null || !(addr instanceof Inet4Address) || !isBindableAndConnectable(addr)) {
            addr = InetAddress.getByName("127.0.0.1");
        }
        return addr.getHostAddress();
    }

    private static boolean isBindableAndConnectable(InetAddress addr) {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single test connection.
        try (ServerSocket server = new ServerSocket(0, 1, addr); Socket client = new Socket()) {
            // The 1000 ms timeout bounds the check for an unreachable address.
            client.connect(new InetSocketAddress(addr, server.getLocalPort()), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
