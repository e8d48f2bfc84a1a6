package com.quatator.security.exception;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.shared.APException;

/**
 * Base of every security failure.
 */
public class SecurityException extends APException {

    private static final long serialVersionUID = 1L;

    public SecurityException() {
        super();
    }

    public SecurityException(final String message) {
        super(message);
    }

    public SecurityException(final Throwable cause) {
        super(cause);
    }

    public SecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps a failure of the underlying machinery (database, I/O) as a security exception.
     *
     * @param cause the failure
     * @return the security exception to throw
     */
    public static SecurityException createSecurityException(final Throwable cause) {
        return new SecurityException(cause);
    }

    /**
     * @return whether the failure is to be audited as a risk; true unless a subclass says otherwise
     */
    public boolean isSecurityRisk() {
        // SecurityFilter audits only risky failures; the others skip the audit record and the REST
        // handler.
        return true;
    }

    /**
     * @return the text that may be shown to the client: the message, except for a wrapped failure whose details
     *         stay in the log
     */
    public String getSecureMessage() {
        // Any cause, even one given together with a message, replaces the message with the generic
        // text.
        if (getCause() != null) {
            return ResourceBundleManager.get().getExceptionText("message.Security.SecurityFailure");
        }
        return getMessage();
    }
}
