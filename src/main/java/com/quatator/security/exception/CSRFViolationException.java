package com.quatator.security.exception;

/**
 *	Exception thrown when Request fails CSRF verification.
 */
public class CSRFViolationException extends AuthorizationFailedException {

	/**
	 * Extends AuthorizationFailedException, so SecurityExceptionHelper maps a CSRF failure to
	 * AUTHORIZATION_FAILURE for REST callers and HTTP 401 otherwise.
	 */
	private static final long serialVersionUID = 3499820361803555821L;

	/**
	 * Default constructor.
	 */
	public CSRFViolationException() {
		super();
	}

	/**
	 * Constructor that allows specific message.
	 * 
	 * @param message message.
	 */
	public CSRFViolationException(final String message) {
		super(message);
	}

	/**
	 * Constructor that allows a root causal exception.
	 * 
	 * @param cause causal exception.
	 */
	public CSRFViolationException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor that allows specific message and nested causal exception.
	 * 
	 * @param message message.
	 * @param cause root causal exception.
	 */
	public CSRFViolationException(final String message, final Throwable cause) {
		super(message, cause);
	}
		
}
