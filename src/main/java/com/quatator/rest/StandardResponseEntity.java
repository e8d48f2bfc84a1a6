/*
 * Immutable status and message pair that can be built only through createMessageResponse;
 * StandardOutputter reads both fields to render the response body.
 */
package com.quatator.rest;

/**
 * The body of a REST response: a status and a message.
 */
public final class StandardResponseEntity {

    private final Status status;
    private final String message;

    private StandardResponseEntity(final Status status, final String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * The message may be null; the outputter then writes it as empty.
     */
    public static StandardResponseEntity createMessageResponse(final Status status, final String message) {
        return new StandardResponseEntity(status, message);
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
