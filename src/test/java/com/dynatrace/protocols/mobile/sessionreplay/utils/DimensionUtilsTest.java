/*
 * Writes a byte, long, int, short and UTF-8 text with ByteBuffer's default big-endian order, then
 * reads each back at its own offset. DimensionUtils must therefore decode big-endian values
 * starting anywhere in the array, not only at index zero, and decode strings by byte count.
 */
package com.dynatrace.protocols.mobile.sessionreplay.utils;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DimensionUtilsTest {

    @Test
    void readsValuesAtTheirIndex() {
        // In UTF-8 é takes two bytes, so the text is 6 bytes for 5 characters, and the length
        // passed later counts bytes.
        byte[] text = "héllo".getBytes(StandardCharsets.UTF_8);
        // 15 is 1 + 8 + 4 + 2 bytes, putting the long at offset 1, the int at 9, the short at 13
        // and the text at 15.
        byte[] bytes = ByteBuffer.allocate(15 + text.length)
                .put((byte) 9)
                .putLong(1234567890123L)
                .putInt(-42)
                .putShort((short) 513)
                .put(text)
                .array();

        assertEquals(1234567890123L, DimensionUtils.getLong(bytes, 1));
        assertEquals(-42, DimensionUtils.getInt(bytes, 9));
        // 513 is 0x0201, so both bytes are nonzero and a wrong byte order would give a different
        // number.
        assertEquals(513, DimensionUtils.getShort(bytes, 13));
        assertEquals("héllo", DimensionUtils.getUtf8String(bytes, 15, text.length));
    }
}
