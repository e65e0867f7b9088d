package se.norvezo.codec;

/**
 * Thrown when a value cannot be encoded or decoded in a requested codec.
 */
public class CodecUnsupported extends RuntimeException {
    public CodecUnsupported(final CodecType codecType) {
        super("codec not supported: " + codecType);
    }
}
