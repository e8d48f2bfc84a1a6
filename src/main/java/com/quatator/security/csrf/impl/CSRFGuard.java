package com.quatator.security.csrf.impl;

import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.RequestPrinter;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.CSRFViolationException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.utils.text.StringUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Simple CSRF protection mechanism.
 * 
 */
public class CSRFGuard implements ICSRFGuard {
	private static final long serialVersionUID = 900556007934218947L;
	
	private CSRFTokenManager tokenManager;
	private String currentCSRFToken;
	
	/**
	 * Constructs a new instance of the CSRF guard
	 */
	public CSRFGuard() {
		super();
		this.tokenManager = new CSRFTokenManager();
	}
	
	@Override
	public void install(HttpSession session) throws SecurityException {
		// Stored under the same key CSRFHelper reads, so installing again replaces any previous
		// guard.
		session.setAttribute(getCSRFTokenTagName(), this);
	}
	
	@Override
	public boolean isActive() {
		return CSRFConfigurationManager.get().isActive();
	}
	
	public final CSRFTokenManager getTokenManager() {
		return this.tokenManager;
	}
	
	@Override
	public synchronized void initialize(HttpServletRequest request)
			throws SecurityException {
		// Clearing here makes the next getCurrentCSRFToken issue a fresh token, so every
		// initialized request gets a new one while repeated calls within it share it.
		this.currentCSRFToken = null; // only place where we reset token to null
	}

	@Override
	public String getCurrentCSRFToken() {
		String csrfToken = internalGetCurrentCSRFToken();
		
		Logger logger =  CSRFConfigurationManager.get().getLogger();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Next CSRF token has been issued");
		}
		
		return csrfToken; 
	}

	private synchronized String internalGetCurrentCSRFToken() {
		// Lazily issues one token and reuses it until initialize() clears it.
		if (this.currentCSRFToken == null) {
			this.currentCSRFToken = this.tokenManager.getNextToken();
		}
		
		return this.currentCSRFToken;
		
	}
	
	@Override
	public String getCSRFTokenTagName() {
		return CSRFConfigurationManager.get().getCSRFTokenTagName();
	}
	
	/**
	 * Returns an instance of {@link AuthenticationFailedException} using the
	 * localized message for the standard authentication failure message.
	 * @param request the request whose locale should be used to retrieve the 
	 * localized message. Null values are not tolerated. 
	 * @return An instance of {@link AuthenticationFailedException} using the
	 * localized message for the standard authentication failure message.
	 */
	protected static AuthenticationFailedException generateStdAuthenticationException(HttpServletRequest request) {
		return new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText("message.Security.AuthenticationFailure",
				LocaleFactory.get().acquireLocale(request)));
	}
	
	/**
	 * Default verification process for determining if CSRF checks should be performed on 
	 * the current request. 
	 * @param request the request to be validated. Null values are not tolerated.
	 * @return True if this request should be verified, false otherwise.
	 * @throws SecurityException Thrown when there is a problem retrieving a security profile.
	 */
	protected boolean shouldVerifyThisRequest(HttpServletRequest request) throws SecurityException {
		boolean shouldVerifyRequest;
		
		// Order matters: inactive protection and credential-bearing requests are exempt before the
		// token parameter is even looked at.
		if(!isActive()) {
			return false;
		} else if (SecurityProfileManager.get().hasCredentials(request)) {
			return false; // request carries credentials
		} else if (!StringUtilities.isEmpty(request.getParameter(getCSRFTokenTagName()))) {
			return true;  // rationale: intention explicit in request. Verification is the best option.
		}  else {
			// if we get to this point there was no CSRF token tag in the request. We 
			// consult the inclusion list. This is a list
			// of request to be checked that came in as configuration
			shouldVerifyRequest = CSRFConfigurationManager.get().shouldBeVerified(request);
		}

		// Only requests already selected for verification are checked against the subject
		// identity.
		if (shouldVerifyRequest) {
			// verify that the subject in this session and the subject
			// in this request are the same
			shouldVerifyRequest = shouldVerifyBasedOnSubjectIdentity(request);
		}
		return shouldVerifyRequest;
	}
	
	/**
	 * Determines if the request subject is present and if it is the same as the current authenticated subject. 
	 * @param request the request to be validated. Null values are not tolerated.
	 * @return True if this request should be verified, false otherwise.
	 * @throws SecurityException Thrown when there is a problem retrieving a security profile.
	 */
	protected boolean shouldVerifyBasedOnSubjectIdentity(HttpServletRequest request) throws SecurityException {
		boolean shouldVerifyRequest;
		// If the request contains a subject it is compared with the subject in the session.
		// If the request contains no subject the request is to be verified.
		ISecurityProfileManager securityProfileManager = SecurityProfileManager.get(); 
		// A request subject that matches the session login id skips token verification; any
		// mismatch, missing profile or unreadable subject throws instead of returning false.
		if (securityProfileManager.hasSubject(request)) {
			//There is a subject in the request. 
			ISubject subject = securityProfileManager.readSubject(request);
			if (subject == null) {
				throw generateStdAuthenticationException(request);
			} else {
				//Read the user from the session
				ISecurityProfile securityProfile = securityProfileManager.acquire(request.getSession(false));
				if (securityProfile != null){
					//Get the subject that has logged into the session
					ISubject authenticatedSubject = securityProfile.getSubject();		
					//The subject in the request and in the session must be the same
					//Otherwise throw the standard exception to have the user thrown out 
					if (authenticatedSubject != null && subject.getLoginId().equals(authenticatedSubject.getLoginId())) {
						shouldVerifyRequest = false;
					} else {
						//There is no authenticated subject or it differs from the one in 
						//the request so we throw the exception
						throw generateStdAuthenticationException(request);
					}
				} else  {
					//No security profile was found so throw the exception
					throw generateStdAuthenticationException(request);					
				}
			}
		}
		else {
			shouldVerifyRequest = true;
		}

		return shouldVerifyRequest;
	}
	
	@Override
	public void verifyRequest(HttpServletRequest request) throws SecurityException {
		boolean shouldVerifyThisRequest = shouldVerifyThisRequest(request);
		
		Logger logger = CSRFConfigurationManager.get().getLogger();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(RequestPrinter.formatPrintableRequestParameters(request));
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Verification for CSRF compliance deemed to be " + shouldVerifyThisRequest);
		}
		
		if (shouldVerifyThisRequest) {
			String csrfToken = request.getParameter(getCSRFTokenTagName());
			
			// The parameter takes precedence; the header of the same name is used only when the
			// parameter is absent or empty.
			if (StringUtilities.isEmpty(csrfToken)) {
				// fall back to the request header
				csrfToken = request.getHeader(getCSRFTokenTagName());
			}
			
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("Request's CSRF token is present: %b", !StringUtilities.isEmpty(csrfToken)));
			}
			
			// Any token still held by the manager's buffer is accepted, not only the current one,
			// so recently issued tokens from other pages stay valid.
			if (StringUtilities.isEmpty(csrfToken) || !this.tokenManager.isPresent(csrfToken)) {
				logger.severe(String.format("CSRF token %s was not verified", csrfToken));
				throw new CSRFViolationException(ResourceBundleManager.get().getExceptionText("message.Security.CSRFDetected"));
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("CSRF token was verified");
			}
		}
	}

	@Override
	public String toString() {
		return "CSRFGuard [currentCSRFToken=" + this.currentCSRFToken + "]";
	}

	public final void setTokenManager(CSRFTokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}
}
