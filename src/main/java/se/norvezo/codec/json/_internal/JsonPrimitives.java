package se.norvezo.codec.json._internal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;

import se.norvezo.codec.DecoderException;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

import static se.norvezo.codec.CodecType.JSON;

/**
 * Reads JSON primitives from tokens, and writes them.
 */
public final class JsonPrimitives {
    private JsonPrimitives() {}

    /**
     * @param token  String token.
     * @param reader Reader holding the token.
     * @return String, with its escapes decoded.
     */
    public static String readString(final JsonToken token, final BufferReader reader) {
        final var end = token.end() - 1;
        final var builder = new StringBuilder();
        var begin = token.begin() + 1;
        for (var offset = begin; offset < end; ++offset) {
            if (reader.getS8At(offset) != '\\') {
                continue;
            }
            builder.append(reader.getStringAt(begin, offset));
            final var c = (char) reader.getS8At(++offset);
            switch (c) {
            case 'b' -> builder.append('\b');
            case 'f' -> builder.append('\f');
            case 'n' -> builder.append('\n');
            case 'r' -> builder.append('\r');
            case 't' -> builder.append('\t');
            case 'u' -> {
                builder.append((char) Integer.parseInt(reader.getStringAt(offset + 1, offset + 5), 16));
                offset += 4;
            }
            default -> builder.append(c);
            }
            begin = offset + 1;
        }
        return builder.append(reader.getStringAt(begin, end)).toString();
    }

    /**
     * @param token  Any token.
     * @param reader Reader holding the token.
     * @return Text of token, as written.
     */
    public static String readStringRaw(final JsonToken token, final BufferReader reader) {
        return reader.getStringAt(token.begin(), token.end());
    }

    /**
     * @param token  Number token.
     * @param reader Reader holding the token.
     * @return Number, as a long.
     * @throws NumberFormatException If the number is not a whole number that
     *                               fits in a long.
     */
    public static long readLong(final JsonToken token, final BufferReader reader) {
        return Long.parseLong(readStringRaw(token, reader));
    }

    /**
     * @param token  String token.
     * @param reader Reader holding the token.
     * @return Instant, read from ISO-8601 text such as
     * "2026-01-31T12:00:00Z".
     * @throws DecoderException If the string is not an ISO-8601 instant.
     */
    public static Instant readInstant(final JsonToken token, final BufferReader reader) {
        try {
            return Instant.parse(readString(token, reader));
        }
        catch (final DateTimeException exception) {
            throw new DecoderException(JSON, reader, readStringRaw(token, reader), token.begin(),
                "invalid instant", exception);
        }
    }

    /**
     * @param token  Number token.
     * @param reader Reader holding the token.
     * @return Instant, read from seconds since 1970-01-01T00:00:00Z.
     * @throws NumberFormatException If the number is not an instant.
     */
    public static Instant readInstantNumber(final JsonToken token, final BufferReader reader) {
        final var seconds = new BigDecimal(readStringRaw(token, reader));
        try {
            final var whole = seconds.setScale(0, RoundingMode.FLOOR);
            return Instant.ofEpochSecond(whole.longValueExact(),
                seconds.subtract(whole).movePointRight(9).longValue());
        }
        catch (final ArithmeticException | DateTimeException exception) {
            throw new NumberFormatException("not an instant: " + seconds);
        }
    }

    public static void write(final long value, final BufferWriter writer) {
        writer.write(Long.toString(value).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes a string's characters, escaped, without quotes.
     */
    public static void write(final String value, final BufferWriter writer) {
        final var builder = new StringBuilder(value.length());
        for (var i = 0; i < value.length(); ++i) {
            final var c = value.charAt(i);
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            }
            else if (c < 0x20) {
                builder.append(String.format("\\u%04x", (int) c));
            }
            else {
                builder.append(c);
            }
        }
        writer.write(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes an instant as ISO-8601 text, without quotes.
     */
    public static void write(final Instant value, final BufferWriter writer) {
        writer.write(value.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
