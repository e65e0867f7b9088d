/*
 * Declares a value type for rejecting a trusted contract offer; annotations make it JSON readable
 * and writable and supply its equality, hashing and string form.
 */
package se.norvezo.core.plugin.cp;

import java.time.Instant;

import se.norvezo.dto.DtoCodec;
import se.norvezo.dto.DtoEqualsHashCode;
import se.norvezo.dto.DtoReadableAs;
import se.norvezo.dto.DtoToString;
import se.norvezo.dto.DtoWritableAs;

/**
 * A rejection of a trusted contract offer.
 */
@DtoReadableAs(DtoCodec.JSON)
@DtoWritableAs(DtoCodec.JSON)
@DtoEqualsHashCode
@DtoToString
public interface TrustedContractRejection {
    long negotiationId();

    String rejectorName();

    String offerorName();

    /**
     * An Instant, so a point on the UTC timeline with no time zone.
     */
    Instant rejectedAt();
}
