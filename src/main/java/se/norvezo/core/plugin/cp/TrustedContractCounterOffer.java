package se.norvezo.core.plugin.cp;

import se.norvezo.dto.DtoCodec;
import se.norvezo.dto.DtoEqualsHashCode;
import se.norvezo.dto.DtoReadableAs;
import se.norvezo.dto.DtoToString;
import se.norvezo.dto.DtoWritableAs;

/**
 * A counter-offer, made in response to a {@link TrustedContractOffer} in
 * an ongoing negotiation.
 */
@DtoReadableAs(DtoCodec.JSON)
@DtoWritableAs(DtoCodec.JSON)
@DtoEqualsHashCode
@DtoToString
public interface TrustedContractCounterOffer extends TrustedContractOffer {
    /**
     * Negotiation ID.
     *
     * @return ID of negotiation that counter-offer is part of.
     */
    long negotiationId();
}
