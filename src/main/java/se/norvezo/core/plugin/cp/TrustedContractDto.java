/*
 * Holds a filled-in contract template (a required template name plus string arguments by parameter
 * name) and converts it to and from JSON. Instances are made only through Builder, whose build
 * hands the builder to the private constructor that checks the name and wraps the arguments.
 * decodeJson tokenizes bytes and passes the token buffer to decodeJson_, which walks one object's
 * tokens into a Builder and leaves the buffer just after that object, so it can also read one
 * value in the middle of a larger buffer. encodeJson writes the reverse, and decoder and encodable
 * pick those methods for the JSON codec.
 */
package se.norvezo.core.plugin.cp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import se.norvezo.codec.CodecType;
import se.norvezo.codec.CodecUnsupported;
import se.norvezo.codec.Decoder;
import se.norvezo.codec.DecoderException;
import se.norvezo.codec.Encodable;
import se.norvezo.codec.MultiEncodable;
import se.norvezo.codec.json.JsonType;
import se.norvezo.codec.json._internal.JsonPrimitives;
import se.norvezo.codec.json._internal.JsonTokenBuffer;
import se.norvezo.codec.json._internal.JsonTokenizer;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

import static se.norvezo.codec.CodecType.JSON;
import static se.norvezo.codec.json.JsonType.*;
import static se.norvezo.codec.json._internal.JsonPrimitives.write;

/**
 * A trusted contract, made by filling in a contract template.
 */
