package com.quatator.security.profile;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.RoleCheckFailedException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.resource.ISecureResources;

import java.io.Serializable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *<p>
 * An ISecurityProfile defines the basic functions that users of
 * this system expect for interacting with secure data. 
 * It is the container for the principal, associated
 * subject, and access points to retrieve and manipulate data with
 * some form of security.  It can hold a set of roles associated to
 * the user as well as provide security checks on roles and permissions.
 *</p>
 *
 * @see com.quatator.security.model.IRoleGroup
 * @see com.quatator.security.model.IPermission
 */ 
public interface ISecurityProfile extends Serializable {

	/**
	 * String representation of the identifier for an implementation of this interface.
	 */
	String SECURITY_PROFILE_ID = "SECURITY_PROFILE_ID";

	/**
	 * Must be called on each request that utilizes the resulting ISecurityProfile
	 * @param request Raw data from the http transaction
	 * @param response Raw data to be returned on the http transaction
	 * @throws com.quatator.security.exception.SecurityException if an error occur instantiating the profile
	 */
	void initialize(HttpServletRequest request, HttpServletResponse response) throws com.quatator.security.exception.SecurityException;
	
	/**
	 * Release any resources currently used by this 
	 * security profile 
	 */
	void release();

	/**
	 * Get the subject for the current profile
	 * 
	 * @return subject
	 */
	ISubject getSubject();

	/**
	 * Get the user groups for the current profile
	 * @return userGroups
	 */
	IUserGroups getUserGroups();

	/**
	 * Get the roles for the current profile
	 * @return roles
	 */
	IRoles getRoles();

	/**
	 * Get the secure resources held by the current profile
	 * @return secureResources
	 * @throws com.quatator.security.exception.SecurityException if the secure resources cannot be built
	 */
	ISecureResources getSecureResources() throws com.quatator.security.exception.SecurityException;

	/**
	 * Determine if the current profile has a particular role.
	 * 
	 * @param role The role to check for
	 * @throws RoleCheckFailedException If the role is not valid for the current subject.
	 */
	void checkIsInRole( IRole role ) throws RoleCheckFailedException;
	
	/**
	 * Verify that the current subject is in at least one of the roles given.
	 * @param roles List of roles to check.
	 * 
	 * @throws RoleCheckFailedException if the role is not valid for the current subject.
	 */
	void checkIsInOneOfRoles( Set<IRole> roles ) throws RoleCheckFailedException;
	
	/**
	 * Check that the principal is authorized to access the data with the given id
	 * @param dataId identifier of the data to check for access authorization
	 * @throws DataAccessDeniedException if the accessor is not authorized
	 */
	void checkDataAccess( Id dataId ) throws DataAccessDeniedException;
	
	/**
	 * Test given the current profile if the user is granted 
	 * the required permissions
	 * @param permissions List of permissions to verify for the current profile
	 * @throws PermissionsDeniedException if the given permission is not granted for the current subject
	 */
	void checkPermissions( Set<IPermission> permissions ) throws PermissionsDeniedException;
	
	/**
	 * Set the roles associated with the current profile. 
	 * @param roles Roles to be associated with the profile
	 */
	void setRoles( IRoles roles );
	
	/**
	 * Set the subject for the current profile
	 * @param subject Subject to associate with this user profile.
	 */
	void setSubject( ISubject subject );
	
	/**
	 * Set the user groups for the current profile
	 * @param userGroups List of UserGroups to associate with this profile
	 */
	void setUserGroups( IUserGroups userGroups );

	/**
	 * Provide an audit link for the subject on this security profile
	 * @return AuditLink representation
	 */
	AuditLink getSubjectAuditLink();
	
	/**
	 * Get the http transaction request data associated with this profile.
	 * @return The current request if there is one.
	 */
	HttpServletRequest getRequest();
	
	/**
	 * Get the http transaction response data associated with this profile.
	 * @return The current response if there is one.
	 */
	HttpServletResponse getResponse();

}
