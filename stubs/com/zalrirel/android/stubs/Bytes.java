package com.zalrirel.android.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Byte helpers of the stand-in heaters. */
final class Bytes {

    private Bytes() {
    }

    static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** A UUID on the heaters' own base 0000xxxx-a37d-e411-bedb-50ed7800a5a5. */
    static UUID own(int shortUuid) {
        return UUID.fromString(String.format("%08x-a37d-e411-bedb-50ed7800a5a5", shortUuid));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] b, int from) {
        return new String(b, from, b.length - from, StandardCharsets.UTF_8);
    }

    static byte[] uuid(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    static byte[] le16(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
