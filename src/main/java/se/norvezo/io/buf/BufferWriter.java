package se.norvezo.io.buf;

import java.io.ByteArrayOutputStream;

/**
 * Writes bytes to a byte array that grows as needed.
 */
public final class BufferWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * @param bytes Bytes to write.
     */
    public void write(final byte[] bytes) {
        this.bytes.writeBytes(bytes);
    }

    /**
     * @param value Byte to write.
     */
    public void writeS8(final byte value) {
        bytes.write(value);
    }

    /**
     * @return Copy of all bytes written.
     */
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
