package com.quatator.security.csrf;

import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.security.csrf.impl.CSRFConfigurationManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.factory.SecurityModelFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Provides convenience methods to retrieve the guard instance for a given execution context.
 */
public final class CSRFHelper {
	/**
	 * Preclude instantiation.
	 */
	private CSRFHelper() {
	}

	/**
	 * Retrieves the current CSRF guard from the HTTP session identified with the current request 
	 * from the identified {@link LoggingContext}.
	 * 
	 * <p>Returns <code>null</code> if there there is no active request for the current context thread, if there no 
	 * http session available for the current request, or if there is no active CSRF guard associated with the session.</p>
	 * 
	 * @return The active guard instance associated with the current request's session or <code>null</code> if one is not found.
	 */
	public static ICSRFGuard getCSRFGuard() {
		ICSRFGuard guard = null;

		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if (loggingContext != null) {
			// A context with no request yields null here rather than failing.
			guard = getCSRFGuard(loggingContext.getRequest());
		}

		return guard;
	}

	/**
	 * Retrieves the current CSRF guard instance for the session associated with the identified http request.
	 * 
	 * <p>Returns <code>null</code> if the request is <code>null</code>, if a session for the current request cannot be found
	 * or if there is no active CSRF guard associated with this session.</p>
	 * 
	 * @param request The request for which the CSRF guard is requested. Can be null.
	 * @return The CSRF guard instance associated with the current request session. This method returns null if the request
	 * has no associated session or if there is no CSRF guard associated with the current session.
	 */
	public static ICSRFGuard getCSRFGuard(HttpServletRequest request) {
		ICSRFGuard guard = null;

		if (request != null) {
			// getSession(false) never creates a session, so a lookup alone cannot start one for
			// the client.
			guard = getCSRFGuard(request.getSession(false));
		} 

		return guard;
	}

	/**
	 * Retrieves the current CSFR guard instance for the specified HTTP session.
	 * @param session the session for which the CSRF guard is requested. Can be null.
	 * @return The CSRF guard instance associated with the current http session or <code>null</code> if either the argument
	 * session is <code>null</code> or there is no active CSRF guard in this session. 
	 */
	public static ICSRFGuard getCSRFGuard(HttpSession session) {
		ICSRFGuard guard = null;

		if (session != null) {
			// The guard is keyed by the configured token tag name, the same key install() writes
			// under; changing that property strands guards already in sessions.
			guard = (ICSRFGuard)session.getAttribute(CSRFConfigurationManager.get().getCSRFTokenTagName());
		}

		return guard;
	}

	/**
	 * Installs a CSRF protection guard suitable for the argument request. The current implementation will not install
	 * a new guard if there is already one installed in the session associated with the argument request or if there is no
	 * session.
	 * @param request The http request for which a CSRF guard will be installed. Null arguments are not tolerated. 
	 * @return The CSRF guard instance associated with the current session. If an active CSRF guard is already installed
	 * this method will return the guard, otherwise it will return the newly installed guard.
	 * @throws SecurityException Thrown when there there is an unexpected error installing the guard.
	 */
	public static ICSRFGuard installGuard(HttpServletRequest request) throws SecurityException {
		// The request is dereferenced in the next step, so a null argument throws instead of
		// returning null.
		ICSRFGuard guard = getCSRFGuard(request);

		HttpSession session = request.getSession(false);
		// No session means no guard is created and null is returned; an existing guard is returned
		// as is, so repeated calls keep one guard per session.
		if (session != null && guard == null) {
			guard = SecurityModelFactory.get().createCSRFGuard();
			guard.install(session);
		}

		return guard;
	}
}
