package com.quatator.security.exception;

/**
 * Thrown when the account is locked or has expired.
 */
public class AccountLockedException extends AuthenticationFailedException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch blocks for AuthenticationFailedException also receive this exception.
     */
    public AccountLockedException(final String message) {
        super(message);
    }
}
