/*
 * Holds a rejection of an offer, identified by a negotiation id, together with the rejecting and
 * offering parties and the time of rejection, plus JSON encoding and decoding. Instances are made
 * only through Builder, and the private constructor requires all four fields. decodeJson_ follows
 * the same member-by-member walk as TrustedContractOfferDto.decodeJson_. Nulls and absent keys
 * leave builder fields unset, and the constructor's NullPointerException becomes a
 * DecoderException that names the field. encodeJson writes the id as a bare JSON number and the
 * other three fields as quoted strings.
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
import se.norvezo.codec.json._internal.JsonTokenBuffer;
import se.norvezo.codec.json._internal.JsonTokenizer;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

import static se.norvezo.codec.CodecType.JSON;
import static se.norvezo.codec.json.JsonType.*;
import static se.norvezo.codec.json._internal.JsonPrimitives.write;

/**
 * A rejection of a trusted contract offer.
 */
public final class TrustedContractRejectionDto
    implements TrustedContractRejection, MultiEncodable
{
    private final long negotiationId;
    private final String rejectorName;
    private final String offerorName;
    private final Instant rejectedAt;

    private TrustedContractRejectionDto(final Builder builder) {
        // Builder keeps the id as Long so that an unset id is null and fails here like the other
        // fields before it is unboxed. A null or absent id in JSON thus gives "required field
        // 'negotiationId' not specified".
        negotiationId = Objects.requireNonNull(builder.negotiationId, "negotiationId");
        rejectorName = Objects.requireNonNull(builder.rejectorName, "rejectorName");
        offerorName = Objects.requireNonNull(builder.offerorName, "offerorName");
        rejectedAt = Objects.requireNonNull(builder.rejectedAt, "rejectedAt");
    }

    @Override
    public long negotiationId() {
        return negotiationId;
    }

    @Override
    public String rejectorName() {
        return rejectorName;
    }

    @Override
    public String offerorName() {
        return offerorName;
    }

    @Override
    public Instant rejectedAt() {
        return rejectedAt;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final var that = (TrustedContractRejectionDto) other;
        // The id is a primitive long and is compared with ==; the other fields use equals.
        return negotiationId == that.negotiationId &&
            rejectorName.equals(that.rejectorName) &&
            offerorName.equals(that.offerorName) &&
            rejectedAt.equals(that.rejectedAt);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the id, so equal ids hash alike.
        return Objects.hash(negotiationId, rejectorName, offerorName, rejectedAt);
    }

    @Override
    public String toString() {
        return "TrustedContractRejection{" +
            "negotiationId=" + negotiationId +
            ", rejectorName='" + rejectorName + '\'' +
            ", offerorName='" + offerorName + '\'' +
            ", rejectedAt=" + rejectedAt +
            '}';
    }

    /**
     * Tokenizes the whole reader first, then decodes from the first token.
     */
    public static TrustedContractRejectionDto decodeJson(final BufferReader reader) {
        return decodeJson_(JsonTokenizer.tokenize(reader));
    }

    /**
     * Public so an enclosing decoder can call it on a shared buffer. On success it consumes
     * exactly this object's key and value tokens.
     */
    public static TrustedContractRejectionDto decodeJson_(final JsonTokenBuffer buffer) {
        final var reader = buffer.reader();
        var token = buffer.next();
        JsonType type = null;
        var info = "";
        Throwable cause = null;
        // Starts at -1 so that a non-object token is not reported as the end-of-object case below.
        var count = -1;
        error:
        {
            try {
                if (token.type() != OBJECT) {
                    info = "expected object";
                    break error;
                }
                final var builder = new Builder();
                // One pass per member, each reading a key token and then its value.
                for (count = token.nChildren(); count != 0; --count) {
                    switch (JsonPrimitives.readString(buffer.next(), reader)) {
                    case "negotiationId":
                        token = buffer.next();
                        type = token.type();
                        // A null leaves the id unset, so build() later reports it as a missing
                        // required field.
                        if (type == NULL) {
                            continue;
                        }
                        // Only a JSON number is accepted, so a quoted id such as "5" fails with
                        // "expected number".
                        if (type != NUMBER) {
                            info = "expected number";
                            break error;
                        }
                        // A NumberFormatException raised while reading the value is reported below
                        // as "invalid number".
                        builder.negotiationId(JsonPrimitives.readLong(token, reader));
                        continue;
                    case "rejectorName":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != STRING) {
                            info = "expected string";
                            break error;
                        }
                        builder.rejectorName(JsonPrimitives.readString(token, reader));
                        continue;
                    case "offerorName":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != STRING) {
                            info = "expected string";
                            break error;
                        }
                        builder.offerorName(JsonPrimitives.readString(token, reader));
                        continue;
                    case "rejectedAt":
                        token = buffer.next();
                        final Instant rejectedAt;
                        switch (token.type()) {
                        // The timestamp is accepted as a number or as a string; encodeJson writes
                        // a string.
                        case NUMBER: rejectedAt = JsonPrimitives.readInstantNumber(token, reader); break;
                        case STRING: rejectedAt = JsonPrimitives.readInstant(token, reader); break;
                        case NULL: continue;
                        default:
                            info = "expected number or string";
                            break error;
                        }
                        builder.rejectedAt(rejectedAt);
                        continue;
                    default:
                        // Unknown keys are skipped together with their value. Repeated known keys
                        // overwrite earlier ones.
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
        // count is 0 only after all members were read, so the failure came from build() and "{" at
        // offset 0 is reported; otherwise the current token's raw text and start offset are
        // reported.
        final boolean atEnd = count == 0;
        throw new DecoderException(JSON,
            reader,
            atEnd ? "{" : JsonPrimitives.readStringRaw(token, reader),
            atEnd ? 0 : token.begin(),
            info,
            cause);
    }

    /**
     * Only JSON is supported; any other codec type throws CodecUnsupported.
     */
    public static Decoder<TrustedContractRejectionDto> decoder(final CodecType codecType) {
        if (codecType == JSON) {
            return TrustedContractRejectionDto::decodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Members go out in a fixed order. The id is written without quotes, matching the decoder's
     * NUMBER-only rule; the names and rejectedAt are written between quote bytes.
     */
    public CodecType encodeJson(final BufferWriter writer) {
        writer.write(new byte[] {'{', '"', 'n', 'e', 'g', 'o', 't', 'i', 'a', 't', 'i', 'o', 'n', 'I', 'd', '"', ':'});
        write(negotiationId, writer);
        writer.write(new byte[] {',', '"', 'r', 'e', 'j', 'e', 'c', 't', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        write(rejectorName, writer);
        writer.write(new byte[] {'"', ',', '"', 'o', 'f', 'f', 'e', 'r', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        write(offerorName, writer);
        writer.write(new byte[] {'"', ',', '"', 'r', 'e', 'j', 'e', 'c', 't', 'e', 'd', 'A', 't', '"', ':', '"'});
        write(rejectedAt, writer);
        writer.write(new byte[] {'"', '}'});
        return JSON;
    }

    /**
     * Returns a method reference bound to this instance, so encoding happens only when the caller
     * invokes it.
     */
    public Encodable encodable(final CodecType codecType) {
        if (codecType == JSON) {
            return this::encodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Setters only assign and return this for chaining; required fields are checked only in
     * build().
     */
    public static final class Builder {
        private Long negotiationId;
        private String rejectorName;
        private String offerorName;
        private Instant rejectedAt;

        public Builder negotiationId(final long negotiationId) {
            this.negotiationId = negotiationId;
            return this;
        }

        public Builder rejectorName(final String rejectorName) {
            this.rejectorName = rejectorName;
            return this;
        }

        public Builder offerorName(final String offerorName) {
            this.offerorName = offerorName;
            return this;
        }

        public Builder rejectedAt(final Instant rejectedAt) {
            this.rejectedAt = rejectedAt;
            return this;
        }

        public TrustedContractRejectionDto build() {
            return new TrustedContractRejectionDto(this);
        }
    }
}
