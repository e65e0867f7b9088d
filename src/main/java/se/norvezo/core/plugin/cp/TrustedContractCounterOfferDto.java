/*
 * Holds an immutable counter offer: a negotiation ID, offeror and receiver names, a validity
 * window, a list of contracts and an offer instant. It is built through the nested Builder and
 * converted to and from JSON. Decoding walks the top-level object member by member into a Builder
 * and hands each contracts array element to TrustedContractDto.decodeJson_ on the same token
 * buffer. It relies on the constructor's null checks, whose messages name the missing field in the
 * decoder error. Every field except contracts is required; contracts falls back to an empty list,
 * and encoding omits that key when the list is empty, which the decoder reads back as an empty
 * list.
 */
package se.norvezo.core.plugin.cp;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

public final class TrustedContractCounterOfferDto implements TrustedContractCounterOffer, MultiEncodable {
    private final long negotiationId;
    private final String offerorName;
    private final String receiverName;
    private final Instant validAfter;
    private final Instant validUntil;
    private final List<TrustedContractDto> contracts;
    private final Instant offeredAt;

    private TrustedContractCounterOfferDto(final TrustedContractCounterOfferDto.Builder builder) {
        this.negotiationId = Objects.requireNonNull(builder.negotiationId, "negotiationId").longValue();
        this.offerorName = Objects.requireNonNull(builder.offerorName, "offerorName");
        this.receiverName = Objects.requireNonNull(builder.receiverName, "receiverName");
        this.validAfter = Objects.requireNonNull(builder.validAfter, "validAfter");
        this.validUntil = Objects.requireNonNull(builder.validUntil, "validUntil");
        // A null and an empty builder list both become the shared empty list, so contracts is
        // never null and equality cannot tell the two apart. A non-empty builder list is wrapped,
        // not copied, so later changes to that list show through this instance.
        this.contracts = builder.contracts == null || builder.contracts.size() == 0 ? Collections.emptyList() : Collections.unmodifiableList(builder.contracts);
        this.offeredAt = Objects.requireNonNull(builder.offeredAt, "offeredAt");
    }

    @Override
    public long negotiationId() {
        return negotiationId;
    }

    @Override
    public String offerorName() {
        return offerorName;
    }

    @Override
    public String receiverName() {
        return receiverName;
    }

    @Override
    public Instant validAfter() {
        return validAfter;
    }

    @Override
    public Instant validUntil() {
        return validUntil;
    }

    public List<TrustedContractDto> contractsAsDtos() {
        return contracts;
    }

    /**
     * The raw cast hands out the same list without copying. Because it is unmodifiable, callers
     * cannot insert anything through the wider element type.
     */
    @Override
    public List<TrustedContract> contracts() {
        return (List)contracts;
    }

