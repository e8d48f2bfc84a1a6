package com.quatator.security.csrf;

import com.quatator.security.exception.SecurityException;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 
 * Defines the capabilities of a CSRF protection mechanism. This interface can be implemented 
 * to provide alternate forms of CSRF protection.
 * 
 */
public interface ICSRFGuard extends Serializable {
	/**
	 * Binds this guard instance to a session.
	 * @param session The session onto which this guard instance will be bound.
	 * @throws SecurityException Thrown when the argument session does not accept the guard binding.
	 */
	void install(HttpSession session) throws SecurityException;
	
	/**
	 * Returns a boolean indicating whether the guard is actively providing CSRF protection.
	 * @return True means that CSRF protection is active, false means that CSRF protection is inhibited.
	 */
	boolean isActive();
	
	/**
	 * Initialize the guard instance for the argument request.
	 * @param request The request for which this guard is to be initialized. Null values are not supported.
	 * @throws SecurityException Thrown when due to an unexpected error.
	 */
	void initialize(HttpServletRequest request) throws SecurityException;
	
	/**
	 * Returns the CSRF token to be placed in the response output streams. 
	 * @return The CSRF token to be used in the current response.
	 */
	String getCurrentCSRFToken();
	
	/**
	 *	Retrieves the token variable name for the current configuration. 
	 * 
	 * @return The name under which the CSRF token must be potentially stored in a document's rendering.
	 */
	String getCSRFTokenTagName();

	/**
	 * Verifies that the CSRF token present in the argument request is valid.
	 * @param request The request for which CSRF compliance will be verified. Null values are not supported.
	 * @throws SecurityException Thrown when an invalid CSRF token is detected.
	 */
	void verifyRequest(HttpServletRequest request) throws SecurityException;
}
