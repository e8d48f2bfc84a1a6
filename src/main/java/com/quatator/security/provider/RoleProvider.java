package com.quatator.security.provider;

import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * RoleProvider
 * <p>
 * This provider takes care of role management.  Role objects are not
 * stored in the database directly.  They are composites that have 
 * permissions and group members assigned.  It is possible to define 
 * a role that does not name a principal but contains group members 
 * and permissions.  Not only that, it is possible to define group
 * members such that you have user principals assigned to a role.  
 * 
 */
public class RoleProvider extends BaseSecurityDBProvider {

	/**
	 * The role table links a role id to one principal per row, so a role with several members
	 * occupies several rows sharing the same role_id.
	 */
	private static final String ROLE_TABLE_NAME = "role";
	private static final String KEY_COLUMN_NAME = "role_id";
	private static final String [] ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST =
		new String [] {
		"principal_id",
		"principal_type",
	};
	

	private static final String INSERT_ROLE_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildInsertStatement(
											ROLE_TABLE_NAME, 
											KEY_COLUMN_NAME, 
											ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST));
	private static final String DELETE_ROLE_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildDeleteStatement(
											ROLE_TABLE_NAME, 
											new String [] {KEY_COLUMN_NAME}));
	
	private static final String DELETE_PRINCIPAL_ON_ROLES_STATEMENT =
		databaseAgent.normalizeSQLStatement(
					"delete from ${db_table_prefix}role where role_id=? and principal_id=? and principal_type=?");
	
	private static final String SELECT_ROLE_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildSelectStatement(
											ROLE_TABLE_NAME, 
											KEY_COLUMN_NAME, 
											ROLE_TABLE_NON_KEY_COLUMN_NAME_LIST));
	private static final String SELECT_ROLE_BY_PRINCIPAL_STATEMENT =
		databaseAgent.normalizeSQLStatement(
					"select role_id from ${db_table_prefix}role where principal_id=?");
	/**
	 * A row whose role_id equals its principal_id and whose type is 'user' marks a role defined by
	 * a single user rather than by a role group.
	 */
	private static final String SELECT_ALL_USER_BASED_ROLES_STATEMENT = 
		databaseAgent.normalizeSQLStatement(
					"select role_id, principal_id, principal_type from ${db_table_prefix}role where principal_type='user' and role_id = principal_id");
	
	private static final String ROLE_GROUP_TABLE_NAME = "rolegroup";
	private static final String [] ROLE_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST =
		new String [] {
		"role_name",
		"role_description",
		"last_update_by",
		"last_update"
	};
	
	private static final String INSERT_ROLE_GROUP_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildInsertStatement(
											ROLE_GROUP_TABLE_NAME, 
											KEY_COLUMN_NAME, 
											ROLE_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST));
	private static final String MODIFY_ROLE_GROUP_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildUpdateStatement(
											ROLE_GROUP_TABLE_NAME, 
											KEY_COLUMN_NAME, 
											ROLE_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST));
	private static final String DELETE_ROLE_GROUP_STATEMENT = 
		databaseAgent.normalizeSQLStatement(buildDeleteStatement(
											ROLE_GROUP_TABLE_NAME, 
											new String [] {KEY_COLUMN_NAME}));
	/**
	 * Clears every row in which the given id appears as a member role group, so a removed role
	 * group no longer shows up inside other roles. Rows of a user with the same id are kept.
	 */
	private static final String DELETE_MEMBERSHIP_FROM_ROLE_GROUPS_STATEMENT =
		databaseAgent.normalizeSQLStatement("delete from ${db_table_prefix}role where principal_id=? and principal_type='group'");
	private static final String SELECT_ROLE_GROUP_STATEMENT =
		databaseAgent.normalizeSQLStatement(buildSelectStatement(
				                            ROLE_GROUP_TABLE_NAME, 
											KEY_COLUMN_NAME, 
											ROLE_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST));
	private static final String SELECT_ROLE_GROUP_BY_NAME_STATEMENT =
		databaseAgent.normalizeSQLStatement("select role_id from ${db_table_prefix}rolegroup where role_name=?");
	/**
	 * Passing null as the key column selects every row, with the key placed first so column 1 is
	 * role_id, 2 the name and 3 the description.
	 */
	private static final String SELECT_ALL_ROLE_GROUPS_STATEMENT =  
		databaseAgent.normalizeSQLStatement(buildSelectStatement(
				                            ROLE_GROUP_TABLE_NAME,
				                            null, 
				                            combineColumnNames(KEY_COLUMN_NAME,
								            ROLE_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST)));
	
	
	private final PermissionProvider permissionProvider;
	private final SubjectProvider subjectProvider;
	
	public RoleProvider(ISecurityProfile user) {
		super(user);
		permissionProvider = new PermissionProvider(user);
		subjectProvider = new SubjectProvider(user);
	}
	
	/**
	 * Add a role, its principal may be an individual principal
	 * or a role group.
	 * 
	 * @param role
	 * @throws SecurityException
	 */
	public void addRole(IRole role) throws SecurityException {
		// The role row, the role group row and the permissions are written on one connection and
		// committed together; any SQLException rolls all of them back.
		try {
			// A role defined by a single user takes that user's id, by which user based roles are
			// found; any other role gets a new key.
			Id roleId = role.getPrincipal() instanceof IUserPrincipal ? role.getPrincipal().getId() : createKeyValue();
			role.setId(roleId);
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_ROLE_STATEMENT);
			IRoleGroup roleGroup = null;
			IPrincipal relatedPrincipal = role.getPrincipal();
			// The role id is read back from the role after setId, so it always equals roleId.
			pstmt.setInt(1, role.getId().intValue());
			// A role group shares its id with the role, so its id is overwritten with the new role
			// id before it is written as the principal in column 2.
			if (relatedPrincipal instanceof IRoleGroup) {
				roleGroup = (IRoleGroup)relatedPrincipal;
				roleGroup.setId(roleId);
			}
			pstmt.setInt(2, relatedPrincipal.getId().intValue());
			pstmt.setString(3, getTypeForPrincipal(relatedPrincipal));
			pstmt.executeUpdate();
			if (roleGroup != null) {
				pstmt = dbResourceAgent.getPreparedStatement(INSERT_ROLE_GROUP_STATEMENT);
				pstmt.setInt(1, roleGroup.getId().intValue());
				pstmt.setString(2, roleGroup.getName());
				pstmt.setString(3, roleGroup.getDescription());
				pstmt.setString(4, getUpdateLoginId());
				pstmt.executeUpdate();
				refreshUpdateInfo(roleGroup);
			}
			
			// The permission provider joins this provider's resource agent so its inserts fall
			// inside the same transaction and the single commit below.
			permissionProvider.useDatabaseResourceAgent(dbResourceAgent);
			permissionProvider.addPermissionsForRole(roleId, role.permissions());
			dbResourceAgent.commit(this);
		} catch(SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, getClass(), "addRole");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}		
	}

	
	
	
	/**
	 * Modify the role definition for a given role group
	 * such as its name and description.
	 * 
	 * @param roleGroup
	 * @throws SecurityException
	 */
	public void modifyRoleGroup(IRoleGroup roleGroup) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(MODIFY_ROLE_GROUP_STATEMENT);
			pstmt.setString(1, roleGroup.getName());
			pstmt.setString(2, roleGroup.getDescription());
			pstmt.setString(3, getUpdateLoginId());
			pstmt.setInt(4, roleGroup.getId().intValue());
			pstmt.executeUpdate();
			// Update info is refreshed only after the commit succeeds, so a failed update leaves
			// the object's last-update fields unchanged.
			dbResourceAgent.commit(this);
			refreshUpdateInfo(roleGroup);
		} catch(SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, getClass(), "modifyRoleGroup");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	private static void addPermissionsToRole(IRole role, Set<IPermission> permissions) {
		Iterator<IPermission> iterator = permissions.iterator();
		while(iterator.hasNext()) {
			IPermission permission = iterator.next();
			role.addPermission(permission);
		}
	}
	
	/**
	 * Returns null when no rolegroup row has this id. Resources are left open because callers run
	 * it inside a larger lookup that closes them.
	 */
	private IRoleGroup getRoleGroup(Id roleId) throws SecurityException {
		try {
			getConnection(false);
			IRoleGroup roleGroup = null;
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_GROUP_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			ResultSet roleGroupResultSet = dbResourceAgent.executeQuery(pstmt);
			if (roleGroupResultSet.next()) {
				roleGroup = modelFactory.createRoleGroup(roleId,
										roleGroupResultSet.getString(2),
										roleGroupResultSet.getString(3));
				// Column 5 holds last_update and column 4 last_update_by, following the non-key
				// column order after role_id.
				transferUpdateInfo(roleGroupResultSet, 5, 4, roleGroup);
			}
			return roleGroup;
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getRoleGroup");
			throw SecurityException.createSecurityException(exception);	
		}
	}
	
	/**
	 * Builds a role from its role rows, recursing into nested role groups. Only the outermost call
	 * closes resources; nested calls pass false so the shared connection stays open until the
	 * whole tree is loaded.
	 */
	private IRole getRole(Id roleId, 
			              boolean loadParticipatingUserPrincipals,
			              IUserPrincipal userPrincipalOfInterest,
			              boolean closeResourcesOnExit) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			ResultSet roleResultSet = dbResourceAgent.executeQuery(pstmt);
			IRole mainRole = null;
			GroupParticipants groupParticipants = new GroupParticipants(roleResultSet);
			GroupParticipant rootParticipant = groupParticipants.getRootGroupParticipant();
			IRoleGroup roleGroup = null;
			GroupParticipant[] groupMembers = groupParticipants.getGroupParticipants();
			// With no root group participant the role is user based, and the first member row
			// supplies the role id. With no row at all there is no such role.
			if (rootParticipant != null){
				roleGroup = getRoleGroup(rootParticipant.getPrincipalId());
			} else if (groupMembers.length == 0) {
				return null;
			} else {
				rootParticipant = groupMembers[0];
			}
			mainRole = modelFactory.createRole(rootParticipant.getGroupId(), roleGroup);
			permissionProvider.useDatabaseResourceAgent(dbResourceAgent);
			Set<IPermission> permissions = permissionProvider.getPermissionsForRole(roleId);
			boolean foundSpecificUserPrincipalOfInterest = false;
			for(int ix=0; ix <  groupMembers.length; ix++) {
				GroupParticipant groupParticipant = groupMembers[ix];
				if (groupParticipant.isGroupType()) {
					// Permissions of a nested role group are folded into this role, so a role's
					// permission set includes everything granted to the groups it contains.
					IRole nestedRole = getRole(groupParticipant.getPrincipalId(), loadParticipatingUserPrincipals, userPrincipalOfInterest, false);
					addPermissionsToRole(mainRole, nestedRole.permissions());
					if (nestedRole.getPrincipal() != null) {
						roleGroup.addMember(nestedRole.getPrincipal());
					}
				} else {
					if (loadParticipatingUserPrincipals) {
						subjectProvider.useDatabaseResourceAgent(dbResourceAgent);
						ISubject subject = subjectProvider.getSubject(groupParticipant.getPrincipalId());
						if (subject != null) {
							if (roleGroup != null) {
								roleGroup.addMember(subject.getPrincipal());
							} else {
								mainRole.setPrincipal(subject.getPrincipal());
							}
						}	
					}
					if (userPrincipalOfInterest != null) {
						// Only a match is recorded here; the principal of interest is attached
						// once after the loop, so several matching rows never add it twice.
						if (!foundSpecificUserPrincipalOfInterest && groupParticipant.getPrincipalId().equals(userPrincipalOfInterest.getId())) {
							foundSpecificUserPrincipalOfInterest = true;
						}
					}
				}
			}
			if (foundSpecificUserPrincipalOfInterest) {
				if (roleGroup != null) {
					assignMemberToGroup(roleGroup, userPrincipalOfInterest);
				} else {
					mainRole.setPrincipal(userPrincipalOfInterest);
				}
			}
			// Direct permissions are added last, after any inherited from nested groups.
			addPermissionsToRole(mainRole, permissions);
			return mainRole;
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getRole");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			if (closeResourcesOnExit) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
	}
	
	/**
	 * Given a role id lookup fully populated role objects
	 * 
	 * @param roleId the id of the role
	 * @param loadParticipatingUserPrincipals if set to true and the role represents a role group, the  role
	 *                                        group will have composite members that are loaded "up front" 
	 *                                        as opposed to being requested one at a time 
	 * @param principalIdOfInterest if non-null then the principal with this id is looked up and, if it
	 *                              participates in the role, assigned to the role when it is created
	 * @param closeResourcesOnExit whether the database resources are closed when done
	 * @return the role
	 * @throws SecurityException
	 */
	private IRole getRole(Id roleId, 
			              boolean loadParticipatingUserPrincipals,
			              Id principalIdOfInterest,
			              boolean closeResourcesOnExit) throws SecurityException  {
		// The subject is loaded on the current resource agent before delegating, so the principal
		// lookup shares the caller's connection.
		IUserPrincipal principalOfInterest = null;
		if (principalIdOfInterest != null) {
			subjectProvider.useDatabaseResourceAgent(dbResourceAgent);
			ISubject subject = subjectProvider.getSubject(principalIdOfInterest);
			if (subject != null) {
				principalOfInterest = subject.getPrincipal();
			}
		}
		return getRole(roleId,
				 loadParticipatingUserPrincipals, 
		         principalOfInterest,
		         closeResourcesOnExit);
	}
	
	/**
	 * Given a role id lookup fully populated role objects
	 * 
	 * @param roleId the id of the role
	 * @param loadParticipatingUserPrincipals if set to true and the role represents a role group, the  role
	 *                                        group will have composite members that are loaded "up front" 
	 *                                        as opposed to being requested one at a time 
	 * @param principalIdOfInterest if non-null then the principal with this id is looked up and, if it
	 *                              participates in the role, assigned to the role when it is created
	 * @return the role
	 * @throws SecurityException
	 */
	public IRole getRole(Id roleId, 
			             boolean loadParticipatingUserPrincipals,
			             Id principalIdOfInterest) throws SecurityException {

		return getRole(roleId, loadParticipatingUserPrincipals, principalIdOfInterest, true);
	}

	/**
	 * Get a role based on a name.  This operation will work for role groups.
	 * 
	 * @param roleName the name of the role.
	 * @param loadParticipatingUserPrincipals if set to true and the role represents a role group, the role
	 *                                        group will have composite members that are loaded "up front" 
	 *                                        as opposed to being requested one at a time 
	 * @param principalIdOfInterest if non-null then the principal with this id is looked up and, if it
	 *                              participates in the role, assigned to the role when it is created
	 * @return the {@link IRole} or a null value if not found
	 * @throws SecurityException
	 */
	public IRole getRole(String roleName, 
			             boolean loadParticipatingUserPrincipals,
			             Id principalIdOfInterest) throws SecurityException {
		// Only role groups can be found by name, since the lookup uses the rolegroup table.
		// Returns null when the name is unknown.
		Id roleId = null;
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_GROUP_BY_NAME_STATEMENT);
			pstmt.setString(1, roleName);
			ResultSet roleResultSet = dbResourceAgent.executeQuery(pstmt);
			if (roleResultSet.next()) {
				roleId = new Id(roleResultSet.getInt(1));
			} else {
				return null;
			}
			// Inner lookup keeps resources open; this method's finally block closes them once.
			return getRole(roleId, loadParticipatingUserPrincipals, principalIdOfInterest, false);
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getRole");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}


	/**
	 * Remove a role from the database.
	 * 
	 * @param roleId
	 * @throws SecurityException
	 */
	public void removeRole(Id roleId) throws SecurityException {
		// Deletes the role rows, its rolegroup row, its memberships in other roles and its
		// permissions in one transaction.
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_ROLE_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			pstmt.executeUpdate();
			pstmt  = dbResourceAgent.getPreparedStatement(DELETE_ROLE_GROUP_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			pstmt.executeUpdate();
			pstmt  = dbResourceAgent.getPreparedStatement(DELETE_MEMBERSHIP_FROM_ROLE_GROUPS_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			pstmt.executeUpdate();
			permissionProvider.useDatabaseResourceAgent(dbResourceAgent);
			permissionProvider.removePermissionsForRole(roleId);
			dbResourceAgent.commit(this);
		} catch(SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, getClass(), "removeRole");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Add a principal to a role.  The role can be a role group.
	 * 
	 * @param roleId
	 * @param principal
	 * @throws SecurityException
	 */
	public void addPrincipalToRole(Id roleId, IPrincipal principal) throws SecurityException {
		try {
			// Deleting any existing row first keeps the same principal from being linked to the
			// role twice. The delete commits on its own, before the insert.
			removePrincipalFromRole(roleId,principal);
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_ROLE_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			pstmt.setInt(2, principal.getId().intValue());
			pstmt.setString(3, getTypeForPrincipal(principal));	
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
		} catch(SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, getClass(), "addPrincipalToRole");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Remove a principal from a role for a particular role
	 * 
	 * @param roleId
	 * @param principal
	 * @throws SecurityException
	 */
	public void removePrincipalFromRole(Id roleId, IPrincipal principal) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_PRINCIPAL_ON_ROLES_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			pstmt.setInt(2, principal.getId().intValue());
			pstmt.setString(3, getTypeForPrincipal(principal));	
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
		} catch(SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, getClass(), "removePrincipalFromRole");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	
    /**
     * Get all the roles for a particular principal.  This may or may not 
     * include the composite user principals if role groups are involved.
     * 
     * @param subjectId the id of the principal in question
     * @param loadParticipatingUserPrincipals if set to <code>true</code>, 
     *            all the members of a role group will be preloaded
     * @return the roles that are associated with the for a particular user
     * @throws SecurityException
     */
	public IRoles getRoles(Id subjectId, 
			               boolean loadParticipatingUserPrincipals) throws SecurityException {
		// Each role id found is expanded with the subject as principal of interest, so the subject
		// is attached to every returned role it takes part in.
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_BY_PRINCIPAL_STATEMENT);
			pstmt.setInt(1, subjectId.intValue());
			ResultSet roleResultSet = dbResourceAgent.executeQuery(pstmt);
			IRoles roles = modelFactory.createRoles();
			while(roleResultSet.next()) {
				Id roleId = new Id(roleResultSet.getInt(1));
				IRole role = getRole(roleId, loadParticipatingUserPrincipals, subjectId, false);
				if (role != null) {
					roles.add(role);
				}
			}
			return roles;
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getRoles");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
    /**
     * See #getRoles, by default, the result retrieved will have 
     * all the group member principals preloaded.
     * 
     * @see #getRoles(Id, boolean)
     * 
     * @param subjectId the id of the principal in question
     * @return the roles that are associated with the for a particular user
     * @throws SecurityException
     */
	public IRoles getRoles(Id subjectId) throws SecurityException {
		return getRoles(subjectId, true);
	}
	
	/**
	 * Get all the role groups defined in the repository.
	 * Their members are not loaded.
	 * 
	 * @return the role groups
	 * @throws SecurityException
	 */
	public Set<IRoleGroup> getRoleGroups() throws SecurityException {
		// Members are not loaded; each group carries only id, name and description.
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ALL_ROLE_GROUPS_STATEMENT);
			Set<IRoleGroup> roleGroups = new HashSet<IRoleGroup>();
			ResultSet roleGroupResultSet = dbResourceAgent.executeQuery(pstmt);
			while(roleGroupResultSet.next()) {
				IRoleGroup roleGroup = modelFactory.createRoleGroup(new Id(roleGroupResultSet.getInt(1)),
										roleGroupResultSet.getString(2),
										roleGroupResultSet.getString(3));
				roleGroups.add(roleGroup);
			}
			return roleGroups;
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getRoleGroups");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	


    /**
     * Get all the roles that are defined by individual users.
     * 
     * @return the roles that are defined by users only and not rolegroups.
     * @throws SecurityException
     */
	public Set<IRole> getUserBasedRoles() throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ALL_USER_BASED_ROLES_STATEMENT);
			Set<IRole> roles = new HashSet<IRole>();
			ResultSet rolesResultSet = dbResourceAgent.executeQuery(pstmt);
			GroupParticipants groupParticipants = new GroupParticipants(rolesResultSet);
			GroupParticipant [] groupMembers = groupParticipants.getGroupParticipants();
			for(int i = 0; i < groupMembers.length; i++) {
				GroupParticipant grpMember = groupMembers[i];
				subjectProvider.useDatabaseResourceAgent(dbResourceAgent);
				ISubject subject = subjectProvider.getSubject(grpMember.getPrincipalId());
				// Assumes every user-based role row refers to an existing subject.
				IRole aRole = modelFactory.createRole(grpMember.getGroupId(), subject.getPrincipal());
				roles.add(aRole);
			}
			return roles;
		} catch(SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "getUserBasedRoles");
			throw SecurityException.createSecurityException(exception);	
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	
}
