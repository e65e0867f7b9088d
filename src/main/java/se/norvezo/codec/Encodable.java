package se.norvezo.codec;

import se.norvezo.io.buf.BufferWriter;

/**
 * A value that can write itself in one codec.
 */
@FunctionalInterface
public interface Encodable {
    /**
     * Writes this value to a writer.
     *
     * @param writer Writer to write to.
     * @return Codec the value was written in.
     */
    CodecType encode(BufferWriter writer);
}
