package se.norvezo.dto;

/**
 * A codec that a DTO can be read from or written as.
 */
public enum DtoCodec {
    JSON,
}
