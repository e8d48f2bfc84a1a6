package com.quatator.security.provider;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;

/**
 * Allows acquiring security information via an authentication provider
 * (such as an LDAP).
 *
 */
public interface ISecurityProvider {

    /**
     * Used to retrieve a subject by name.
     *
     * @param nameOfSubject the name of the subject.
     *
     * @return the subject.
     *
     * @throws SecurityException
     */
    public ISubject getSubject(final String nameOfSubject) throws SecurityException;

    /**
     * Used to retrieve a subject by userId.
     *
     * @param subjectId the id of the subject.
     *
     * @return the subject.
     *
     * @throws SecurityException
     */
    public ISubject getSubject(Id subjectId) throws SecurityException;

    /**
     * Used to retrieve a subject by email address
     * @param emailAddress the email address of the subject.
     *
     * @return the subject
     *
     * @throws SecurityException
     */
    public ISubject getSubjectByEmailAddress(final String emailAddress) throws SecurityException;

    /**
     * Returns the {@link IUserGroups user groups} the provided subject belongs to.
     *
     * @param subjectId the subject
     * @return the {@link IUserGroups user groups} the provided subject belongs to
     *
     * @throws SecurityException
     */
    public IUserGroups getUserGroups(final Id subjectId) throws SecurityException;

    /**
     * Returns the {@link IRole roles} the provided subject belongs to.
     * A subject can have many roles. This includes the direct and indirect roles through the user groups.
     *
     * @param subjectId the subject
     * @return the {@link IRole roles} the provided subject belongs to
     *
     * @throws SecurityException
     */
    public IRoles getRoles(final Id subjectId) throws SecurityException;

    /**
     * Modifies the subject to reflect the profile's current information
     * (such as the activity last accessed time)
     *
     * @param securityProfile the security profile for the current request
     * @param subject the subject whose security information needs to be updated.
     *
     * @throws SecurityException
     */
    public void modifySubject(final ISecurityProfile securityProfile, final ISubject subject) throws SecurityException;

    /**
     * Returns the IPermission with the same name as the provide permission parameter
     *
     * @param permissionName permission name
     * @return IPermission equivalent to the permissionName or null if one cannot be found
     */
    public IPermission getPermission(String permissionName);

    /**
     * Given a role's name, locates and returns the appropriate <code>IRole</code> instance
     *
     * @param roleName the role's name
     * @return the corresponding <code>IRole</code> instance for the provided role's name
     *
     * @throws SecurityException
     */
    public IRole getRole(final String roleName) throws SecurityException;

    /**
     * Given a user group's name, locates and returns the appropriate <code>IUserGroup</code> instance
     *
     * @param userGroupName the user group's name
     * @return the corresponding <code>IUserGroup</code> instance for the provided user group's name
     *
     * @throws SecurityException
     */
    public IUserGroup getUserGroup(final String userGroupName) throws SecurityException;

    /**
     * Given a user group's Id, locates and returns the appropriate <code>IUserGroup</code> instance
     *
     * @param userGroupId the user group's Id
     * @return the corresponding <code>IUserGroup</code> instance for the provided user group's Id
     *
     * @throws SecurityException
     */
    public IUserGroup getUserGroup(final Id userGroupId, boolean loadMembers, boolean loadGroups) throws SecurityException;

}
