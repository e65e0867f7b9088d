package se.norvezo.codec;

/**
 * A value that can be encoded in one or more codecs.
 */
public interface MultiEncodable {
    /**
     * Gets this value as encodable in the given codec.
     *
     * @param codecType Codec to encode in.
     * @return Encodable value.
     * @throws CodecUnsupported If the value cannot be encoded in the codec.
     */
    Encodable encodable(CodecType codecType);
}
