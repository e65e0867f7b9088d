package se.norvezo.codec.json._internal;

import se.norvezo.codec.json.JsonType;

/**
 * One JSON value, as found by {@link JsonTokenizer}.
 *
 * @param type      Type of value.
 * @param begin     Offset of first byte of value in its reader.
 * @param end       Offset after last byte of value in its reader.
 * @param nChildren Number of pairs of an object, or of items of an array;
 *                  0 for other values.
 */
public record JsonToken(JsonType type, int begin, int end, int nChildren) {
}
