/*
 * Holds an offer from one named party to another: a validity window, an offer time and zero or
 * more contracts, with JSON encoding and decoding. Instances are made only through Builder, whose
 * values the private constructor checks so that every field except contracts must be set.
 * decodeJson_ walks the token buffer one object member at a time and fills a Builder. JSON nulls
 * and absent keys leave builder fields unset, so missing required fields surface as the
 * constructor's NullPointerException, which is rethrown as a DecoderException. encodeJson writes
 * the fields in a fixed order and leaves out the contracts member when the list is empty.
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
import se.norvezo.codec.json._internal.JsonTokenBuffer;
import se.norvezo.codec.json._internal.JsonTokenizer;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

import static se.norvezo.codec.CodecType.JSON;
import static se.norvezo.codec.json.JsonType.*;
import static se.norvezo.codec.json._internal.JsonPrimitives.write;

/**
 * An offer to enter into one or more {@link TrustedContract trusted
 * contracts}.
 */
public final class TrustedContractOfferDto
    implements TrustedContractOffer, MultiEncodable
{
    private final String offerorName;
    private final String receiverName;
    private final Instant validAfter;
    private final Instant validUntil;
    /**
     * Never null: holds either the shared empty list or an unmodifiable view of the list handed to
     * the builder.
     */
    private final List<TrustedContractDto> contracts;
    private final Instant offeredAt;

    /**
     * The requireNonNull messages are the bare field names, and decodeJson_ copies that message
     * into its "required field" error text, so they must match the JSON keys.
     */
    private TrustedContractOfferDto(final Builder builder) {
        offerorName = Objects.requireNonNull(builder.offerorName, "offerorName");
        receiverName = Objects.requireNonNull(builder.receiverName, "receiverName");
        validAfter = Objects.requireNonNull(builder.validAfter, "validAfter");
        validUntil = Objects.requireNonNull(builder.validUntil, "validUntil");
        // Null and empty both become the empty list, so an offer built without contracts equals
        // one built with an empty list, and encodeJson omits the member for both.
        contracts = builder.contracts == null || builder.contracts.size() == 0
            ? Collections.emptyList()
            : Collections.unmodifiableList(builder.contracts);
        offeredAt = Objects.requireNonNull(builder.offeredAt, "offeredAt");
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

    /**
     * The same list object that contracts() returns, typed as DTOs.
     */
    public List<TrustedContractDto> contractsAsDtos() {
        return contracts;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TrustedContract> contracts() {
        // The double cast through List<?> retypes the DTO list without building a new one, so this
        // returns the very same unmodifiable instance as contractsAsDtos().
        return (List<TrustedContract>) (List<?>) contracts;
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
        final var that = (TrustedContractOfferDto) other;
        // Contracts are compared element by element and in order, so the same contracts in another
        // order make the offers unequal.
        return offerorName.equals(that.offerorName) &&
            receiverName.equals(that.receiverName) &&
            validAfter.equals(that.validAfter) &&
            validUntil.equals(that.validUntil) &&
            contracts.equals(that.contracts) &&
            offeredAt.equals(that.offeredAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(offerorName, receiverName, validAfter, validUntil, contracts, offeredAt);
    }

    @Override
    public String toString() {
        return "TrustedContractOffer{" +
            "offerorName='" + offerorName + '\'' +
            ", receiverName='" + receiverName + '\'' +
            ", validAfter=" + validAfter +
            ", validUntil=" + validUntil +
            ", contracts=" + contracts +
            ", offeredAt=" + offeredAt +
            '}';
    }

    /**
     * Tokenizes the whole reader first, then decodes from the first token.
     */
    public static TrustedContractOfferDto decodeJson(final BufferReader reader) {
        return decodeJson_(JsonTokenizer.tokenize(reader));
    }

    /**
     * Public so that a caller decoding an enclosing value can call it mid-stream on a shared
     * buffer. Each member is consumed as a key token followed by its value, so on success the
     * buffer is left just past this object, in the same way this method relies on
     * TrustedContractDto.decodeJson_ below.
     */
    public static TrustedContractOfferDto decodeJson_(final JsonTokenBuffer buffer) {
        final var reader = buffer.reader();
        var token = buffer.next();
        JsonType type = null;
        var info = "";
        Throwable cause = null;
        // Starts at -1 so that a failure before the loop, such as a non-object token, is not taken
        // for the end-of-object case tested after the block.
        var count = -1;
        error:
        {
            try {
                if (token.type() != OBJECT) {
                    info = "expected object";
                    break error;
                }
                final var builder = new Builder();
                // nChildren counts members, and each pass reads one key and then its value; for
                // {"offerorName":"a","receiverName":"b"} the loop runs twice.
                for (count = token.nChildren(); count != 0; --count) {
                    switch (JsonPrimitives.readString(buffer.next(), reader)) {
                    case "offerorName":
                        token = buffer.next();
                        type = token.type();
                        // A JSON null leaves the field unset instead of failing here; for a
                        // required field, build() then reports it as not specified.
                        if (type == NULL) {
                            continue;
                        }
                        if (type != STRING) {
                            info = "expected string";
                            break error;
                        }
                        builder.offerorName(JsonPrimitives.readString(token, reader));
                        continue;
                    case "receiverName":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != STRING) {
                            info = "expected string";
                            break error;
                        }
                        builder.receiverName(JsonPrimitives.readString(token, reader));
                        continue;
                    case "validAfter":
                        token = buffer.next();
                        final Instant validAfter;
                        switch (token.type()) {
                        // Timestamps are accepted either as numbers or as strings; encodeJson
                        // always writes the string form.
                        case NUMBER: validAfter = JsonPrimitives.readInstantNumber(token, reader); break;
                        case STRING: validAfter = JsonPrimitives.readInstant(token, reader); break;
                        // Inside this nested switch, continue moves on to the next member of the
                        // outer loop, so the builder call below is skipped.
                        case NULL: continue;
                        default:
                            info = "expected number or string";
                            break error;
                        }
                        builder.validAfter(validAfter);
                        continue;
                    case "validUntil":
                        token = buffer.next();
                        final Instant validUntil;
                        switch (token.type()) {
                        case NUMBER: validUntil = JsonPrimitives.readInstantNumber(token, reader); break;
                        case STRING: validUntil = JsonPrimitives.readInstant(token, reader); break;
                        case NULL: continue;
                        default:
                            info = "expected number or string";
                            break error;
                        }
                        builder.validUntil(validUntil);
                        continue;
                    case "contracts":
                        token = buffer.next();
                        type = token.type();
                        if (type == NULL) {
                            continue;
                        }
                        if (type != ARRAY) {
                            info = "expected array";
                            break error;
                        }
                        // Each element is decoded by TrustedContractDto.decodeJson_ from the same
                        // buffer, taking its tokens in sequence. An empty array gives an empty
                        // list, which the constructor turns into the shared empty list.
                        var length = token.nChildren();
                        final var contracts = new ArrayList<TrustedContractDto>(length);
                        while (length-- != 0) {
                            contracts.add(TrustedContractDto.decodeJson_(buffer));
                        }
                        builder.contracts(contracts);
                        continue;
                    case "offeredAt":
                        token = buffer.next();
                        final Instant offeredAt;
                        switch (token.type()) {
                        case NUMBER: offeredAt = JsonPrimitives.readInstantNumber(token, reader); break;
                        case STRING: offeredAt = JsonPrimitives.readInstant(token, reader); break;
                        case NULL: continue;
                        default:
                            info = "expected number or string";
                            break error;
                        }
                        builder.offeredAt(offeredAt);
                        continue;
                    default:
                        // Unknown keys are skipped together with their whole value. A repeated
                        // known key simply overwrites the earlier value, since the builder setters
                        // only assign.
                        buffer.skipValue();
                    }
                }
                // A required field still unset here makes the constructor throw
                // NullPointerException, which is caught below.
                return builder.build();
            }
            catch (final NumberFormatException exception) {
                info = "invalid number";
                cause = exception;
            }
            catch (final NullPointerException exception) {
                // For example, an object without "offeredAt" gives the message "offeredAt" and so
                // "required field 'offeredAt' not specified".
                info = "required field '" + exception.getMessage() + "' not specified";
                cause = exception;
            }
        }
        // count reaches 0 only once every member has been read, so the failure came from build()
        // and no single token is at fault; "{" at offset 0 is reported instead of the raw text and
        // start offset of the current token.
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
    public static Decoder<TrustedContractOfferDto> decoder(final CodecType codecType) {
        if (codecType == JSON) {
            return TrustedContractOfferDto::decodeJson;
        }
        throw new CodecUnsupported(codecType);
    }

    /**
     * Key text goes out as literal bytes. Each string and Instant value is written by
     * JsonPrimitives.write between quote bytes written here, so timestamps are emitted as JSON
     * strings.
     */
    public CodecType encodeJson(final BufferWriter writer) {
        writer.write(new byte[] {'{', '"', 'o', 'f', 'f', 'e', 'r', 'o', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        write(offerorName, writer);
        writer.write(new byte[] {'"', ',', '"', 'r', 'e', 'c', 'e', 'i', 'v', 'e', 'r', 'N', 'a', 'm', 'e', '"', ':', '"'});
        write(receiverName, writer);
        writer.write(new byte[] {'"', ',', '"', 'v', 'a', 'l', 'i', 'd', 'A', 'f', 't', 'e', 'r', '"', ':', '"'});
        write(validAfter, writer);
        writer.write(new byte[] {'"', ',', '"', 'v', 'a', 'l', 'i', 'd', 'U', 'n', 't', 'i', 'l', '"', ':', '"'});
        write(validUntil, writer);
        // The closing quote of validUntil is written on its own because the bytes after it depend
        // on whether contracts are present.
        writer.writeS8((byte) '"');
        // An empty list omits the member entirely; on decoding, builder contracts stay null, so
        // the round trip still yields an equal empty list.
        if (contracts.isEmpty() == false) {
            writer.write(new byte[] {',', '"', 'c', 'o', 'n', 't', 'r', 'a', 'c', 't', 's', '"', ':', '['});
            var i = 0;
            for (final var contract : contracts) {
                // A comma goes before every element except the first: three contracts give
                // c1,c2,c3.
                if (i++ != 0) {
                    writer.writeS8((byte) ',');
                }
                contract.encodeJson(writer);
            }
            writer.writeS8((byte) ']');
        }
        // The leading comma is correct on both paths, since each ends right after a complete
        // value.
        writer.write(new byte[] {',', '"', 'o', 'f', 'f', 'e', 'r', 'e', 'd', 'A', 't', '"', ':', '"'});
        write(offeredAt, writer);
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
     * Setters accept anything, null included, and return this for chaining; no field is checked
     * until build().
     */
    public static final class Builder {
        private String offerorName;
        private String receiverName;
        private Instant validAfter;
        private Instant validUntil;
        private List<TrustedContractDto> contracts;
        private Instant offeredAt;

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
         * Arrays.asList gives a fixed-size list backed by the passed array.
         */
        public Builder contracts(final TrustedContractDto... contracts) {
            this.contracts = Arrays.asList(contracts);
            return this;
        }

        public Builder contracts(final List<TrustedContractDto> contracts) {
            this.contracts = contracts;
            return this;
        }

        public Builder offeredAt(final Instant offeredAt) {
            this.offeredAt = offeredAt;
            return this;
        }

        public TrustedContractOfferDto build() {
            return new TrustedContractOfferDto(this);
        }
    }
}