public final class TrustedContractDto
    implements TrustedContract, MultiEncodable
{
    private final String templateName;
    private final Map<String, String> arguments;

    /**
     * The message passed to requireNonNull must stay the field name, because decodeJson_ turns
     * that NullPointerException message into "required field 'templateName' not specified". Null
     * and empty argument maps both become the empty map, so a contract built without arguments
     * equals one decoded with an absent or null "arguments" field; a non-empty map is wrapped, not
     * copied.
     */
    private TrustedContractDto(final Builder builder) {
        templateName = Objects.requireNonNull(builder.templateName, "templateName");
        arguments = builder.arguments == null || builder.arguments.size() == 0
            ? Collections.emptyMap()
            : Collections.unmodifiableMap(builder.arguments);
    }

    @Override
    public String templateName() {
        return templateName;
    }

    @Override
    public Map<String, String> arguments() {
        return arguments;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final var that = (TrustedContractDto) other;
        // Map equality ignores entry order, so the LinkedHashMap made by decoding equals any map
        // holding the same entries.
        return templateName.equals(that.templateName) &&
            arguments.equals(that.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateName, arguments);
    }

    @Override
    public String toString() {
        return "TrustedContract{" +
            "templateName='" + templateName + '\'' +
            ", arguments=" + arguments +
            '}';
    }

    public static TrustedContractDto decodeJson(final BufferReader reader) {
        return decodeJson_(JsonTokenizer.tokenize(reader));
    }

    /**
     * Reads the next token, which must be an object, then dispatches on each pair's key. Keys
     * other than the two fields are skipped with their whole value, a null value leaves a field
     * unset, and a repeated key overwrites the earlier value. Every error leaves the labeled block
     * with info set and ends in one DecoderException.
     */
    public static TrustedContractDto decodeJson_(final JsonTokenBuffer buffer) {
        final var reader = buffer.reader();
        var token = buffer.next();
        final var begin = token.begin();
        JsonType type = null;
        var info = "";
        Throwable cause = null;
        // Stays -1 if the first token is not an object, and reaches 0 only after every pair is
        // read, when build is the only step left that can fail.
        var count = -1;
        error:
        {
            try {
                if (token.type() != OBJECT) {
                    info = "expected object";
                    break error;
                }
                final var builder = new Builder();
                // For {"templateName":"t","arguments":{"a":"1"}} the object token has nChildren 2,
                // so the loop runs twice: a key and a string, then a key and an object token with
                // nChildren 1 followed by its own key and string.
                for (count = token.nChildren(); count != 0; --count) {
                    switch (JsonPrimitives.readString(buffer.next(), reader)) {
                    case "templateName":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != STRING) {
                            info = "expected string";
                            break error;
                        }
                        builder.templateName(JsonPrimitives.readString(token, reader));
                        continue;
                    case "arguments":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != OBJECT) {
                            info = "expected object";
                            break error;
                        }
                        var length = token.nChildren();
                        // Keeps document order, so re-encoding writes the arguments in the order
                        // they were read; a repeated argument name keeps its last value.
                        final var arguments = new LinkedHashMap<String, String>(length);
                        while (length-- != 0) {
                            final var name = JsonPrimitives.readString(buffer.next(), reader);
                            token = buffer.next();
                            // Argument values must be strings; a null here is rejected, unlike a
                            // null field value, which is skipped.
                            if (token.type() != STRING) {
                                info = "expected string";
                                break error;
                            }
                            arguments.put(name, JsonPrimitives.readString(token, reader));
                        }
                        builder.arguments(arguments);
                        continue;
                    default:
                        // Consumes the value and everything nested in it, so the next iteration
                        // starts at the next key.
                        buffer.skipValue();
                    }
                }
                return builder.build();
            }
            catch (final NumberFormatException exception) {
                info = "invalid number";
                cause = exception;
            }
            catch (final NullPointerException exception) {
                info = "required field '" + exception.getMessage() + "' not specified";
                cause = exception;
            }
        }
        // At the end of the object, the only failure is a missing name, reported at the object's
        // start: "{}" gives "required field 'templateName' not specified at offset 0: {".
        // Otherwise the last token read is reported, as "[]" gives "expected object at offset 0:
        // []".
        final boolean atEnd = count == 0;
        throw new DecoderException(JSON,
            reader,
            atEnd ? "{" : JsonPrimitives.readStringRaw(token, reader),
            atEnd ? begin : token.begin(),
            info,
            cause);
    }

    /**
     * Any other codec, null included, throws CodecUnsupported.
     */
    public static Decoder<TrustedContractDto> decoder(final CodecType codecType) {
        if (codecType == JSON) {
            return TrustedContractDto::decodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Arguments are written only when non-empty, so a contract without them encodes as
     * {"templateName":"nda"} and decodes back to an equal object. The imported write escapes
     * quotes, backslashes and characters below 0x20 but adds no quotes, so explicit '"' bytes
     * bracket each string.
     */
    public CodecType encodeJson(final BufferWriter writer) {
        writer.write(new byte[] {'{', '"', 't', 'e', 'm', 'p', 'l', 'a', 't', 'e', 'N', 'a', 'm', 'e', '"', ':', '"'});
        write(templateName, writer);
        writer.writeS8((byte) '"');
        if (arguments.isEmpty() == false) {
            writer.write(new byte[] {',', '"', 'a', 'r', 'g', 'u', 'm', 'e', 'n', 't', 's', '"', ':', '{'});
            var i = 0;
            for (final var argument : arguments.entrySet()) {
                // Puts a comma before every entry but the first.
                if (i++ != 0) {
                    writer.writeS8((byte) ',');
                }
                writer.writeS8((byte) '"');
                write(argument.getKey(), writer);
                writer.write(new byte[] {'"', ':', '"'});
                write(argument.getValue(), writer);
                writer.writeS8((byte) '"');
            }
            writer.writeS8((byte) '}');
        }
        writer.writeS8((byte) '}');
        return JSON;
    }

    public Encodable encodable(final CodecType codecType) {
        if (codecType == JSON) {
            return this::encodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Mutable and unchecked until build; each setter returns the builder for chaining. Every
     * result of build wraps the arguments map last set.
     */
    public static final class Builder {
        private String templateName;
        private Map<String, String> arguments;

        public Builder templateName(final String templateName) {
            this.templateName = templateName;
            return this;
        }

        public Builder arguments(final Map<String, String> arguments) {
            this.arguments = arguments;
            return this;
        }

        public TrustedContractDto build() {
            return new TrustedContractDto(this);
        }
    }
}
