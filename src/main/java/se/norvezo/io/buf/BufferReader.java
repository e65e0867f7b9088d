package se.norvezo.io.buf;

import java.nio.charset.StandardCharsets;

/**
 * Reads bytes from a byte array, by their offsets in it.
 */
public final class BufferReader {
    private final byte[] bytes;

    /**
     * @param bytes Bytes to read, not copied.
     */
    public BufferReader(final byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return Number of bytes that can be read.
     */
    public int size() {
        return bytes.length;
    }

    /**
     * @param offset Offset of byte to get.
     * @return Byte at offset.
     */
    public byte getS8At(final int offset) {
        return bytes[offset];
    }

    /**
     * @param begin Offset of first byte.
     * @param end   Offset after last byte.
     * @return Bytes from begin to end, decoded as UTF-8.
     */
    public String getStringAt(final int begin, final int end) {
        return new String(bytes, begin, end - begin, StandardCharsets.UTF_8);
    }
}
