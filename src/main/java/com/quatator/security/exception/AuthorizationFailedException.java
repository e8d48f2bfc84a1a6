/*
 * Security failure for an authenticated subject that is denied an action; its four constructors
 * pass message and cause to SecurityException, so when a cause is given the client sees only the
 * generic security text.
 */
package com.quatator.security.exception;

/**
 * Thrown when an authenticated subject may not do what it asks.
 */
public class AuthorizationFailedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public AuthorizationFailedException() {
        super();
    }

    public AuthorizationFailedException(final String message) {
        super(message);
    }

    public AuthorizationFailedException(final Throwable cause) {
        super(cause);
    }

    public AuthorizationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
