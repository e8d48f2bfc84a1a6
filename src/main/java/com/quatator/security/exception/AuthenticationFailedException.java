/*
 * Security failure for a subject that cannot be authenticated; its four constructors pass message
 * and cause straight to SecurityException, whose getSecureMessage shows only the generic security
 * text whenever a cause is given.
 */
package com.quatator.security.exception;

/**
 * Thrown when the subject cannot be authenticated.
 */
public class AuthenticationFailedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException() {
        super();
    }

    public AuthenticationFailedException(final String message) {
        super(message);
    }

    public AuthenticationFailedException(final Throwable cause) {
        super(cause);
    }

    public AuthenticationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
