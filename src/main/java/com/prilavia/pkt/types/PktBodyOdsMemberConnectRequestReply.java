/*
 * Reads and writes a member connect body at fixed offsets of its buffer. The role is stored as its
 * ordinal plus one, so a zero byte means no role. A presence byte keeps a null name apart from an
 * empty one. setMemberName resizes the body before it writes the name.
 */
package com.prilavia.pkt.types;

import java.nio.charset.StandardCharsets;

import com.prilavia.io.IOBuffer;
import com.prilavia.pkt.PktBody;

/**
 * The body of a member connect request (756) or reply (757). Layout: byte role (0 unset, 1
 * Primary, 2 Backup), byte member name present (0/1), int name length, then the name in UTF-8.
 */
public abstract class PktBodyOdsMemberConnectRequestReply extends PktBody {

    public enum Role {
        Primary, Backup
    }

    private static final int OFF_ROLE = 0;
    private static final int OFF_NAME_PRESENT = 1;
    private static final int OFF_NAME_LENGTH = 2;
    private static final int OFF_NAME = 6;

    protected PktBodyOdsMemberConnectRequestReply() {
        // OFF_NAME is also the size of the fields that come before the name.
        super(OFF_NAME);
    }

    /**
     * The role, or null when unset.
     */
    public final Role getRole() {
        final int v = getBuffer().getBackingBufferUnsafe().getByte(OFF_ROLE);
        // Byte 1 gives Role.values()[0], Primary, and byte 2 gives Backup.
        return v == 0 ? null : Role.values()[v - 1];
    }

    public final void setRole(Role role) {
        getBuffer().getBackingBufferUnsafe().putByte(OFF_ROLE, (byte) (role == null ? 0 : role.ordinal() + 1));
    }

    public final String getMemberName() {
        final IOBuffer b = getBuffer().getBackingBufferUnsafe();
        if (b.getByte(OFF_NAME_PRESENT) == 0) {
            return null;
        }
        final byte[] bytes = new byte[b.getInt(OFF_NAME_LENGTH)];
        b.getBytes(OFF_NAME, bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public final void setMemberName(String name) {
        // Null gives zero bytes and a presence byte of 0. An empty string also has length 0, but
        // its presence byte is 1, so getMemberName returns "" instead of null.
        final byte[] bytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        // The length is set before any write, so the body reaches offset 6 plus the name bytes:
        // "ab" makes it 8.
        getBuffer().setLength(OFF_NAME + bytes.length);
        final IOBuffer b = getBuffer().getBackingBufferUnsafe();
        b.putByte(OFF_NAME_PRESENT, (byte) (name == null ? 0 : 1));
        b.putInt(OFF_NAME_LENGTH, bytes.length);
        b.putBytes(OFF_NAME, bytes, 0, bytes.length);
    }
}
