package com.quatator.security.exception;

/**
 * Thrown when the password has expired and must be changed before logging on.
 */
public class PasswordChangeRequiredException extends AuthenticationFailedException {

    private static final long serialVersionUID = 1L;

    /**
     * Has no cause, so getSecureMessage returns this message unchanged.
     */
    public PasswordChangeRequiredException(final String message) {
        super(message);
    }
}