    @Override
    public Instant offeredAt() {
        return offeredAt;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final var that = (TrustedContractCounterOfferDto) other;
        // contracts is compared with List.equals, so both the order and each element's own
        // equality count.
        return negotiationId == that.negotiationId &&
            offerorName.equals(that.offerorName) &&
            receiverName.equals(that.receiverName) &&
            validAfter.equals(that.validAfter) &&
            validUntil.equals(that.validUntil) &&
            contracts.equals(that.contracts) &&
            offeredAt.equals(that.offeredAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(negotiationId, offerorName, receiverName, validAfter, validUntil, contracts, offeredAt);
    }

    @Override
    public String toString() {
        return "TrustedContractCounterOffer{" +
            "negotiationId=" + negotiationId +
            ", offerorName='" + offerorName + '\'' +
            ", receiverName='" + receiverName + '\'' +
            ", validAfter=" + validAfter +
            ", validUntil=" + validUntil +
            ", contracts=" + contracts +
            ", offeredAt=" + offeredAt +
            '}';
    }

    public static TrustedContractCounterOfferDto decodeJson(final BufferReader reader) {
        return decodeJson_(JsonTokenizer.tokenize(reader));
    }

    /**
     * Each loop pass reads one key token and then that member's value, so remaining counts object
     * members and reaches zero only after all were read. It stays -1 if the first token is not an
     * object. Type mismatches exit through break decode; bad numbers and missing required fields
     * are caught. All of them end at the DecoderException below.
     */
    public static TrustedContractCounterOfferDto decodeJson_(final JsonTokenBuffer buffer) {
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
                final var builder = new TrustedContractCounterOfferDto.Builder();
                for (remaining = token.nChildren(); remaining != 0; remaining--) {
                    switch (JsonPrimitives.readString(buffer.next(), reader)) {

                    case "negotiationId":
                        token = buffer.next();
                        valueType = token.type();
                        // A JSON null leaves the field unset, which for a required field fails at
                        // build() just as an absent key would.
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.NUMBER) {
                            errorMessage = "expected number";
                            break decode;
                        }
                        builder.negotiationId(JsonPrimitives.readLong(token, reader));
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

                    case "receiverName":
                        token = buffer.next();
                        valueType = token.type();
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.STRING) {
                            errorMessage = "expected string";
                            break decode;
                        }
                        builder.receiverName(JsonPrimitives.readString(token, reader));
                        break;

                    case "validAfter":
                        token = buffer.next();
                        final Instant validAfter;
                        switch (token.type()) {
                        case NUMBER -> validAfter = JsonPrimitives.readInstantNumber(token, reader);
                        case STRING -> validAfter = JsonPrimitives.readInstant(token, reader);
                        // continue skips to the next member; a break would only leave the inner
                        // switch and reach the builder call with validAfter unassigned, which does
                        // not compile.
                        case NULL -> { continue; }
                        default -> {
                            errorMessage = "expected number or string";
                            break decode;
                        } }
                        builder.validAfter(validAfter);
                        break;

                    case "validUntil":
                        token = buffer.next();
                        final Instant validUntil;
                        switch (token.type()) {
                        case NUMBER -> validUntil = JsonPrimitives.readInstantNumber(token, reader);
                        case STRING -> validUntil = JsonPrimitives.readInstant(token, reader);
                        case NULL -> { continue; }
                        default -> {
                            errorMessage = "expected number or string";
                            break decode;
                        } }
                        builder.validUntil(validUntil);
                        break;

                    case "contracts":
                        token = buffer.next();
                        valueType = token.type();
                        // A null contracts value is not an error: the field stays unset and the
                        // constructor substitutes an empty list.
                        if (valueType == JsonType.NULL) break;
                        if (valueType != JsonType.ARRAY) {
                            errorMessage = "expected array";
                            break decode;
                        }
                        // For an array, nChildren is the element count, and each decodeJson_ call
                        // consumes one element's tokens from this same buffer. So after length
                        // calls the next token is the following key. For example, an array of two
                        // contracts gives two nested decodes and a list of size two; an empty
                        // array gives an empty list.
                        var length = token.nChildren();
                        final var contracts = new ArrayList<TrustedContractDto>(length);
                        while (length-- != 0) {
                            contracts.add(TrustedContractDto.decodeJson_(buffer));
                        }
                        builder.contracts(contracts);
                        break;

                    case "offeredAt":
                        token = buffer.next();
                        final Instant offeredAt;
                        switch (token.type()) {
                        case NUMBER -> offeredAt = JsonPrimitives.readInstantNumber(token, reader);
                        case STRING -> offeredAt = JsonPrimitives.readInstant(token, reader);
                        case NULL -> { continue; }
                        default -> {
                            errorMessage = "expected number or string";
                            break decode;
                        } }
                        builder.offeredAt(offeredAt);
                        break;

                    default:
                        // Skipping the whole unknown value keeps the next pass aligned on a key
                        // token.
                        buffer.skipValue();
                        break;
                    }
                }
                // build() throws NullPointerException for the first unset required field in
                // constructor order, and remaining is zero at that point.
                return builder.build();
            }
            catch (final NumberFormatException exception) {
                errorMessage = "invalid number";
                errorCause = exception;
            }
            catch (final NullPointerException exception) {
                // The message is the name passed to Objects.requireNonNull, for example "required
                // field 'validUntil' not specified".
                errorMessage = "required field '" + exception.getMessage() + "' not specified";
                errorCause = exception;
            } }
        // With remaining at zero every member was read and only build() failed, so the error
        // points at the object start: offset 0, text "{". Otherwise it quotes the raw text and
        // offset of token, the value being read or the first token.
        final var atEnd = remaining == 0;
        throw new DecoderException(CodecType.JSON,
            reader,
            atEnd ? "{" : JsonPrimitives.readStringRaw(token, reader),
            atEnd ? 0 : token.begin(),
            errorMessage,
            errorCause);
    }

    public static Decoder<TrustedContractCounterOfferDto> decoder(CodecType codecType) {
        if (codecType == CodecType.JSON) {
            return TrustedContractCounterOfferDto::decodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    public CodecType encodeJson(final BufferWriter writer) {
        // Each byte array is a literal JSON fragment holding a separator, a quoted key, a colon
        // and, for string-valued members, the value's opening quote, which the next fragment
        // closes. The keys must match the case labels in decodeJson_.
        writer.write(new byte[]{'{', '"', 'n', 'e', 'g', 'o', 't', 'i', 'a', 't', 'i', 'o', 'n', 'I', 'd', '"', ':'});
        JsonPrimitives.write(negotiationId, writer);
        writer.write(new byte[]{',', '"', 'o', 'f', 'f', 'e', 'r', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        JsonPrimitives.write(offerorName, writer);
        writer.write(new byte[]{'"', ',', '"', 'r', 'e', 'c', 'e', 'i', 'v', 'e', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        JsonPrimitives.write(receiverName, writer);
        writer.write(new byte[]{'"', ',', '"', 'v', 'a', 'l', 'i', 'd', 'A', 'f', 't', 'e', 'r', '"', ':', '"'});
        JsonPrimitives.write(validAfter, writer);
        writer.write(new byte[]{'"', ',', '"', 'v', 'a', 'l', 'i', 'd', 'U', 'n', 't', 'i', 'l', '"', ':', '"'});
        JsonPrimitives.write(validUntil, writer);
        // The closing quote of validUntil is written on its own because what follows depends on
        // whether contracts are written.
        writer.writeS8((byte) '"');
        // An empty list omits the key entirely; decoding then leaves contracts unset and the
        // constructor makes it an empty list again.
        if (!contracts.isEmpty()) {
            writer.write(new byte[]{',', '"', 'c', 'o', 'n', 't', 'r', 'a', 'c', 't', 's', '"', ':', '['});
            int i = 0;
            for (final var contract : contracts) {
                // A comma is written before every element but the first, so two contracts give
                // [c1,c2], where each is that contract's own JSON from its encodeJson.
                if (i++ != 0) {
                    writer.writeS8((byte) ',');
                }
                contract.encodeJson(writer);
            }
            writer.writeS8((byte) ']');
        }
        // This fragment's leading comma follows either the closing quote of validUntil or the
        // closing bracket of contracts.
        writer.write(new byte[]{',', '"', 'o', 'f', 'f', 'e', 'r', 'e', 'd', 'A', 't', '"', ':', '"'});
        JsonPrimitives.write(offeredAt, writer);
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
     * Mirrors the DTO's fields with a boxed negotiationId so that an unset value is null; every
     * value is checked only when build() runs the constructor.
     */
    public static final class Builder {
        private Long negotiationId;
        private String offerorName;
        private String receiverName;
        private Instant validAfter;
        private Instant validUntil;
        private List<TrustedContractDto> contracts;
        private Instant offeredAt;

        public Builder negotiationId(final long negotiationId) {
            this.negotiationId = negotiationId;
            return this;
        }

        public Builder offerorName(final String offerorName) {
            this.offerorName = offerorName;
            return this;
        }

        public Builder receiverName(final String receiverName) {
            this.receiverName = receiverName;
            return this;
        }

        public Builder validAfter(final Instant validAfter) {
            this.validAfter = validAfter;
            return this;
        }

        public Builder validUntil(final Instant validUntil) {
            this.validUntil = validUntil;
            return this;
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the argument array, which the built
         * instance then wraps. Calling with no arguments gives an empty list, treated the same as
         * null.
         */
        public Builder contracts(final TrustedContractDto... contracts) {
            this.contracts = Arrays.asList(contracts);
            return this;
        }

        /**
         * The list is stored as given; for a non-empty list the built instance wraps this same
         * list.
         */
        public Builder contracts(final List<TrustedContractDto> contracts) {
            this.contracts = contracts;
            return this;
        }

        public Builder offeredAt(final Instant offeredAt) {
            this.offeredAt = offeredAt;
            return this;
        }

        public TrustedContractCounterOfferDto build() {
            return new TrustedContractCounterOfferDto(this);
        }
    }
}
