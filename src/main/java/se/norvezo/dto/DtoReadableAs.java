package se.norvezo.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a DTO interface as readable from the given codec.
 */
@Target(ElementType.TYPE)
public @interface DtoReadableAs {
    DtoCodec value();
}
