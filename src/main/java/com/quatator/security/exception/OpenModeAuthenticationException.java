/*
 * Records an authorization failure for open mode, keeping the requested URL and whether the open
 * mode was valid.
 */
package com.quatator.security.exception;

public class OpenModeAuthenticationException extends AuthorizationFailedException {
	
	private static final long serialVersionUID = -1674361618198956923L;
	
	private final boolean isValidOpenMode;
	private final String url;
	
	public OpenModeAuthenticationException(final String message, final boolean isValidOpenMode, final String url) {
		super(message);

		this.isValidOpenMode = isValidOpenMode;
		this.url = url;
	}
	
	public boolean getIsValidOpenMode() {
		return this.isValidOpenMode;
	}
	
	public String getURL() {
		return this.url;
	}

	/**
	 * When the open mode is valid, the security filter writes no audit record and skips its
	 * REST-specific handling.
	 */
	@Override
	public boolean isSecurityRisk() {
		return !this.isValidOpenMode;
	}
}
