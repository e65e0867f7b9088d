package se.norvezo.core.plugin.cp;

import java.time.Instant;

import se.norvezo.dto.DtoCodec;
import se.norvezo.dto.DtoEqualsHashCode;
import se.norvezo.dto.DtoReadableAs;
import se.norvezo.dto.DtoToString;
import se.norvezo.dto.DtoWritableAs;

/**
 * Acceptance of a contract offer.
 */
@DtoReadableAs(DtoCodec.JSON)
@DtoWritableAs(DtoCodec.JSON)
@DtoEqualsHashCode
@DtoToString
public interface TrustedContractAcceptance {
    /**
     * Negotiation ID.
     *
     * @return Negotiation ID.
     * @see TrustedContractCounterOffer#negotiationId()
     */
    long negotiationId();

    /**
     * Acceptor name.
     *
     * @return Acceptor name.
     */
    String acceptorName();

    /**
     * Offeror name.
     *
     * @return Offeror name.
     */
    String offerorName();

    /**
     * Time at which offer was accepted.
     *
     * @return Instant at which offer was accepted.
     */
    Instant acceptedAt();
}
