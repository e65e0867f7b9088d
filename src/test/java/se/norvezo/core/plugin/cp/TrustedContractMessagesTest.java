/*
 * Checks that each message DTO encodes to an exact expected JSON text and decodes back to an equal
 * object. Each test builds a DTO through its builder, turns it into a string with encode, compares
 * that text, then decodes it through reader and the type's JSON decoder. encode and reader are
 * also used by the decoding-rules tests.
 */
package se.norvezo.core.plugin.cp;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import se.norvezo.codec.MultiEncodable;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.norvezo.codec.CodecType.JSON;

class TrustedContractMessagesTest {
    static final Instant T1 = Instant.parse("2026-01-01T00:00:00Z");
    /**
     * The half second makes Instant.toString write a three-digit fraction (".500Z"), while T1, in
     * whole seconds, is written with no fraction; the expected texts depend on both forms.
     */
    static final Instant T2 = Instant.parse("2026-12-31T23:59:59.5Z");

    static String encode(final MultiEncodable dto) {
        final var writer = new BufferWriter();
        // Also checks that encoding reports JSON as the codec it wrote.
        assertEquals(JSON, dto.encodable(JSON).encode(writer));
        return new String(writer.toByteArray(), StandardCharsets.UTF_8);
    }

    static BufferReader reader(final String json) {
        return new BufferReader(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * LEASE has a single argument, so its written order is fixed even though Map.of defines no
     * order. NDA has none, so CONTRACTS_JSON holds no "arguments" key for it.
     */
    static final TrustedContractDto LEASE = new TrustedContractDto.Builder()
        .templateName("lease").arguments(Map.of("rent", "100")).build();
    static final TrustedContractDto NDA = new TrustedContractDto.Builder().templateName("nda").build();
    static final String CONTRACTS_JSON =
        "\"contracts\":[{\"templateName\":\"lease\",\"arguments\":{\"rent\":\"100\"}},{\"templateName\":\"nda\"}]";

    @Test
    void offer() {
        final var offer = new TrustedContractOfferDto.Builder()
            .offerorName("Alice").receiverName("Bob").validAfter(T1).validUntil(T2)
            .contracts(LEASE, NDA).offeredAt(T1).build();
        final var json = encode(offer);
        assertEquals("{\"offerorName\":\"Alice\",\"receiverName\":\"Bob\",\"validAfter\":\"2026-01-01T00:00:00Z\","
            + "\"validUntil\":\"2026-12-31T23:59:59.500Z\"," + CONTRACTS_JSON
            + ",\"offeredAt\":\"2026-01-01T00:00:00Z\"}", json);
        assertEquals(offer, TrustedContractOfferDto.decoder(JSON).decode(reader(json)));
    }

    @Test
    void counterOffer() {
        final var counterOffer = new TrustedContractCounterOfferDto.Builder()
            .negotiationId(7).offerorName("Bob").receiverName("Alice").validAfter(T1).validUntil(T2)
            .contracts(LEASE, NDA).offeredAt(T2).build();
        final var json = encode(counterOffer);
        // The expected text puts negotiationId before the fields shared with offers.
        assertEquals("{\"negotiationId\":7,\"offerorName\":\"Bob\",\"receiverName\":\"Alice\","
            + "\"validAfter\":\"2026-01-01T00:00:00Z\",\"validUntil\":\"2026-12-31T23:59:59.500Z\","
            + CONTRACTS_JSON + ",\"offeredAt\":\"2026-12-31T23:59:59.500Z\"}", json);
        assertEquals(counterOffer, TrustedContractCounterOfferDto.decoder(JSON).decode(reader(json)));
    }

    @Test
    void acceptance() {
        // The ID -3 checks that a negative number is written with its sign and read back.
        final var acceptance = new TrustedContractAcceptanceDto.Builder()
            .negotiationId(-3).acceptorName("Bob").offerorName("Alice").acceptedAt(T2).build();
        final var json = encode(acceptance);
        assertEquals("{\"negotiationId\":-3,\"acceptorName\":\"Bob\",\"offerorName\":\"Alice\","
            + "\"acceptedAt\":\"2026-12-31T23:59:59.500Z\"}", json);
        assertEquals(acceptance, TrustedContractAcceptanceDto.decoder(JSON).decode(reader(json)));
    }

    @Test
    void rejection() {
        final var rejection = new TrustedContractRejectionDto.Builder()
            .negotiationId(8).rejectorName("Bob").offerorName("Alice").rejectedAt(T1).build();
        final var json = encode(rejection);
        assertEquals("{\"negotiationId\":8,\"rejectorName\":\"Bob\",\"offerorName\":\"Alice\","
            + "\"rejectedAt\":\"2026-01-01T00:00:00Z\"}", json);
        assertEquals(rejection, TrustedContractRejectionDto.decoder(JSON).decode(reader(json)));
    }
}
