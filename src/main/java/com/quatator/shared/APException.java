/*
 * Checked exception whose four constructors pass message and cause straight to Exception;
 * IResourceDestroyer.release declares it.
 */
package com.quatator.shared;

/**
 * Base checked exception of the application framework.
 */
public class APException extends Exception {

    private static final long serialVersionUID = 1L;

    public APException() {
        super();
    }

    public APException(final String message) {
        super(message);
    }

    public APException(final Throwable cause) {
        super(cause);
    }

    public APException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
