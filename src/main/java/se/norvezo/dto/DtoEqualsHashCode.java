package se.norvezo.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a DTO interface whose classes compare and hash by their fields.
 */
@Target(ElementType.TYPE)
public @interface DtoEqualsHashCode {
}
