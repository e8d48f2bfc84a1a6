package com.quatator.security.admin;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.security.credentials.CredentialsAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserInfo;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.RoleProvider;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.util.logging.Logger;

/**
 * A builtin administrator security profile for the login luchadore, which is made a member
 * of the role named "admin".
 * If that role is missing or can't be read, the profile is created without roles and a
 * severe message is logged.
 */
public final class BuiltinAdminSecurityProfile implements IResourceDestroyer {
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(BuiltinAdminSecurityProfile.class.getPackage().getName());
    
    private ISubject me;
    private ISecurityProfile myProfile;
    /**
     * Static fields initialize in textual order, so LOGGER must stay above this line because the
     * constructor may log while the class loads.
     */
    private static final BuiltinAdminSecurityProfile SINGLETON = new BuiltinAdminSecurityProfile();
    

	/**
	 * Constructor
	 */
	private BuiltinAdminSecurityProfile() {
		myProfile = SecurityProfileManager.get().create();
		// Registering lets the shutdown officer call release(), which clears the subject and
		// profile.
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
		SecurityModelFactory factory = SecurityModelFactory.get();
		IUserPrincipal user = factory.createUserPrincipal(new Id(-1),"luchadore");
		me = factory.createSubject(user);
		
		IUserInfo userInfo = factory.createUserInfo();
		userInfo.setName("Administrator", "Builtin", "-");
		me.setUserInfo(userInfo);
		myProfile.setSubject(me);
		
		try {
			// If this throws, the role steps below are skipped and setRoles is never called on the
			// profile.
			CredentialsAgent.get().setCredentialValue(me, "epassword", "<builtin-admin-password>");
            @SuppressWarnings("resource")
            RoleProvider roleProvider = new RoleProvider((ISecurityProfile) null);
			IRole role = roleProvider.getRole("admin", false, null);
			IRoles roles = factory.createRoles();
			// Roles are set before the null check, so the profile carries an empty role set when
			// the admin role is missing.
			myProfile.setRoles(roles);
			if ( role == null ) {
				LOGGER.severe("Builtin admin security profile creation failure: Can't find required role with name of 'admin' in security repository.");
			} else {
				// The cast requires the admin role's principal to be a role group. A
				// ClassCastException is not caught here.
				IRoleGroup roleGroup = (IRoleGroup)role.getPrincipal();
				roleGroup.addMember(user);
				roles.add(role);
			}
		} catch (SecurityException e) {
			ExceptionLogger.log(e,getClass(),"<init>");
			LOGGER.severe("Issue with Builtin admin security profile creation failure. Luchadore contains no roles.");
		}
		
	}
	
	/**
	 * Gets the single instance of this singleton.
	 * @return The single instance of this singleton.
	 */
	public static BuiltinAdminSecurityProfile get() {
		return SINGLETON;
	}

	/**
	 * Checks whether the subject has the builtin admin's login id and password.
	 * @param subject The subject to compare.
	 * @return true if login id and encrypted password match.
	 */
	public boolean matches(ISubject subject) {
		IUserPrincipal comparePrincipal = subject.getPrincipal();
		// Login ids are compared with String.equals, so the match is case-sensitive. A null
		// subject throws NullPointerException.
		if ( ! comparePrincipal.getLoginId().equals(me.getLoginId()) ) {
			return false;
		}
		
		String comparePassword = CredentialsAgent.get().getEncryptedCredentialValue(subject, "epassword");
		String myPassword = CredentialsAgent.get().getEncryptedCredentialValue(me, "epassword");
		// Only encrypted values are compared. A null value for the subject throws rather than
		// returning false.
		return comparePassword.equals(myPassword);
	}
	
	/**
	 * Gets the builtin admin security profile.
	 * @return the security profile
	 */
	public ISecurityProfile getProfile() {
		return myProfile;
	}
	
	/**
	 * Gets the builtin admin subject.
	 * @return the subject
	 */
	public ISubject getSubject() {
		return me;
	}
	
	/**
	 * Gets the builtin admin user principal.
	 * @return the user principal
	 */
	public IUserPrincipal getUserPrincipal() {
		return me.getPrincipal();
	}

	/**
	 * @see com.quatator.shutdown.IResourceDestroyer#release()
	 */
	@Override
	public void release() throws APException {
		// After release, getProfile and getSubject return null, and matches and getUserPrincipal
		// throw NullPointerException.
		me = null;
		myProfile = null;
	}
	
	
}
