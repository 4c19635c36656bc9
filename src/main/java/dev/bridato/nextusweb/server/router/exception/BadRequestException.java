package dev.bridato.nextusweb.server.router.exception;

/** Thrown when a request cannot be parsed. */
public final class BadRequestException extends RuntimeException {
    public BadRequestException(String message) {
        // The message is meant to be shown to the client as the reason for a 400.
        super(message);
    }
}
