package com.quatator.security.admin;

import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.provider.ISecurityProvider;

import java.util.Set;

/**
 * Interface to govern how consumers interact with the Authorization provider.
 *
 */
public interface ISecurityAdminProvider extends ISecurityProvider {

  /**
   * Any initialization needed.
   *
   * @param profile The security profile
   */
  void initForProfile(ISecurityProfile profile);

  /**
   * Add a subject.
   *
   * @param subject The subject to add.
   * @throws SecurityException a security exception
   */
  void addSubject(ISubject subject) throws SecurityException;

  /**
   * Remove a subject.
   *
   * @param subjectId The id of the subject to remove
   * @throws SecurityException a security exception
   */
  void removeSubject(Id subjectId) throws SecurityException;

  /**
   * Modify a subject.
   *
   * @param subject The new version of the subject
   * @throws SecurityException a security exception
   */
  void modifySubject(ISubject subject) throws SecurityException;

  /**
   * Get a particular subject.
   * @param subjectId subject id
   * @return subject
   * @throws SecurityException a security exception
   */
  @Override
  ISubject getSubject(Id subjectId) throws SecurityException;

  /**
   * Get all the subjects.
   * @return subjects
   * @throws SecurityException a security exception
   */
  Set<ISubject> getSubjects() throws SecurityException;

  /**
   * Add the given user group.
   *
   * @param userGroup The user group to add.
   * @throws SecurityException a security exception
   */
  void addUserGroup(IUserGroup userGroup) throws SecurityException;

  /**
   * Remove a User Group.
   *
   * @param userGroupId The user group id to remove.
   * @throws SecurityException a security exception
   */
  void removeUserGroup(Id userGroupId) throws SecurityException;

  /**
   * Modify a User Group.
   *
   * @param userGroup The new version of the user group.
   * @throws SecurityException a security exception
   */
  void modifyUserGroup(IUserGroup userGroup) throws SecurityException;

  /**
   * Get all the user groups.
   * @return user groups
   * @throws SecurityException a security exception
   */
  Set<IUserGroup> getUserGroups() throws SecurityException;

  /**
   * Get the user group.
   *
   * @param userGroupId the user group.
   * @return user group.
   * @throws SecurityException a security exception
   */
  IUserGroup getUserGroup(Id userGroupId) throws SecurityException;

  /**
   * Add Member to User Group.
   *
   * @param userGroupId The id of a user group
   * @param member The member to add
   * @throws SecurityException a security exception
   */
  void addMemberToUserGroup(Id userGroupId, IPrincipal member) throws SecurityException;

  /**
   * Remove member from user group.
   *
   * @param userGroupId The user group to remove member from
   * @param member The member to remove
   * @throws SecurityException a security exception
   */
  void removeMemberFromUserGroup(Id userGroupId, IPrincipal member) throws SecurityException;

  /**
   * Add a role.
   *
   * @param role role to add
   * @throws SecurityException a security exception
   */
  void addRole(IRole role) throws SecurityException;

  /**
   * Modify Role Group.
   *
   * @param roleGroup role group to modify
   * @throws SecurityException a security exception
   */
  void modifyRoleGroup(IRoleGroup roleGroup) throws SecurityException;

  /**
   * Remove a role.
   *
   * @param roleId Id for the role to remove
   * @throws SecurityException a security exception
   */
  void removeRole(Id roleId) throws SecurityException;

  /**
   * Get all the role groups.
   * @return role groups.
   * @throws SecurityException a security exception
   */
  Set<IRoleGroup> getRoleGroups() throws SecurityException;
  
  /**
   * Get the role .
   *
   * @param roleId Role to get
   * @return role
   * @throws SecurityException a security exception
   */
  IRole getRole(Id roleId) throws SecurityException;

  /**
   * Get all the User based Roles.
   *
   * @return Set of Roles
   * @throws SecurityException a security exception
   */
  Set<IRole> getUserBasedRoles() throws SecurityException;

  /**
   * Add a principal into the role.
   *
   * @param roleId The id of a role
   * @param principal The principal to add
   * @throws SecurityException a security exception
   */
  void addPrincipalToRole(Id roleId, IPrincipal principal) throws SecurityException;

  /**
   * Remove a principal from a role.
   *
   * @param roleId The role
   * @param principal The principal to remove
   * @throws SecurityException a security exception
   */
  void removePrincipalFromRole(Id roleId, IPrincipal principal) throws SecurityException;

  /**
   * Get all the Permissions defined.
   * @return set of permissions
   * @throws SecurityException a security exception
   */
  Set<IPermission> getPermissions() throws SecurityException;

  /**
   * Get all Permissions for Role.
   * @param roleId The role in.
   * @return Set of Permissions
   * @throws SecurityException a security exception
   */
  Set<IPermission> getPermissionsForRole(Id roleId) throws SecurityException;

  /**
   * Add a Permission to Role.
   * @param roleId Role to which we should add a Permission
   * @param permissionId Id for the Permission to be added.
   * @throws SecurityException a security exception
   */
  void addPermissionToRole(Id roleId, Id permissionId)  throws SecurityException;

  /**
   * Remove a Permission from Role.
   * @param roleId Role from which we should remove a Permission
   * @param permissionId Id for the Permission to be removed.
   * @throws SecurityException a security exception
   */
  void removePermissionFromRole(Id roleId, Id permissionId) throws SecurityException;

  /**
   * Add a Permission.
   * @param permission the permission to add.
   * @throws SecurityException a security exception
   */
  void addPermission(IPermission permission) throws SecurityException;

  /**
   * Modify a permission.
   * @param permission the permission to modify.
   * @throws SecurityException a security exception
   */
  void modifyPermission(IPermission permission) throws SecurityException;

  /**
   * Remove a Permission.
   * @param permissionId the id of permission to remove.
   * @throws SecurityException a security exception
   */
  void removePermission(Id permissionId) throws SecurityException;
}
