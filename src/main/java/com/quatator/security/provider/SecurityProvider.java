/*
 * Builds one subject provider, one role provider and one user group provider, each with a null
 * profile, and forwards every lookup to them. Role and user group lookups pass false so members
 * are not preloaded. modifySubject first sets the subject provider's user and only then calls
 * modifySubject, so that order must stay.
 */
package com.quatator.security.provider;

import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;

import java.util.Set;

/**
 * A factory for interface {@link ISecurityProvider}
 *
 */
final public class SecurityProvider implements ISecurityProvider {
	private final SubjectProvider subjectProvider;
	private final RoleProvider roleProvider;
	private final UserGroupProvider userGroupProvider;
	
	/**
	 * Construct an instance of {@link ISecurityProvider}
	 * 
	 * @return an instance of {@link ISecurityProvider}
	 */
	public static ISecurityProvider create() {
		return new SecurityProvider();
	}
	
	/**
	 * Each provider gets a null profile; only modifySubject sets an acting user, and only on the
	 * subject provider.
	 */
	private SecurityProvider() {
		subjectProvider = new SubjectProvider(null);
		roleProvider = new RoleProvider(null);
		userGroupProvider = new UserGroupProvider(null);
	}
	
	@Override
	public IRoles getRoles(Id subjectId)
			throws com.quatator.security.exception.SecurityException {
		// Passing false keeps role group members unloaded, unlike the one-argument
		// RoleProvider.getRoles, which passes true.
		return roleProvider.getRoles(subjectId, false);
	}

	@Override
	public ISubject getSubject(Id subjectId)
			throws com.quatator.security.exception.SecurityException {
		return subjectProvider.getSubject(subjectId);
	}

	@Override
	public ISubject getSubject(String loginId)
			throws com.quatator.security.exception.SecurityException {
		return subjectProvider.getSubject(loginId);
	}

	@Override
	public ISubject getSubjectByEmailAddress(String emailAddress)
			throws com.quatator.security.exception.SecurityException {
		return subjectProvider.getSubjectByEmailAddress(emailAddress);
	}
	
	@Override
	public IUserGroups getUserGroups(Id subjectId)
			throws com.quatator.security.exception.SecurityException {
		return userGroupProvider.getUserGroups(subjectId, false);
	}
	
	@Override
	public void modifySubject(ISecurityProfile user, ISubject subject)
			throws com.quatator.security.exception.SecurityException {
		// The acting user's principal is recorded as the user making the change; with no acting
		// user, the subject's own principal is.
		if (user == null) {
			subjectProvider.setUser(subject.getPrincipal());
		} else {
			subjectProvider.setUser(user.getSubject().getPrincipal());
		}
		subjectProvider.modifySubject(subject);
	}

	@Override
	public IPermission getPermission(String permissionName) {
		return PermissionProvider.getPermission(permissionName);
	}

	@Override
	public IRole getRole(String roleName) throws com.quatator.security.exception.SecurityException {
		// With a null principal id no subject is looked up or assigned. The name is matched only
		// against role groups, so null comes back when no role group has it.
		return roleProvider.getRole(roleName,false,null);
	}
	
	@Override
	public IUserGroup getUserGroup(String name) throws com.quatator.security.exception.SecurityException {
		// Loads every user group without members and scans them in turn. The first group whose
		// name equals the argument wins; with no match the result is null.
		Set<IUserGroup> userGroups = userGroupProvider.getUserGroups(false);
		for (IUserGroup userGroup : userGroups) {
			if (userGroup.getName().equals(name)) {
				return userGroup;
			}				
		}
		return null;
	}
	
	@Override
	public IUserGroup getUserGroup(Id groupId, boolean loadMembers, boolean loadGroups) throws com.quatator.security.exception.SecurityException {
		return userGroupProvider.getUserGroup(groupId, loadMembers, loadGroups);
	}
	
}
