package com.quatator.security.exception;

import com.quatator.rest.Status;

import javax.ws.rs.core.Response;

/**
 * 	Helper class with Security Exception utility methods callable by all APIs.
 */
public final class SecurityExceptionHelper {
	
	/**
	 * Static utility class; it is never instantiated.
	 */
	private SecurityExceptionHelper() {}
	
	/**
	 * 	Select appropriate HTTP response status for security exception.
	 * @param securityException exception.
	 * @return HTTP compatible equivalent status.
	 */
	public static Response.Status getHttpResponseStatus(SecurityException securityException) {

        // from RFC 2616: "Unauthorized" means authentication is required and has failed or has not yet been provided. 
        // "Forbidden" means authorization will not help, i.e. the user is not allowed to access particular resource.

        // allows client to re-authenticate and fix any aspect of the request.  Ideal response for general use.
        Response.Status httpStatus = Response.Status.UNAUTHORIZED;       
        
        // Only this type gets 400; every other security exception, authorization failures
        // included, gets 401 so the client may retry.
        if (securityException instanceof SuspiciousRequestException) {
        	// Honeypot hit.  Non retryable response is desired.
        	httpStatus = Response.Status.BAD_REQUEST;
        } 
		
        return httpStatus;
	}

	/**
	 * 	Select appropriate API response status for security exception.
	 * @param securityException exception.
	 * @return API compatible equivalent status.
	 */
	public static Status getRestStatus(SecurityException securityException) {
        // Authentication is tested first; any other SecurityException subtype falls back to
        // OTHER_SECURITY_FAILURE.
        Status status = Status.OTHER_SECURITY_FAILURE;
        
        if (securityException instanceof AuthenticationFailedException) {
        	status = Status.AUTHENTICATION_FAILURE;
        } else if (securityException instanceof AuthorizationFailedException) {
        	status =  Status.AUTHORIZATION_FAILURE;
        }
        
        return status;
	}
}
