package com.quatator.security.profile.impl;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Abstract implementation of {@link com.quatator.security.profile.ISecurityProfileManager}
 */
public abstract class SecurityProfileManager implements ISecurityProfileManager {
	
	private static final String USERID = "USERID";

	private static final Logger LOGGER = LoggingManager.getLogger(SecurityProfileManager.class.getPackage().getName());

	/**
	 * Created during class loading from an application property; null when the property is empty,
	 * so get() can return null.
	 */
	protected static final ISecurityProfileManager SINGLETON = createSingleton();
	
    /**
     * Holds the current security profile in the application context.
     */
	private static final class SecurityProfileStore extends ApplicationContextStore<ISecurityProfile> {

		private SecurityProfileStore() {
			super(ISecurityProfile.class.getName());
		}
	}

	private static final SecurityProfileStore CONTEXT_STORE = new SecurityProfileStore();
		
	/**
	 * Create security objects based on application properties
	 * @param propertyClassName non-null name of app property
	 * @return security object configured in the app properties or null if the property is empty
	 */
	@SuppressWarnings("unchecked")
	private static <T> T createSecurityObject(String propertyClassName) {
		
		String classNameToCreate = AppProperties.getAppProperties().getStringProperty(propertyClassName, null);
		
		// An empty or missing property is logged and yields null instead of throwing.
		if (StringUtilities.isEmptyOnTrim(classNameToCreate)) {
			LOGGER.severe("The required application property : ' " + propertyClassName + "' returned an empty or null value.");
			return null;
		}
		 
		try {
			return (T)GenericFactory.create( classNameToCreate );
		} catch (APException apEx) {
			// A configured class that cannot be created ends in an unchecked exception.
			throw new TypeNotPresentException(classNameToCreate, apEx);
		}
	}
	
    /**
     * Create the singleton instance
     * @return class instance of the security profile object
     */
    private static ISecurityProfileManager createSingleton() {
        return createSecurityObject("security.profile_manager_classname");
    }
    
	/**
	 * Load the singleton instance for this component
	 * @return the security profile manager singleton
	 */
	public static ISecurityProfileManager get() {
		return SINGLETON;
	}

	/**
	 * Constructor that verifies the implementation is stateless.
	 */
	public SecurityProfileManager()	{
		// Runs on every subclass construction, so a subclass with any instance field or static
		// non-final field cannot be created.
		verifyIsStateless();
	}

	/**
	 * Verify that this singleton is stateless.
	 */
	private void verifyIsStateless() {
		// first check all fields and throw an exception if one is non static or non final.
		Class<?> thisClass = getClass();
		Field[] fields = thisClass.getDeclaredFields();
		int modifiers;
		
		for (int i=0; i < fields.length; i++) {
			modifiers = fields[i].getModifiers();

			// Synthetic fields added by the compiler, for example for inner classes, would
			// otherwise fail the check.
			if(fields[i].isSynthetic()) { // synthetic fields are not checked
				continue;
			}
			if(!Modifier.isStatic( modifiers )) {
				String classIsStatefulMessage = "The class: '" + thisClass.getName() + "' contains a stateful declaration: '" + fields[i].toString() + "'.";
				throw new IllegalStateException( classIsStatefulMessage ); 
			}
			else if (!Modifier.isFinal( modifiers )) {
				String classIsNonFinalMessage = "The class: '" + thisClass.getName() + "' contains a static non final declaration: '" + fields[i].toString() + "'.";
				throw new IllegalStateException( classIsNonFinalMessage ); 
			}
		}
	}

	@Override
	public ISecurityProfile create() {
		return createSecurityObject("security.profile_classname");
	}
	
	@Override
	public ISecurityProfile acquire() {
		return CONTEXT_STORE.getItem();
	}
	
	@Override
	public void setSecurityProfile( ISecurityProfile securityProfile ) {
		// Passing null clears the current profile instead of storing null.
		if( securityProfile != null ) {
			CONTEXT_STORE.setItem( securityProfile );
		}
		else {
			CONTEXT_STORE.clear();
		}
	}
	
	@Override
	public ISecurityProfile acquire( HttpServletRequest request, HttpServletResponse response ) throws SecurityException {
		// Passing false never creates a session here, so session may stay null.
		HttpSession session = request.getSession(false);
			
		// try and acquire existing profile
		ISecurityProfile securityProfile = acquire( session );
		
		// determine if we need to recover an invalid session (e.g. session timeout)
		if( securityProfile == null ) {
			// The login path runs only when no profile is stored in the session; recovery may
			// replace the session used for persisting.
			HttpSession recoveredSession = recoverSession( request, session );
			
			if( recoveredSession != null ) {
				session = recoveredSession;
			}
			
			ISubject subject = readSubject( request );
			// Login result replaces the read subject, and the profile is built from the
			// authenticated one.
			subject = login( subject, request, response );
			//secure configuration elements of the subject (e.g. roles)
			securityProfile = buildProfile( subject );
			
			//save it into session so that application request processing can find it.
			persist(securityProfile, session, request);
		}

		// Runs for both found and newly built profiles, so the current profile is registered on
		// every request.
		securityProfile.initialize(request, response);
		
		return securityProfile;
	}
	
	@Override
	public ISecurityProfile acquire( HttpSession session ) {
		if( session == null ) {
			return null;
		}
		//check session first
		return (ISecurityProfile)session.getAttribute(ISecurityProfile.SECURITY_PROFILE_ID);
	}

	@Override
	public void persist(ISecurityProfile securityProfile, HttpSession session) {
		if (session != null) {
			session.setAttribute(ISecurityProfile.SECURITY_PROFILE_ID,
					securityProfile);
			
			// Needs a subject with a principal; the login id is stored beside the profile under a
			// separate key.
			session.setAttribute(USERID, securityProfile.getSubject().getPrincipal().getLoginId() );
		}
	}

	@Override
	public void persist(ISecurityProfile securityProfile, HttpSession session,
			HttpServletRequest request) {
		// Without a session the profile lives only as long as this request.
		if (session == null) {
			request.setAttribute(ISecurityProfile.SECURITY_PROFILE_ID,
					securityProfile);
			request.setAttribute(USERID, securityProfile.getSubject().getPrincipal().getLoginId() );
		}
		else {
			persist(securityProfile, session);
		}
	}

	/** 
	 * Build the user profile for the specified subject
	 * @param subject The subject from which the profile is built. 
	 */
	@Override
	public ISecurityProfile buildProfile(ISubject subject) throws SecurityException {
		// fetch roles and user groups for the provided subject
		ISecurityProfile securityProfile = create();
		securityProfile.setSubject( subject );
		
		ISecurityProvider securityProvider = getSecurityProvider();
		// Roles and groups are both looked up by subject id from the same provider.
		securityProfile.setRoles( securityProvider.getRoles( subject.getId() ) );
		securityProfile.setUserGroups( securityProvider.getUserGroups( subject.getId() ) );
		
		return securityProfile;
	}

	/**
	 * Create an unauthenticated subject 
	 * @param id Login id of the subject.
	 * @param unencryptedPassword Unencrypted password
	 * @return unverified subject (need login phase)
	 * @throws SecurityException on exception
	 */
	protected static ISubject createUnauthenticatedSubject(String id,
			String unencryptedPassword) throws SecurityException {
		SecurityModelFactory factory = SecurityModelFactory.get();
		return factory.createSubject( id, unencryptedPassword );
	}
}
