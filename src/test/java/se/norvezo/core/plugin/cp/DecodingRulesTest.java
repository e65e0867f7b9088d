package se.norvezo.core.plugin.cp;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import se.norvezo.codec.CodecUnsupported;
import se.norvezo.codec.DecoderException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.norvezo.codec.CodecType.JSON;
import static se.norvezo.core.plugin.cp.TrustedContractMessagesTest.encode;
import static se.norvezo.core.plugin.cp.TrustedContractMessagesTest.reader;

class DecodingRulesTest {
    static final String OFFER_TAIL = ",\"validAfter\":0,\"validUntil\":1,\"offeredAt\":2}";

    static TrustedContractOfferDto offer(final String json) {
        return TrustedContractOfferDto.decoder(JSON).decode(reader(json));
    }

    static TrustedContractAcceptanceDto acceptance(final String json) {
        return TrustedContractAcceptanceDto.decoder(JSON).decode(reader(json));
    }

    static void assertFails(final String json, final String message) {
        final var exception = assertThrows(DecoderException.class, () -> offer(json));
        assertEquals(message, exception.getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "[]                                                                  | JSON: expected object at offset 0: []",
        "{\"offerorName\":42}                                                | JSON: expected string at offset 15: 42",
        "{\"validAfter\":true}                                               | JSON: expected number or string at offset 14: true",
        "{\"contracts\":{}}                                                  | JSON: expected array at offset 13: {}",
        "{\"contracts\":[1]}                                                 | JSON: expected object at offset 14: 1",
        "{\"contracts\":[{\"arguments\":{\"a\":1}}]}                        | JSON: expected string at offset 32: 1",
        "{\"offerorName\":\"A\",\"receiverName\":\"B\",\"validUntil\":1,\"offeredAt\":2} | JSON: required field 'validAfter' not specified at offset 0: {",
        "{\"contracts\":[{}]}                                                | JSON: required field 'templateName' not specified at offset 14: {",
        "{\"validAfter\":\"yesterday\"}                                      | JSON: invalid instant at offset 14: \"yesterday\"",
    })
    void rejectsWrongValues(final String json, final String message) {
        assertFails(json, message);
    }

    @Test
    void rejectsInvalidNumbers() {
        final var exception = assertThrows(DecoderException.class, () -> acceptance("{\"negotiationId\":1.5}"));
        assertEquals("JSON: invalid number at offset 17: 1.5", exception.getMessage());
        assertFails("{\"validAfter\":1e30}", "JSON: invalid number at offset 14: 1e30");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "''                      | JSON: expected value at offset 0: end of input",
        "{\"a\" 1}               | JSON: expected ':' at offset 5: 1}",
        "{\"a\":1 \"b\":2}       | JSON: expected ',' or '}' at offset 7: \"b\":2}",
        "[1,]                    | JSON: expected value at offset 3: ]",
        "{1:2}                   | JSON: expected string at offset 1: 1:2}",
        "[nul]                   | JSON: invalid literal at offset 1: nul]",
        "[-01]                   | JSON: expected ',' or ']' at offset 3: 1]",
        "[1.]                    | JSON: expected digit at offset 3: ]",
        "[\"abc                  | JSON: unterminated string at offset 1: \"abc",
        "[\"a\\x\"]              | JSON: invalid escape at offset 3: \\x\"]",
        "[\"\\u12g4\"]           | JSON: expected hexadecimal digit at offset 6: g4\"]",
        "[\"a\tb\"]               | JSON: unescaped control character at offset 3: \tb\"]",
        "{} x                    | JSON: unexpected text after value at offset 3: x",
    })
    void rejectsMalformedJson(final String json, final String message) {
        assertFails(json, message);
    }

    @Test
    void takesNullAsAbsent() {
        final var offer = offer("{\"offerorName\":\"A\",\"receiverName\":\"B\",\"contracts\":null" + OFFER_TAIL);
        assertTrue(offer.contracts().isEmpty());
        final var exception = assertThrows(DecoderException.class, () -> acceptance(
            "{\"negotiationId\":1,\"acceptorName\":null,\"offerorName\":\"A\",\"acceptedAt\":0}"));
        assertEquals("JSON: required field 'acceptorName' not specified at offset 0: {", exception.getMessage());
    }

    @Test
    void skipsUnknownFields() {
        final var offer = offer("{\"x\":{\"a\":[1,{\"b\":[[],{}]}],\"c\":\"}\"},\"offerorName\":\"A\",\"y\":[{},[null]],"
            + "\"receiverName\":\"B\",\"contracts\":[{\"z\":{\"q\":[1]},\"templateName\":\"t\"}]" + OFFER_TAIL);
        assertEquals("A", offer.offerorName());
        assertEquals("B", offer.receiverName());
        assertEquals("t", offer.contracts().get(0).templateName());
    }

    @Test
    void readsInstantsGivenAsNumbers() {
        final var offer = offer("{\"offerorName\":\"A\",\"receiverName\":\"B\","
            + "\"validAfter\":1700000000.25,\"validUntil\":-1.5,\"offeredAt\":2e3}");
        assertEquals(Instant.ofEpochSecond(1700000000, 250_000_000), offer.validAfter());
        assertEquals(Instant.parse("1969-12-31T23:59:58.500Z"), offer.validUntil());
        assertEquals(Instant.ofEpochSecond(2000), offer.offeredAt());
    }

    @Test
    void keepsAnyStringThroughRoundTrip() {
        final var name = "q\"b\\s/\n\t\u0001\u001f åäö € \uD83D\uDE00";
        final var rejection = new TrustedContractRejectionDto.Builder()
            .negotiationId(1).rejectorName(name).offerorName("A").rejectedAt(Instant.EPOCH).build();
        final var json = encode(rejection);
        assertTrue(json.contains("\"rejectorName\":\"q\\\"b\\\\s/\\u000a\\u0009\\u0001\\u001f åäö € \uD83D\uDE00\""), json);
        assertEquals(rejection, TrustedContractRejectionDto.decoder(JSON).decode(reader(json)));
        final var escaped = offer("{\"offerorName\":\"\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e5\\ud83d\\ude00\",\"receiverName\":\"B\""
            + OFFER_TAIL);
        assertEquals("\"\\/\b\f\n\r\tå\uD83D\uDE00", escaped.offerorName());
    }

    @Test
    void rejectsOtherCodecTypes() {
        assertThrows(CodecUnsupported.class, () -> TrustedContractOfferDto.decoder(null));
        assertThrows(CodecUnsupported.class, () -> TrustedContractMessagesTest.NDA.encodable(null));
    }
}
