package se.norvezo.codec.json._internal;

import java.util.List;

import se.norvezo.io.buf.BufferReader;

import static se.norvezo.codec.json.JsonType.OBJECT;

/**
 * The tokens of one JSON document, in document order, read one at a time.
 * An object token is followed by a key token and a value for each of its
 * pairs, an array token by each of its items.
 */
public final class JsonTokenBuffer {
    private final BufferReader reader;
    private final List<JsonToken> tokens;
    private int index = 0;

    JsonTokenBuffer(final BufferReader reader, final List<JsonToken> tokens) {
        this.reader = reader;
        this.tokens = tokens;
    }

    /**
     * @return Reader holding the tokenized document.
     */
    public BufferReader reader() {
        return reader;
    }

    /**
     * @return Next token.
     */
    public JsonToken next() {
        return tokens.get(index++);
    }

    /**
     * Skips the next value, with all the values it holds.
     */
    public void skipValue() {
        for (var remaining = 1; remaining != 0; --remaining) {
            final var token = next();
            remaining += token.type() == OBJECT ? 2 * token.nChildren() : token.nChildren();
        }
    }
}
