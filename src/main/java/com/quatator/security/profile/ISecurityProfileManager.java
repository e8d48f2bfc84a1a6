package com.quatator.security.profile;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The ISecurityProfileManager provides standardized access to
 * ISecurityProfile objects and serves as a central source for
 * persisting and recovering profiles through its implementation.
 *
 */
public interface ISecurityProfileManager {
	
	/**
	 * Create a new instance of {@link com.quatator.security.profile.ISecurityProfile}.
	 * @return A new ISecurityProfile.
	 */
	ISecurityProfile create();

	/**
	 * Obtain the current ISecurityProfile.  
	 * One may or may not already exist - that is up to the 
	 * implementation.  If an implementation requires that one must
	 * exist and it does not, one can be created with the expectation
	 * that it is empty and require subsequent login for completion.
	 * @return The current ISecurityProfile.
	 */
	ISecurityProfile acquire();
	
	/**
	 * Set id profile as the current <b>thread/request level</b> security profile;
	 * @param profile a profile to set as the current thread/request specific one
	 */
	void setSecurityProfile( ISecurityProfile profile );
	
	/**
	 * Acquire an ISecurityProfile given the current transaction.  
	 * A profile may or may not already exist - that is up to the 
	 * implementation.  If an implementation requires that one must
	 * exist and it does not, one can be created with the expectation
	 * that it is empty and require subsequent login for completion.
	 * @param request the current transaction request
	 * @param response the current transaction response
	 * @return ISecurityProfile that reflects the current context.
	 * @throws SecurityException if an exception occurs during the process
	 */
	ISecurityProfile acquire(HttpServletRequest request, HttpServletResponse response) throws SecurityException;
	
	/**
	 * Acquire a possible ISecurityProfile given the current session. 
	 * This does not create a new one in the method.
	 * @param session the current session, may be null
	 * @return ISecurityProfile that reflects the current context, or null if there is none.
	 */
	ISecurityProfile acquire(HttpSession session);
	
	/**
	 * Read the ISubject of the current context.
	 * @param request The current transaction request
	 * @return ISubject that reflects the current context
	 * @throws SecurityException if an exception occurs during the process
	 */
	ISubject readSubject( HttpServletRequest request ) throws SecurityException;

	/**
	 * Authenticates a subject against the configured 
	 * isecurity provider.
	 * @param subject subject to verify for login/password association
	 * @param request the current transaction request
	 * @param response the current transaction response
	 * @return the authenticated subject
	 * @throws SecurityException if the subject cannot be authenticated
	 * @see com.quatator.security.provider.ISecurityProvider#login(ISubject)
	 */
	ISubject login( ISubject subject , HttpServletRequest request, HttpServletResponse response) throws SecurityException;
	
	/**
	 * Build a seurity profile for the give subject, only when the 
	 * service has authenticated the subject.
	 * <p>
	 * This is called anytime a profile needs to be built 
	 * for the subject passed in.
	 * </p>
	 * @param subject The subject instance to use for building the new profile.
	 * @return ISecurityProfile that is populated with roles and userGroups for the subject
	 * @throws SecurityException if any exceptional behavior occurs during the build process
	 */
	ISecurityProfile buildProfile(ISubject subject) throws SecurityException ;

	/**
	 * Persist the security profile in the session if there is one, otherwise in the request.
	 * @param securityProfile the profile to persist and bind to the given request transaction
	 * @param session the current request session, may or may not be null
	 * @param request request data from the client.
	 */
	void persist(ISecurityProfile securityProfile, HttpSession session, HttpServletRequest request);
	
	/**
	 * Persist the current profile within the given session
	 * @param securityProfile Profile to persist and bind to the given session.
	 * @param session The session to bind the profile to.
	 */
	void persist(ISecurityProfile securityProfile, HttpSession session);
	
	/**
	 * Perfrom the necessary steps to log a user out
	 * @param request Needed in particular cases where
	 * the system requires an external mechanism to log out
	 * @param response needed in particular cases where 
	 * the system requires an external mechanism to log out 
	 */
	void logout(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Recover a given valid session with the given current session.
	 * @param request the current request transaction data.
	 * @param session the current session, may be null
	 * @return an HttpSession representation
	 * @throws SecurityException if a valid session cannot be recovered
	 */
	HttpSession recoverSession(HttpServletRequest request, HttpSession session) throws SecurityException;
	
	/**
	 * Get a secury provider implementation that is suited to 
	 * work alongsied this security profile manager
	 * @return Valid instance of {@link com.quatator.security.provider.ISecurityProvider}
	 */
	ISecurityProvider getSecurityProvider();

	/**
	 * Determine if the given request transaction contains enough data 
	 * to assume a subject
	 * @param request the request data
	 * @return true if a subject can be assumed from the given request
	 * @throws SecurityException if an exception occurs during the process
	 */
	boolean hasSubject(HttpServletRequest request) throws SecurityException;

	/**
	 * Determine if the given request transaction contains enough data 
	 * to possibly authenticate
	 * @param request the request data
	 * @return true if credentials can be assumed from the given request
	 * @throws SecurityException if an exception occurs during the process
	 */
	boolean hasCredentials(HttpServletRequest request) throws SecurityException;
}
