package se.norvezo.codec;

import se.norvezo.io.buf.BufferReader;

/**
 * Thrown when bytes cannot be decoded, saying why and at which offset.
 */
public class DecoderException extends RuntimeException {
    /**
     * @param codecType Codec being decoded.
     * @param reader    Reader holding the bytes being decoded.
     * @param text      Offending text.
     * @param offset    Byte offset of the offending text in the reader.
     * @param reason    Why the text could not be decoded.
     * @param cause     Exception that caused this one, or null.
     */
    public DecoderException(
        final CodecType codecType,
        final BufferReader reader,
        final String text,
        final int offset,
        final String reason,
        final Throwable cause)
    {
        super(codecType + ": " + reason + " at offset " + offset + ": " + text, cause);
    }
}
