/*
 * Holds one user's subject, roles and user groups, and answers role and permission checks against
 * the roles, throwing an exception with a localized message when a check fails. Secure resources
 * are built lazily on first request by handing this profile to each configured factory. The
 * factory list is read from the application properties and kept in a static array shared by all
 * profiles under a read-write lock. initialize registers the profile as the current one on the
 * profile manager, and the request and response are read from the current logging context rather
 * than stored.
 */
package com.quatator.security.profile.impl;

import com.quatator.audit.AuditLink;
import com.quatator.factory.GenericFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.RoleCheckFailedException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.security.resource.ISecureResources;
import com.quatator.shared.APException;
import com.quatator.threading.StackElementParser;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Base class providing default implementation for {@link com.quatator.security.profile.ISecurityProfile} 
 * <p>
 * Care should be taken to keep the data held by a profile small.
 * </p>
 */
public abstract class SecurityProfile implements ISecurityProfile, HttpSessionBindingListener {

	private static final long serialVersionUID = -3966918659917971801L;
	
	protected static final Logger LOGGER = LoggingManager.getLogger(SecurityProfile.class.getPackage().getName());
	
	/**
	 * The check methods and getSubjectAuditLink dereference subject and roles without null tests,
	 * so both must be set before those calls; userGroups may stay null, which getSubjectAuditLink
	 * tolerates.
	 */
	protected ISubject subject;
	protected IUserGroups userGroups;
	protected IRoles roles;

	/**
	 * Built lazily; not serialized.
	 */
	protected transient ISecureResources secureResources;
	
	/**
	 * Application property whose value lists the factory class names.
	 */
	private static final String SECURE_RESOURCE_FACTORIES = "secure_resource_factories";

	/**
	 * Shared by every profile; null until the first call to getSecureResourceFactories loads it.
	 */
	private static ISecureResourceFactory[] cachedSecureResourceFactories;
	
	/**
	 * Guards cachedSecureResourceFactories: readers check it under the read lock, and loading
	 * happens under the write lock.
	 */
	private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();

	
	/**
	 * Load the secure resource factories; if available.
	 * @return array of secure resource factories if available
	 */
	private static ISecureResourceFactory[] loadSecureResourceFactories() {
		// The raw value only decides whether anything is configured; the class names themselves
		// are read as tokens below.
		final String rawValue = AppProperties.getAppProperties().getStringProperty(SECURE_RESOURCE_FACTORIES, null);
		List<ISecureResourceFactory> factoryInstances = new ArrayList<ISecureResourceFactory>();

		if (!StringUtilities.isEmptyOnTrim(rawValue)) {
			try {

				List<String> javaClassNames = AppProperties.getAppProperties().getPropertyAsTokens(SECURE_RESOURCE_FACTORIES);

				for (String factoryType : javaClassNames) {
					// Each name is instantiated through GenericFactory and cast; an APException
					// for any one aborts the whole load as an IllegalStateException.
					factoryInstances.add((ISecureResourceFactory)GenericFactory.create(factoryType));
					LOGGER.info("Secure resource factory: '" + factoryType + "' created");
				}
			}
			catch(APException apException) {
				throw new IllegalStateException(apException);
			}
		}
		else {
			// With nothing configured no factories are created, so getSecureResources adds nothing
			// to the set it creates.
			LOGGER.warning("No secure resource factories were registered in application properties");
		}
		
		return ArrayHelper.copyToArray(factoryInstances, ISecureResourceFactory.class);
	}
	
	/**
	 * Request and response are not used here; registering makes this the profile that
	 * SecurityProfileManager.acquire() returns for the current context.
	 */
	@Override
	public void initialize(HttpServletRequest request,
			HttpServletResponse response) throws com.quatator.security.exception.SecurityException {

		//register this profile as the current one on the SecurityProfileManager
		SecurityProfileManager.get().setSecurityProfile( this );
	}
	
	@Override
	public ISubject getSubject() {
		return subject;
	}

	@Override
	public IUserGroups getUserGroups() {
		return userGroups;
	}

	@Override
	public IRoles getRoles() {
		return roles;
	}
	
	@Override
	public ISecureResources getSecureResources() throws com.quatator.security.exception.SecurityException {
		
		// secureResources is transient, so after deserialization it is null and is rebuilt on the
		// next call.
		if( secureResources == null ) {
			// Kept only once every factory has contributed, so a failed build is tried again.
			ISecureResources builtResources = SecurityModelFactory.get().createSecureResources();
			ISecureResourceFactory[] secureResourceFactories = getSecureResourceFactories();
			for( ISecureResourceFactory secureResourceFactory : secureResourceFactories ) {
				// Each factory receives this profile and contributes one resource.
				ISecureResource secureResource = secureResourceFactory.create( this );
				//verify that registration is unique
				if( ! builtResources.add( secureResource ) ) {
					throw new com.quatator.security.exception.SecurityException( "A secure resource with the id of '" + secureResource.getId() + "' has already been registered. Please check logic." );
				}
			}
			secureResources = builtResources;
		}
		return secureResources;
	}

	@Override
	public void setRoles(IRoles roles) {
		this.roles = roles;
	}

	@Override
	public void setSubject(ISubject subject) {
		this.subject = subject;
	}

	@Override
	public void setUserGroups(IUserGroups userGroups) {
		this.userGroups = userGroups;
	}

