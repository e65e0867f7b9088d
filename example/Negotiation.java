/*
 * Picks a JSON decoder for one of four negotiation message kinds from the single command-line
 * argument, decodes all of standard input with it, prints the decoded message and then prints its
 * JSON re-encoding. Usage errors exit with status 2 and decoding errors with status 1, both after
 * printing to standard error.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import se.norvezo.codec.CodecType;
import se.norvezo.codec.Decoder;
import se.norvezo.codec.DecoderException;
import se.norvezo.codec.MultiEncodable;
import se.norvezo.core.plugin.cp.TrustedContractAcceptanceDto;
import se.norvezo.core.plugin.cp.TrustedContractCounterOfferDto;
import se.norvezo.core.plugin.cp.TrustedContractOfferDto;
import se.norvezo.core.plugin.cp.TrustedContractRejectionDto;
import se.norvezo.io.buf.BufferReader;
import se.norvezo.io.buf.BufferWriter;

/**
 * Example: decodes one negotiation message, read as JSON from standard input,
 * prints it, then writes it back as JSON.
 */
public class Negotiation {
    public static void main(final String[] args) throws IOException {
        // Any argument count other than one maps to the empty string, which matches no case, so it
        // falls to the default null and the usage path.
        final Decoder<? extends MultiEncodable> decoder = switch (args.length == 1 ? args[0] : "") {
            case "offer" -> TrustedContractOfferDto.decoder(CodecType.JSON);
            case "counter-offer" -> TrustedContractCounterOfferDto.decoder(CodecType.JSON);
            case "acceptance" -> TrustedContractAcceptanceDto.decoder(CodecType.JSON);
            case "rejection" -> TrustedContractRejectionDto.decoder(CodecType.JSON);
            default -> null;
        };
        if (decoder == null) {
            System.err.println("usage: java -cp target/classes example/Negotiation.java"
                + " offer|counter-offer|acceptance|rejection < message.json");
            System.exit(2);
        }
        final MultiEncodable message;
        try {
            message = decoder.decode(new BufferReader(System.in.readAllBytes()));
        }
        catch (final DecoderException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
            // System.exit is an ordinary method call to the language, so this return is what lets
            // message count as definitely assigned below the catch.
            return;
        }
        System.out.println(message);
        final var writer = new BufferWriter();
        message.encodable(CodecType.JSON).encode(writer);
        System.out.println(new String(writer.toByteArray(), StandardCharsets.UTF_8));
    }
}
