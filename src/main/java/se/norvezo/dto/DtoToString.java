package se.norvezo.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a DTO interface whose classes print their fields.
 */
@Target(ElementType.TYPE)
public @interface DtoToString {
}
