package se.norvezo.core.plugin.cp;

import java.time.Instant;
import java.util.List;

import se.norvezo.dto.DtoCodec;
import se.norvezo.dto.DtoEqualsHashCode;
import se.norvezo.dto.DtoReadableAs;
import se.norvezo.dto.DtoToString;
import se.norvezo.dto.DtoWritableAs;

/**
 * An offer to enter into one or more {@link TrustedContract trusted
 * contracts}.
 */
@DtoReadableAs(DtoCodec.JSON)
@DtoWritableAs(DtoCodec.JSON)
@DtoEqualsHashCode
@DtoToString
public interface TrustedContractOffer {
    /**
     * Offeror name.
     *
     * @return Offeror name.
     */
    String offerorName();

    /**
     * Receiver name.
     *
     * @return Name of receiver of offer.
     */
    String receiverName();

    /**
     * Time after which offered contracts are valid.
     *
     * @return Instant after which offered contracts are valid.
     */
    Instant validAfter();

    /**
     * Time until which offered contracts are valid.
     *
     * @return Instant until which offered contracts are valid.
     */
    Instant validUntil();

    /**
     * Offered contracts.
     *
     * @return Offered contracts.
     */
    List<TrustedContract> contracts();

    /**
     * Time at which offer was made.
     *
     * @return Instant at which offer was made.
     */
    Instant offeredAt();
}