	@Override
	public void checkIsInOneOfRoles(Set<IRole> roles) throws RoleCheckFailedException {
		IPrincipal user = subject.getPrincipal();
		
		for( IRole role : roles ) {
			// Returns on the first role the principal holds; an empty role set falls through to
			// the exception.
			if( this.roles.isUserInRole( user, role.getId() ) ) {
				return;
			}
		}
		
		throw new RoleCheckFailedException(
				ResourceBundleManager.get().getExceptionText( "message.Security.Authorization.RoleMissing.3"), roles);
	}

	@Override
	public void checkIsInRole(IRole role) throws RoleCheckFailedException {
		
		IPrincipal user = subject.getPrincipal();
		
		if( ! this.roles.isUserInRole( user, role.getId() ) ) {
			
			String errMsg;
			// The message depends on the role's principal: a role group supplies its name and
			// description, and anything else falls back to the role id.
			IPrincipal principal = role.getPrincipal();
			
			if( principal instanceof IRoleGroup ) {
				IRoleGroup relatedGroup = (IRoleGroup)principal;
				final String template = ResourceBundleManager.get().getExceptionText( "message.Security.Authorization.RoleMissing.1"); 
				errMsg = ResourceBundleStringUtils.makeSubstitutions(template, relatedGroup.getName(), relatedGroup.getDescription());
			}
			else {
				final String template = ResourceBundleManager.get().getExceptionText( "message.Security.Authorization.RoleMissing.2"); 
				errMsg = ResourceBundleStringUtils.makeSubstitutions(template, role.getId().toString() );
			}
			
			throw new RoleCheckFailedException(
					errMsg, role);
		}
		
		// Logged only after a successful check; a failure has already left through the exception
		// above.
		if(LOGGER.isLoggable( Level.FINER )) {
			LOGGER.finer( String.format( "Verified that subject: %s is in role: %s", user, role ));
		}
	}
	
	@Override
	public void checkPermissions(Set<IPermission> permissions) throws PermissionsDeniedException {
		// Every permission is checked, so the exception lists all denied ones rather than just the
		// first.
		Set<IPermission> deniedPermissions = new HashSet<IPermission>();
		IUserPrincipal principal = subject.getPrincipal();
		for( IPermission permission : permissions ) {
			if( ! roles.checkPermission( principal, permission ) ) {
				deniedPermissions.add( permission );
			}
		}
		//if all permissions allowed then return normally
		if( deniedPermissions.isEmpty() ) {
			if(LOGGER.isLoggable( Level.FINER )) {
				LOGGER.finer( String.format( "Verified that subject: %s is authorized with these permissions: %s", principal, permissions ));
			}
			return;
		}
		else {
			// Builds the message text followed by the denied descriptions joined by ", "; for
			// example, denied A and B give the text plus "A, B", in HashSet iteration order.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append( ResourceBundleManager.get().getExceptionText( "message.Security.Authorization.PermissionsMissing") );
			int count = 0;
			for( IPermission deniedPermission : deniedPermissions ) {
				if( count > 0 ) {
					errMsg.append( ", ");
				}
				errMsg.append(deniedPermission.getDescription() );
				++count;
			}
			
			throw new PermissionsDeniedException( 
					errMsg.toString(), deniedPermissions );
		}
	}
	
	/**
	 * Get the current secure resource factories.
	 * @return array of secures resource factories 
	 */
	protected static ISecureResourceFactory[] getSecureResourceFactories() {
		// Fast path: once loaded, the cached array is returned under the read lock only.
		try {
			READ_WRITE_LOCK.readLock().lock();
			if( cachedSecureResourceFactories != null ) {
				return cachedSecureResourceFactories;
			}
		}
		finally {
			READ_WRITE_LOCK.readLock().unlock();
		}

		try {
			READ_WRITE_LOCK.writeLock().lock();

			// Reached only when the read-locked check found no cache; the result is stored for all
			// later calls.
			cachedSecureResourceFactories = loadSecureResourceFactories();
			
			return cachedSecureResourceFactories;
		}
		finally {
			READ_WRITE_LOCK.writeLock().unlock();
		}
		
	}

	/**
	 * Provide an audit link for the subject on this security profile
	 * @return AuditLink representation
	 */
	@Override
	public AuditLink getSubjectAuditLink() {
		// Starts from the subject's own link and adds the primary user group's id and name when
		// user groups are set and one applies to the principal.
		AuditLink auditLink = subject.getAuditLink();
		if( userGroups != null ) {
			IUserGroup primaryUserGroup = userGroups.getPrimaryUserGroup(subject.getPrincipal());
			if( primaryUserGroup != null ) {
				auditLink.setUserGroupId( primaryUserGroup.getId() );
				auditLink.setUserGroupName( primaryUserGroup.getName() );
			}
		}
		
		return auditLink;
	}
	
	/**
	 * Nothing to release by default.
	 */
	@Override
	public void release() {
		
	}
	
	@Override
	public final HttpServletRequest getRequest() {
		// Taken from the current logging context; null when no context is set.
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if( loggingContext != null ) {
			return loggingContext.getRequest();
		}

		return null;
	}

	@Override
	public final HttpServletResponse getResponse() {
		// Same lookup as getRequest, returning the context's response or null.
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if( loggingContext != null ) {
			return loggingContext.getResponse();
		}

		return null;
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		//no-op by default
		
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Called when the profile is removed from a session; at FINEST the current stack trace is
		// logged, showing the call path that unbound it.
		if (LOGGER.isLoggable( Level.FINEST )) {
			StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
			String stackTraceString = StackElementParser.parseCurrentStackTrace(stackTrace, 0);
			LOGGER.finest(stackTraceString);
		}
	}
}
