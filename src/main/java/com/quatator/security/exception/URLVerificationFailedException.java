package com.quatator.security.exception;

/**
 * Exception thrown when an URL verification failes
 */
public class URLVerificationFailedException extends AuthorizationFailedException {

	/**
	 * Extends AuthorizationFailedException, so REST callers see AUTHORIZATION_FAILURE.
	 */
	private static final long serialVersionUID = -3518540326836351025L;

	/**
	 * 	Default constructor.
	 */
	public URLVerificationFailedException() {
		super();
	}

	/**
	 * 	Constructor that allows specific message.
	 * @param message message.
	 */
	public URLVerificationFailedException(final String message) {
		super(message);
	}

	/**
	 * 	Constructor that allows a root causal exception.
	 * @param cause causal exception.
	 */	
	public URLVerificationFailedException(final Throwable cause) {
		super(cause);
	}

	/**
	 * 	Constructor that allows specific message and nested causal exception.
	 * @param message message.
	 * @param cause causal exception.
	 */	
	public URLVerificationFailedException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
