package com.prilavia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address descriptor of the form "scheme://address&k=v&k2=v2": a scheme, an address (for tcp,
 * "[user:password@]host:port") and properties. The parameters follow the address directly, each
 * introduced by '&'; there is no '?'.
 */
public final class UtlAddressDescriptor {
    private static final String MASK = "*****";

    private final String scheme;
    private final String address;
    /**
     * The properties: a private, mutable copy of the map given to parse plus the descriptor's
     * parameters (values parsed from the text are Strings).
     */
    public final Map<String, Object> props;

    private UtlAddressDescriptor(String scheme, String address, Map<String, Object> props) {
        this.scheme = scheme;
        this.address = address;
        this.props = props;
    }

    /**
     * Parses a descriptor. The result's props is a new map: a copy of propsOrNull, then the
     * descriptor's parameters (which replace equal keys).
     *
     * @throws IllegalArgumentException if the text has no "scheme://" or a parameter is not k=v
     */
    public static UtlAddressDescriptor parse(String descriptor, Map<String, Object> propsOrNull) {
        final int sep = descriptor.indexOf("://");
        // A sep of 0 means an empty scheme, which is rejected like a missing "://".
        if (sep <= 0) {
            throw new IllegalArgumentException("invalid address descriptor '" + descriptor + "' (expected scheme://address[&k=v...])");
        }
        // The copy means changes to props never reach the caller's map. Insertion order is kept,
        // so toFullString lists the given properties first and then the parameters.
        final Map<String, Object> props = propsOrNull != null ? new LinkedHashMap<String, Object>(propsOrNull) : new LinkedHashMap<String, Object>();
        final int amp = descriptor.indexOf('&', sep + 3);
        if (amp >= 0) {
            for (String param : descriptor.substring(amp + 1).split("&")) {
                // Empty parts from "&&" or a trailing '&' are skipped.
                if (param.isEmpty()) {
                    continue;
                }
                final int eq = param.indexOf('=');
                // eq == 0 is an empty key and eq < 0 is no '='; both are rejected.
                if (eq <= 0) {
                    throw new IllegalArgumentException("invalid address descriptor parameter '" + (eq < 0 ? param : "") + "' (expected k=v)");
                }
                // Only the first '=' splits, so a value may hold '=' or be empty ("k=").
                props.put(param.substring(0, eq), param.substring(eq + 1));
            }
        }
        return new UtlAddressDescriptor(descriptor.substring(0, sep), descriptor.substring(sep + 3, amp >= 0 ? amp : descriptor.length()), props);
    }

    public final String getScheme() {
        return scheme;
    }

    /**
     * The text between "://" and the first '&' (for example a folder path).
     */
    public final String getAddress() {
        return address;
    }

    /**
     * The host of a "[user:password@]host:port" address.
     */
    public final String getHost() {
        final int colon = address.lastIndexOf(':');
        // A colon before the last ']' belongs to a bracketed literal, not a port. Examples:
        // "u:p@host:80" gives "host", and "[::1]:80" gives "[::1]".
        return address.substring(address.lastIndexOf('@') + 1, colon > address.lastIndexOf(']') ? colon : address.length());
    }

    /**
     * The port of a "[user:password@]host:port" address.
     *
     * @throws IllegalArgumentException if the address has no numeric port
     */
    public final int getPort() {
        final int colon = address.lastIndexOf(':');
        try {
            // No colon, or one inside brackets, counts as no port; both reach the same exception
            // as non-numeric text.
            if (colon < 0 || colon < address.lastIndexOf(']')) {
                throw new NumberFormatException("no port");
            }
            return Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("address '" + toShortString() + "' has no valid port");
        }
    }

    public final void appendShortStringTo(StringBuilder sb) {
        sb.append(scheme).append("://").append(address);
    }

    /**
     * "scheme://address", without the properties.
     */
    public final String toShortString() {
        final StringBuilder sb = new StringBuilder();
        appendShortStringTo(sb);
        return sb.toString();
    }

    /**
     * The short form followed by "&k=v" for each property; parse gives back an equal descriptor.
     */
    public final String toFullString() {
        return format(false);
    }

    /**
     * As toFullString, with the password of a "user:password@" address and the value of every
     * property whose key contains "password" (any case) replaced by asterisks.
     */
    public final String toPasswordSanitizedFullString() {
        return format(true);
    }

    private String format(boolean sanitize) {
        final StringBuilder sb = new StringBuilder(scheme).append("://");
        final int at = address.lastIndexOf('@');
        final int colon = address.indexOf(':');
        // Only the part between the first ':' and the last '@' is masked. Example: "u:secret@h:1"
        // becomes "u:*****@h:1".
        if (sanitize && at > 0 && colon >= 0 && colon < at) {
            sb.append(address, 0, colon + 1).append(MASK).append(address, at, address.length());
        }
        else {
            sb.append(address);
        }
        for (Map.Entry<String, Object> e : props.entrySet()) {
            // Matches any key containing the word, e.g. "dbPassword".
            final boolean mask = sanitize && e.getKey().toLowerCase().contains("password");
            sb.append('&').append(e.getKey()).append('=').append(mask ? MASK : String.valueOf(e.getValue()));
        }
        return sb.toString();
    }

    @Override
    public final String toString() {
        // toString masks passwords, so printing a descriptor shows none.
        return toPasswordSanitizedFullString();
    }
}
