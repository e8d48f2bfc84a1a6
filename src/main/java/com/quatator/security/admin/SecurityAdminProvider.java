/*
 * Runs security administration for one administering profile. Each guarded public method first
 * calls verifyPermissionForAction with a permission name. It then delegates to one of the four
 * providers that initForProfile built for that same profile, and after a change writes an audit
 * record through writeAuditRecord. The profile and providers are shared state, so initForProfile
 * must have run before any method is called. The static create does this, but the public
 * no-argument constructor does not. The overloads near the end that use securityProvider skip the
 * permission check, except the by-name and three-argument lookups.
 */
package com.quatator.security.admin;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.id.Id;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.exception.PermissionsDeniedException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.IStandardIdentity;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.provider.PermissionProvider;
import com.quatator.security.provider.RoleProvider;
import com.quatator.security.provider.SecurityProvider;
import com.quatator.security.provider.SubjectProvider;
import com.quatator.security.provider.UserGroupProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Security administration service that checks the administering profile's permissions
 * before each action and writes an audit record for each change.
 */
public class SecurityAdminProvider implements ISecurityAdminProvider  {

	/**
	 * Permission name required by every user group lookup, including the ones the add and remove
	 * methods make for their audit records.
	 */
	private static final String GET_USER_GROUPS = "getUserGroups";
	/**
	 * Permission name required by every role lookup, including getRole calls made inside the
	 * role-changing methods.
	 */
	private static final String GET_ROLES = "getRoles";
	/**
	 * Used both as the subject of every permission check and as the actor in audit records;
	 * writeAuditRecord falls back to a system link when it is null.
	 */
	private ISecurityProfile adminProfile;
	/**
	 * The four providers are always rebuilt together in initForProfile, so they act for the same
	 * profile that permission checks use.
	 */
	private SubjectProvider subjectProvider;
	private RoleProvider roleProvider;
	private PermissionProvider permissionProvider;
	private UserGroupProvider userGroupProvider;
	 
	/**
	 * Security provider instance, used internally for simple methods.
	 */
	private ISecurityProvider securityProvider = SecurityProvider.create();
	
	/**
	 * Create an instance.
	 */
	public SecurityAdminProvider() {
		// Leaves adminProfile and all providers unset; initForProfile has to be called before any
		// other method.
		super();
	}
	
	/**
	 * Creates an instance for the given administering profile.
	 * @param adminProfile Administering profile.
	 * @return the admin provider
	 */
	public static ISecurityAdminProvider create(ISecurityProfile adminProfile) {
		// The returned instance is fully initialised, because the private constructor calls
		// initForProfile.
		return new SecurityAdminProvider(adminProfile);
	}
	
	/**
	 * @param adminProfile Administering profile.
	 */
	private SecurityAdminProvider(ISecurityProfile adminProfile) {
		super();
		initForProfile(adminProfile);
	}

