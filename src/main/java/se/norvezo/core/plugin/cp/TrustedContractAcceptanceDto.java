/*
 * Holds an immutable acceptance record (negotiation ID, acceptor and offeror names, acceptance
 * instant), built through the nested Builder and converted to and from JSON. Decoding walks the
 * top-level object member by member into a Builder. It leaves missing-field detection to the
 * constructor's null checks, whose messages become the field names in the decoder error. Encoding
 * writes the four members in a fixed order with the instant quoted as a string, which the decoder
 * reads back through its string branch. JSON is the only codec supported in either direction.
 */
package se.norvezo.core.plugin.cp;

import java.time.Instant;
import java.util.Objects;

import se.norvezo.codec.CodecType;
import se.norvezo.codec.CodecUnsupported;
import se.norvezo.codec.Decoder;
import se.norvezo.codec.DecoderException;
import se.norvezo.codec.Encodable;
import se.norvezo.codec.MultiEncodable;
import se.norvezo.codec.json.JsonType;
import se.norvezo.codec.json._internal.JsonPrimitives;
import se.norvezo.codec.json._internal.JsonToken;
import se.norvezo.codec.json._internal.JsonTokenBuffer;
import se.norvezo.codec.json._internal.JsonTokenizer;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

public final class TrustedContractAcceptanceDto implements TrustedContractAcceptance, MultiEncodable {
    private final long negotiationId;
    private final String acceptorName;
    private final String offerorName;
    private final Instant acceptedAt;

    /**
     * Every field is required. Each null check passes its field name, which decodeJson_ puts into
     * its "required field" message, so these names must stay equal to the JSON keys. negotiationId
     * is a boxed Long in the Builder so that an unset value arrives as null rather than as zero.
     */
    private TrustedContractAcceptanceDto(final TrustedContractAcceptanceDto.Builder builder) {
        this.negotiationId = Objects.requireNonNull(builder.negotiationId, "negotiationId").longValue();
        this.acceptorName = Objects.requireNonNull(builder.acceptorName, "acceptorName");
        this.offerorName = Objects.requireNonNull(builder.offerorName, "offerorName");
        this.acceptedAt = Objects.requireNonNull(builder.acceptedAt, "acceptedAt");
    }

    @Override
    public long negotiationId() {
        return negotiationId;
    }

    @Override
    public String acceptorName() {
        return acceptorName;
    }

    @Override
    public String offerorName() {
        return offerorName;
    }

