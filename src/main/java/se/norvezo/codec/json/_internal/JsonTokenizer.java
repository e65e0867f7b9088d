/*
 * Checks that a UTF-8 byte buffer holds exactly one JSON value with only optional whitespace
 * around it, and records a flat token list in document order for JsonTokenBuffer. Parsing is
 * recursive descent from tokenize: value dispatches on the first non-whitespace byte, and each
 * parsing method returns the offset just past what it consumed, which its caller continues from.
 * The container, string, literal and number methods append to the shared tokens list. The first
 * syntax error stops the parse with a DecoderException built by error.
 */
package se.norvezo.codec.json._internal;

import java.util.ArrayList;
import java.util.List;

import se.norvezo.codec.DecoderException;
import se.norvezo.codec.json.JsonType;
import se.norvezo.io.buf.BufferReader;

import static se.norvezo.codec.CodecType.JSON;
import static se.norvezo.codec.json.JsonType.*;

/**
 * Splits a JSON (RFC 8259) document, in UTF-8, into tokens.
 */
public final class JsonTokenizer {
    private final BufferReader reader;
    /**
     * Container tokens come before their children, and an object's children alternate key string
     * and value, which is the layout that JsonTokenBuffer.skipValue walks.
     */
    private final List<JsonToken> tokens = new ArrayList<>();

    private JsonTokenizer(final BufferReader reader) {
        this.reader = reader;
    }

    /**
     * Tokenizes the one JSON value that a reader holds.
     *
     * @param reader Reader holding a JSON document.
     * @return Tokens of the document.
     * @throws DecoderException If the document is not valid JSON.
     */
    public static JsonTokenBuffer tokenize(final BufferReader reader) {
        final var tokenizer = new JsonTokenizer(reader);
        // Trailing whitespace is skipped before the size check, so "1 \n" passes while "1 2" fails
        // at offset 2. Empty input fails inside value, where at(0) is -1, reporting "end of
        // input".
        final var end = tokenizer.skipWhitespace(tokenizer.value(0));
        if (end != reader.size()) {
            throw tokenizer.error(end, "unexpected text after value");
        }
        return new JsonTokenBuffer(reader, tokenizer.tokens);
    }

    private int at(final int offset) {
        // Masking gives 0 to 255, so bytes of multibyte UTF-8 sequences are not negative and pass
        // the control-character check in string. The value -1 marks the end of input and matches
        // no expected character.
        return offset < reader.size() ? reader.getS8At(offset) & 0xFF : -1;
    }

    private int skipWhitespace(int offset) {
        while (at(offset) == ' ' || at(offset) == '\t' || at(offset) == '\n' || at(offset) == '\r') {
            ++offset;
        }
        return offset;
    }

    private int value(final int offset) {
        final var begin = skipWhitespace(offset);
        return switch (at(begin)) {
        case '{' -> container(begin, OBJECT, '}');
        case '[' -> container(begin, ARRAY, ']');
        case '"' -> string(begin);
        case 't' -> literal(begin, "true", TRUE);
        case 'f' -> literal(begin, "false", FALSE);
        case 'n' -> literal(begin, "null", NULL);
        case '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> number(begin);
        default -> throw error(begin, "expected value");
        };
    }

    private int container(final int begin, final JsonType type, final char close) {
        final var index = tokens.size();
        // A null placeholder reserves the container's slot ahead of its children. It is replaced
        // once the closing byte is found and the count is known.
        tokens.add(null);
        var nChildren = 0;
        var offset = skipWhitespace(begin + 1);
        if (at(offset) != close) {
            while (true) {
                if (type == OBJECT) {
                    offset = skipWhitespace(offset);
                    if (at(offset) != '"') {
                        throw error(offset, "expected string");
                    }
                    offset = skipWhitespace(string(offset));
                    if (at(offset) != ':') {
                        throw error(offset, "expected ':'");
                    }
                    ++offset;
                }
                offset = skipWhitespace(value(offset));
                // For objects this counts pairs, not tokens, and JsonTokenBuffer doubles it when
                // skipping.
                ++nChildren;
                if (at(offset) == close) {
                    break;
                }
                if (at(offset) != ',') {
                    throw error(offset, "expected ',' or '" + close + "'");
                }
                ++offset;
            }
        }
        tokens.set(index, new JsonToken(type, begin, offset + 1, nChildren));
        return offset + 1;
    }

    private int string(final int begin) {
        var offset = begin + 1;
        for (var c = at(offset); c != '"'; c = at(++offset)) {
            // This is checked before the control-character test, since -1 is also below 0x20 and
            // would otherwise be reported as a control character.
            if (c == -1) {
                throw error(begin, "unterminated string");
            }
            if (c < 0x20) {
                throw error(offset, "unescaped control character");
            }
            if (c == '\\') {
                c = at(++offset);
                if (c == 'u') {
                    for (var i = 0; i < 4; ++i) {
                        if (Character.digit(at(++offset), 16) < 0) {
                            throw error(offset, "expected hexadecimal digit");
                        }
                    }
                }
                else if ("\"\\/bfnrt".indexOf(c) < 0) {
                    throw error(offset - 1, "invalid escape");
                }
            }
        }
        // The token spans both quotes and leaves escapes undecoded. JsonPrimitives.readString
        // decodes them later.
        tokens.add(new JsonToken(STRING, begin, offset + 1, 0));
        return offset + 1;
    }

    private int literal(final int begin, final String text, final JsonType type) {
        for (var i = 0; i < text.length(); ++i) {
            if (at(begin + i) != text.charAt(i)) {
                throw error(begin, "invalid literal");
            }
        }
        tokens.add(new JsonToken(type, begin, begin + text.length(), 0));
        return begin + text.length();
    }

    private int number(final int begin) {
        // For "-1.5e+3" the offset is 1 after the sign, 2 after the integer part, 4 after the
        // fraction and 7 after the exponent, giving a token from 0 to 7.
        var offset = at(begin) == '-' ? begin + 1 : begin;
        // A leading zero takes no further digits, so in "012" the number ends after "0" and the
        // following "1" fails in the caller.
        offset = at(offset) == '0' ? offset + 1 : digits(offset);
        if (at(offset) == '.') {
            offset = digits(offset + 1);
        }
        if (at(offset) == 'e' || at(offset) == 'E') {
            ++offset;
            if (at(offset) == '+' || at(offset) == '-') {
                ++offset;
            }
            offset = digits(offset);
        }
        tokens.add(new JsonToken(NUMBER, begin, offset, 0));
        return offset;
    }

    private int digits(int offset) {
        if (at(offset) < '0' || at(offset) > '9') {
            throw error(offset, "expected digit");
        }
        while (at(offset) >= '0' && at(offset) <= '9') {
            ++offset;
        }
        return offset;
    }

    private DecoderException error(final int offset, final String reason) {
        final var text = offset < reader.size()
            ? reader.getStringAt(offset, Math.min(offset + 16, reader.size()))
            : "end of input";
        return new DecoderException(JSON, reader, text, offset, reason, null);
    }
}
