package se.norvezo.codec.json;

/**
 * The types of JSON values.
 */
public enum JsonType {
    OBJECT,
    ARRAY,
    STRING,
    NUMBER,
    TRUE,
    FALSE,
    NULL,
}