    @Override
    public Instant acceptedAt() {
        return acceptedAt;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final var that = (TrustedContractAcceptanceDto) other;
        return negotiationId == that.negotiationId &&
            acceptorName.equals(that.acceptorName) &&
            offerorName.equals(that.offerorName) &&
            acceptedAt.equals(that.acceptedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(negotiationId, acceptorName, offerorName, acceptedAt);
    }

    @Override
    public String toString() {
        return "TrustedContractAcceptance{" +
            "negotiationId=" + negotiationId +
            ", acceptorName='" + acceptorName + '\'' +
            ", offerorName='" + offerorName + '\'' +
            ", acceptedAt=" + acceptedAt +
            '}';
    }

    public static TrustedContractAcceptanceDto decodeJson(final BufferReader reader) {
        return decodeJson_(JsonTokenizer.tokenize(reader));
    }

    /**
     * Each loop pass takes one key token and one value token, so remaining counts object members
     * and reaches zero only after all were read. It stays -1 when the first token is not an
     * object. Every failure ends at the DecoderException below: type mismatches leave the labelled
     * block with break decode, while bad numbers and missing required fields are caught.
     */
    public static TrustedContractAcceptanceDto decodeJson_(final JsonTokenBuffer buffer) {
        final var reader = buffer.reader();
        JsonToken token = buffer.next();
        JsonType valueType = null;
        var errorMessage = "";
        Throwable errorCause = null;
        var remaining = -1;
        decode: {
            try {
                if (token.type() != JsonType.OBJECT) {
                    errorMessage = "expected object";
                    break decode;
                }
                final var builder = new TrustedContractAcceptanceDto.Builder();
                for (remaining = token.nChildren(); remaining != 0; remaining--) {
                    switch (JsonPrimitives.readString(buffer.next(), reader)) {

                    case "negotiationId":
                        token = buffer.next();
                        valueType = token.type();
                        // A JSON null leaves the field unset, so it fails at build() exactly like
                        // an absent key.
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.NUMBER) {
                            errorMessage = "expected number";
                            break decode;
                        }
                        builder.negotiationId(JsonPrimitives.readLong(token, reader));
                        break;

                    case "acceptorName":
                        token = buffer.next();
                        valueType = token.type();
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.STRING) {
                            errorMessage = "expected string";
                            break decode;
                        }
                        builder.acceptorName(JsonPrimitives.readString(token, reader));
                        break;

                    case "offerorName":
                        token = buffer.next();
                        valueType = token.type();
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.STRING) {
                            errorMessage = "expected string";
                            break decode;
                        }
                        builder.offerorName(JsonPrimitives.readString(token, reader));
                        break;

                    case "acceptedAt":
                        token = buffer.next();
                        final Instant acceptedAt;
                        switch (token.type()) {
                        case NUMBER -> acceptedAt = JsonPrimitives.readInstantNumber(token, reader);
                        case STRING -> acceptedAt = JsonPrimitives.readInstant(token, reader);
                        // continue moves to the next member; a plain break would only leave the
                        // inner switch and reach the builder call with acceptedAt unassigned,
                        // which Java's definite-assignment rule rejects.
                        case NULL -> { continue; }
                        default -> {
                            errorMessage = "expected number or string";
                            break decode;
                        } }
                        builder.acceptedAt(acceptedAt);
                        break;

                    default:
                        // The unknown key's whole value is skipped so the next pass reads a key
                        // token; without this the value would be read as a key.
                        buffer.skipValue();
                        break;
                    }
                }
                return builder.build();
            }
            catch (final NumberFormatException exception) {
                errorMessage = "invalid number";
                errorCause = exception;
            }
            catch (final NullPointerException exception) {
                // The message is the name given to Objects.requireNonNull in the constructor, so a
                // missing offerorName yields "required field 'offerorName' not specified".
                errorMessage = "required field '" + exception.getMessage() + "' not specified";
                errorCause = exception;
            } }
        // remaining is zero only when all members were read and build() then failed, so the error
        // points at the object start: offset 0 with text "{". Otherwise it quotes the raw text and
        // start offset of token, which is the value being read, or the first token when that was
        // not an object.
        final var atEnd = remaining == 0;
        throw new DecoderException(CodecType.JSON,
            reader,
            atEnd ? "{" : JsonPrimitives.readStringRaw(token, reader),
            atEnd ? 0 : token.begin(),
            errorMessage,
            errorCause);
    }

    /**
     * Only JSON is supported, here and in encodable; any other codec type throws CodecUnsupported.
     */
    public static Decoder<TrustedContractAcceptanceDto> decoder(CodecType codecType) {
        if (codecType == CodecType.JSON) {
            return TrustedContractAcceptanceDto::decodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    public CodecType encodeJson(final BufferWriter writer) {
        // Each byte array is a fixed JSON fragment: a separator, a quoted key and colon, and for
        // string-valued members the value's opening quote, which the next fragment closes. The
        // keys must match the case labels in decodeJson_; for example, the output starts
        // {"negotiationId":7,"acceptorName":".
        writer.write(new byte[]{'{', '"', 'n', 'e', 'g', 'o', 't', 'i', 'a', 't', 'i', 'o', 'n', 'I', 'd', '"', ':'});
        JsonPrimitives.write(negotiationId, writer);
        writer.write(new byte[]{',', '"', 'a', 'c', 'c', 'e', 'p', 't', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        JsonPrimitives.write(acceptorName, writer);
        writer.write(new byte[]{'"', ',', '"', 'o', 'f', 'f', 'e', 'r', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        JsonPrimitives.write(offerorName, writer);
        writer.write(new byte[]{'"', ',', '"', 'a', 'c', 'c', 'e', 'p', 't', 'e', 'd', 'A', 't', '"', ':', '"'});
        // The instant sits between quotes, so decoding this output takes the readInstant path, not
        // readInstantNumber.
        JsonPrimitives.write(acceptedAt, writer);
        writer.write(new byte[]{'"', '}'});
        return CodecType.JSON;
    }

    public Encodable encodable(CodecType codecType) {
        if (codecType == CodecType.JSON) {
            return this::encodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Setters store values unchecked, null included. All checks happen in build(), and each
     * build() creates a new instance from the current values.
     */
    public static final class Builder {
        private Long negotiationId;
        private String acceptorName;
        private String offerorName;
        private Instant acceptedAt;

        public Builder negotiationId(final long negotiationId) {
            this.negotiationId = negotiationId;
            return this;
        }

        public Builder acceptorName(final String acceptorName) {
            this.acceptorName = acceptorName;
            return this;
        }

        public Builder offerorName(final String offerorName) {
            this.offerorName = offerorName;
            return this;
        }

        public Builder acceptedAt(final Instant acceptedAt) {
            this.acceptedAt = acceptedAt;
            return this;
        }

        public TrustedContractAcceptanceDto build() {
            return new TrustedContractAcceptanceDto(this);
        }
    }
}