	/**
	 * Builds an audit record in the "security_admin_tracking" category for actionCode. The primary
	 * target's audit link comes first, and the secondary one, if any, names the container. For
	 * example, addMemberToUserGroup passes "add", the member and the group.
	 */
	private void writeAuditRecord(String actionCode, IStandardIdentity primaryTarget, IStandardIdentity secondaryTarget) {
		AuditLink actor = null;
		if ( adminProfile != null ) {
			actor = adminProfile.getSubjectAuditLink();
		} else {
			actor = AuditLink.createSystemLink();
		}

		// A null secondary target selects the create overload without a second link; the primary
		// target is never null-checked and must be present.
		if ( secondaryTarget == null  ) {
			AuditRecord.create("security_admin_tracking", actor, actionCode, primaryTarget.getAuditLink(),null,true);
		} else {
			AuditRecord.create("security_admin_tracking", actor, actionCode, primaryTarget.getAuditLink(),secondaryTarget.getAuditLink(),null,true);
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    public void initForProfile(ISecurityProfile adminProfile) {
        // Reassigning here replaces all providers at once, so calling it again switches every
        // later check and operation to the new profile.
        this.adminProfile = adminProfile;
        subjectProvider = new SubjectProvider(adminProfile);
        roleProvider = new RoleProvider(adminProfile);
        permissionProvider = new PermissionProvider(adminProfile);
        userGroupProvider = new UserGroupProvider(adminProfile);
    }

    /**
     * Checks that the administering profile holds the named permission.
     * @param permissionByName name of the required permission
     * @throws PermissionsDeniedException if the profile lacks the permission
     */
    private void verifyPermissionForAction(String permissionByName) throws PermissionsDeniedException {
        // Looks the permission up statically by name; each public caller passes a name string that
        // must exist as a permission definition.
        IPermission permissionNecessaryForAction = PermissionProvider.getPermission(permissionByName);
        // An undefined permission name is treated as a setup error and raised as an unchecked
        // IllegalStateException, not as a denial. The message text comes from the exception
        // resource bundle, with the name substituted in.
        if ( permissionNecessaryForAction == null ) {
            final String messageKey = "message.Security.PermissionNotFound";
            throw new IllegalStateException(ResourceBundleStringUtils.makeSubstitutions(ResourceBundleManager.get().getExceptionText(messageKey), permissionByName));
        }
        // checkPermissions takes a set, so the single required permission is wrapped in a set
        // sized for one element.
        Set<IPermission> permissions = new HashSet<IPermission>(1);
        permissions.add(permissionNecessaryForAction);
        // If the profile lacks the permission, the exception propagates and the caller's action
        // never starts.
        adminProfile.checkPermissions(permissions);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addSubject(ISubject subject) throws SecurityException {
        // Check, act, audit: the audit record is only written when both the check and the provider
        // call return without throwing.
        verifyPermissionForAction("addSubject");
        subjectProvider.addSubject(subject);
        writeAuditRecord("add",subject,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addMemberToUserGroup(Id userGroupId, IPrincipal member) throws SecurityException {
        verifyPermissionForAction("addMemberToUserGroup");
        userGroupProvider.addMemberToUserGroup(userGroupId, member);
        
        // Fetched after the change through getUserGroup, so the caller also needs the
        // getUserGroups permission or the audit step throws after the member was already added.
        IUserGroup userGroup = getUserGroup(userGroupId);
        writeAuditRecord("add",member,userGroup);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addPermissionToRole(Id roleId, Id permissionId) throws SecurityException {
        verifyPermissionForAction("addPermissionToRole");
        permissionProvider.addPermissionToRole(roleId, permissionId);
        
        // The permission is looked up statically with no extra check, but getRole requires
        // getRoles, so that permission is needed too.
        IPermission permission = PermissionProvider.getPermission(permissionId);
        IRole role = getRole(roleId);
        writeAuditRecord("add",permission,role);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addPrincipalToRole(Id roleId, IPrincipal principal) throws SecurityException {
        verifyPermissionForAction("addPrincipalToRole");
        roleProvider.addPrincipalToRole(roleId, principal);
        // The role is read back after the change through getRole, which again requires the
        // getRoles permission.
        IRole role = getRole(roleId);
        writeAuditRecord("add",principal,role);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addRole(IRole role) throws SecurityException {
        verifyPermissionForAction("addRole");
        roleProvider.addRole(role);
        writeAuditRecord("add",role,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void addUserGroup(IUserGroup userGroup) throws SecurityException {
        verifyPermissionForAction("addUserGroup");
        userGroupProvider.addUserGroup(userGroup);
        writeAuditRecord("add",userGroup,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public Set<IPermission> getPermissions() throws SecurityException {
        verifyPermissionForAction("getPermissions");
        return PermissionProvider.getPermissions(); 
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public Set<IPermission> getPermissionsForRole(Id roleId) throws SecurityException {
        // Guarded by the same "getPermissions" name as the full permission list, so either call
        // needs only that one permission.
        verifyPermissionForAction("getPermissions");
        return permissionProvider.getPermissionsForRole(roleId);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public IRole getRole(Id roleId) throws SecurityException {
        verifyPermissionForAction(GET_ROLES);
        return roleProvider.getRole(roleId, true, null);
    }
	
	@Override
	public Set<IRoleGroup> getRoleGroups() throws SecurityException {
		verifyPermissionForAction(GET_ROLES);
		return roleProvider.getRoleGroups();
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public Set<IRole> getUserBasedRoles() throws SecurityException {
        verifyPermissionForAction(GET_ROLES);
        return roleProvider.getUserBasedRoles();
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public ISubject getSubject(Id subjectId) throws SecurityException {
        verifyPermissionForAction("getSubjects");
        return subjectProvider.getSubject(subjectId);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public ISubject getSubjectByEmailAddress(String emailAddress) throws SecurityException {
        verifyPermissionForAction("getSubjects");
        return subjectProvider.getSubjectByEmailAddress(emailAddress);
    }

    /**
     * Collects the user principals of a group, descending into nested groups.
     * @param userGroup group to walk
     * @param uniqueMembers set receiving the user principals
     */
    private void getUniqueUserPrincipalMembers(IUserGroup userGroup, Set<IPrincipal> uniqueMembers) {
        // Members that are user principals are kept. Any other member is cast to IUserGroup and
        // walked recursively, so nested groups are flattened, and the set collapses users reached
        // through several groups.
        for(IPrincipal member: userGroup.members() ) {
        	if ( member instanceof IUserPrincipal )
        	{
        		uniqueMembers.add(member);
        	}
        	else {
        		getUniqueUserPrincipalMembers((IUserGroup)member, uniqueMembers);
        	}
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public Set<ISubject> getSubjects() throws SecurityException {
        verifyPermissionForAction("getSubjects");
        
        // Only the administering profile's own groups are walked, not every group in the
        // repository.
        IUserGroups userGroups = adminProfile.getUserGroups();
        Set<IPrincipal> uniqueMembers = new HashSet<>();
        for(IUserGroup userGroup : userGroups.get() ) {
            getUniqueUserPrincipalMembers(userGroup,uniqueMembers);
        }
        // The collected members are not used; all subjects are returned.
    	return subjectProvider.getSubjects();
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public IUserGroup getUserGroup(Id userGroupId) throws SecurityException {
        verifyPermissionForAction(GET_USER_GROUPS);
        return userGroupProvider.getUserGroup(userGroupId, true);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public Set<IUserGroup> getUserGroups() throws SecurityException {
        verifyPermissionForAction(GET_USER_GROUPS);
        return userGroupProvider.getUserGroups(false);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void modifyRoleGroup(IRoleGroup role) throws SecurityException {
        verifyPermissionForAction("modifyRole");
        roleProvider.modifyRoleGroup(role);
        writeAuditRecord("update",role,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void modifySubject(ISubject subject) throws SecurityException {
        verifyPermissionForAction("modifySubject");
        subjectProvider.modifySubject(subject);
        writeAuditRecord("update",subject,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void modifyUserGroup(IUserGroup userGroup) throws SecurityException {
        verifyPermissionForAction("modifyUserGroup");
        userGroupProvider.modifyUserGroup(userGroup);
        writeAuditRecord("update",userGroup,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removeMemberFromUserGroup(Id userGroupId, IPrincipal member) throws SecurityException {
        verifyPermissionForAction("removeMemberFromUserGroup");
        // The group is read before the member is removed, so the audit record can name it; this
        // needs the getUserGroups permission as well.
        IUserGroup userGroup = getUserGroup(userGroupId);
        userGroupProvider.removeMemberFromUserGroup(userGroupId, member);
        writeAuditRecord("delete",member,userGroup);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removePermissionFromRole(Id roleId, Id permissionId) throws SecurityException {
        verifyPermissionForAction("removePermissionFromRole");
        permissionProvider.removePermissionFromRole(roleId, permissionId);
        
        // Here the role and permission are read after the link is removed, so both must still
        // exist for the audit record.
        IRole role = getRole(roleId);
        IPermission permission = PermissionProvider.getPermission(permissionId);
        writeAuditRecord("delete",permission,role);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removePrincipalFromRole(Id roleId, IPrincipal principal) throws SecurityException {
        verifyPermissionForAction("removePrincipalFromRole");
        roleProvider.removePrincipalFromRole(roleId, principal);
        IRole role = getRole(roleId);
        writeAuditRecord("delete",principal,role);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removeRole(Id roleId) throws SecurityException {
        verifyPermissionForAction("removeRole");
        // Read before removal, so the audit record still has the role object being deleted.
        IRole role = getRole(roleId);
        roleProvider.removeRole(roleId);
        writeAuditRecord("delete",role,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removeSubject(Id subjectId) throws SecurityException {
        verifyPermissionForAction("removeSubject");
        // getSubject also checks "getSubjects", so removing a subject needs both that permission
        // and "removeSubject".
        ISubject subject = getSubject(subjectId);
        subjectProvider.removeSubject(subjectId);
        writeAuditRecord("delete",subject,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removeUserGroup(Id userGroupId) throws SecurityException {
        verifyPermissionForAction("removeUserGroup");
        // Read before removal, so the audit record has the group; this also needs the
        // getUserGroups permission.
        IUserGroup userGroup = getUserGroup(userGroupId);
        userGroupProvider.removeUserGroup(userGroupId);
        writeAuditRecord("delete",userGroup,null);
    }

    /* (non-Javadoc)
     * These methods delegate to the security provider without a permission check.
     */
	@Override
    public IPermission getPermission(String permissionName) {
        return securityProvider.getPermission(permissionName);
    }

	@Override
    public IRoles getRoles(Id subjectId) throws SecurityException {
        return securityProvider.getRoles(subjectId);
    }

	@Override
    public ISubject getSubject(String loginId) throws SecurityException {
        return securityProvider.getSubject(loginId);
    }

	@Override
    public IUserGroups getUserGroups(Id subjectId) throws SecurityException {
        return securityProvider.getUserGroups(subjectId);
    }

	@Override
    public void modifySubject(ISecurityProfile currentUser, ISubject subject) throws SecurityException {
        // No permission check runs for currentUser here. The audit record still names
        // adminProfile, or the system link, as the actor, not currentUser.
        securityProvider.modifySubject(currentUser, subject);
        this.writeAuditRecord("update",subject,null);
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
    public void addPermission(IPermission permission) throws SecurityException {
        verifyPermissionForAction("addPermission");
        permissionProvider.addPermission(permission);
        writeAuditRecord("add",permission,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void modifyPermission(IPermission permission) throws SecurityException {
        verifyPermissionForAction("modifyPermission");
        permissionProvider.modifyPermission(permission);
        writeAuditRecord("update",permission,null);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void removePermission(Id permissionId) throws SecurityException {
        verifyPermissionForAction("removePermission");
        // Looked up before removal, so the audit record still refers to the permission being
        // deleted.
        IPermission permission = PermissionProvider.getPermission(permissionId);
        permissionProvider.removePermission(permissionId);
        writeAuditRecord("delete",permission,null);
    }

	@Override
	public IRole getRole(String roleName) throws SecurityException {
		// Unlike the unguarded overloads above, this lookup through securityProvider still
		// requires the getRoles permission.
		verifyPermissionForAction(GET_ROLES);
		return securityProvider.getRole(roleName);
	}

	@Override
	public IUserGroup getUserGroup(String name) throws SecurityException {
		// Guarded by the same getUserGroups permission as the Id-based lookups before it delegates
		// by name.
		verifyPermissionForAction(GET_USER_GROUPS);
		return securityProvider.getUserGroup(name);
	}

	@Override
	public IUserGroup getUserGroup(Id groupId, boolean loadMembers,
			boolean loadGroups) throws SecurityException {
		// Both load flags are passed straight through to securityProvider; only the permission
		// check is added here.
		verifyPermissionForAction(GET_USER_GROUPS);
		return securityProvider.getUserGroup(groupId, loadMembers, loadGroups);
	}
   
}
