/*
 * Decodes big-endian integers and UTF-8 text from a byte array at a caller-given offset, with
 * field widths given in bytes.
 */
package com.dynatrace.protocols.mobile.sessionreplay.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DimensionUtils {
    public static final int LONG_SIZE = Long.SIZE / Byte.SIZE;
    public static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    public static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
    public static final int BYTE_SIZE = Byte.SIZE / Byte.SIZE;

    /**
     * Wrapping positions the buffer at index, so getLong reads bytes index to index+7 in
     * big-endian order; too few bytes throws IndexOutOfBoundsException.
     */
    public static long getLong(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, LONG_SIZE).getLong();
    }

    public static int getInt(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, INT_SIZE).getInt();
    }

    public static short getShort(byte[] bytes, int index) {
        return ByteBuffer.wrap(bytes, index, SHORT_SIZE).getShort();
    }

    /**
     * length counts bytes, not characters; malformed sequences decode to replacement characters.
     */
    public static String getUtf8String(byte[] bytes, int index, int length) {
        return new String(bytes, index, length, StandardCharsets.UTF_8);
    }
}
