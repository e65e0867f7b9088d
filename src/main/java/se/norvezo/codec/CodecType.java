package se.norvezo.codec;

/**
 * A format that values are encoded in and decoded from.
 */
public enum CodecType {
    JSON,
}
