package se.norvezo.codec;

import se.norvezo.io.buf.BufferReader;

/**
 * Decodes values of one type from bytes.
 *
 * @param <T> Type of decoded values.
 */
@FunctionalInterface
public interface Decoder<T> {
    /**
     * Decodes one value from the bytes of a reader.
     *
     * @param reader Reader holding the encoded value.
     * @return Decoded value.
     * @throws DecoderException If the bytes do not hold a valid value.
     */
    T decode(BufferReader reader);
}
