package com.quatator.security.exception;

/**
 * Exception thrown when a request contains suspicious content.
 */
public class SuspiciousRequestException extends SecurityException {

	/**
	 * Extends SecurityException directly rather than Authorization/Authentication, so the REST
	 * status is OTHER_SECURITY_FAILURE while HTTP gets 400.
	 */
	private static final long serialVersionUID = -47116062821048656L;

	/**
	 * 	Default constructor.
	 */
	public SuspiciousRequestException() {
		super();
	}

	/**
	 * 	Constructor that allows specific message.
	 * @param message message.
	 */
	public SuspiciousRequestException(final String message) {
		super(message);
	}

	/**
	 * 	Constructor that allows a root causal exception.
	 * @param cause causal exception.
	 */	
	public SuspiciousRequestException(final Throwable cause) {
		super(cause);
	}

	/**
	 * 	Constructor that allows specific message and nested causal exception.
	 * @param message message.
	 * @param cause causal exception.
	 */	
	public SuspiciousRequestException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
