package com.quatator.security.provider;

import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class provides basic CRUD Operations for {@link IPermission}s. The database
 * layout supports a many-to-many relation between permissions and roles.
 */
public class PermissionProvider extends BaseSecurityDBProvider {

	/**
	 * Permission table name.
	 */
	private static final String PERMISSION_TABLE_NAME = "permission";
	
	/**
	 * Name of the key column in the permission table.
	 */
	private static final String KEY_COLUMN_NAME = "permission_id";
	
	/**
	 * Name of columns, aside from key column.
	 */
	private static final String[] PERMISSION_COLUMN_NAME_LIST = {"permission_name", "permission_description", "last_update_by", "last_update"};
	
	/**
	 * Select Statement.
	 */
	private static final String SELECT_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement(buildSelectStatement(PERMISSION_TABLE_NAME, null, combineColumnNames(KEY_COLUMN_NAME, PERMISSION_COLUMN_NAME_LIST)));
	
	/**
	 * Insert Statement.
	 */
	private static final String INSERT_PERMISSION_STATEMENT = databaseAgent.normalizeSQLStatement(buildInsertStatement(PERMISSION_TABLE_NAME, KEY_COLUMN_NAME, PERMISSION_COLUMN_NAME_LIST));

	/**
	 * Modify statement.
	 */
	private static final String MODIFY_PERMISSION_STATEMENT = databaseAgent.normalizeSQLStatement(buildUpdateStatement(PERMISSION_TABLE_NAME, KEY_COLUMN_NAME, PERMISSION_COLUMN_NAME_LIST));

	/**
	 * Deletion statement.
	 */
	private static final String DELETE_PERMISSION_STATEMENT = databaseAgent.normalizeSQLStatement(buildDeleteStatement(PERMISSION_TABLE_NAME, new String[] { KEY_COLUMN_NAME }));

	/**
	 * Role permission table name.
	 */
	private static final String ROLE_PERMISSION_TABLE_NAME = "rolepermission";
	
	/**
	 * Role permission table key column name.
	 */
	private static final String ROLE_PERMISSION_KEY_COLUMN_NAME = "role_id";
	
	/**
	 * Role permission columns.
	 */
	private static final String[] ROLE_PERMISSION_COLUMN_NAME_LIST = {"permission_id"};
	
	/**
	 * Role permission select statement.
	 */
	private static final String SELECT_ROLE_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement(buildSelectStatement(ROLE_PERMISSION_TABLE_NAME, ROLE_PERMISSION_KEY_COLUMN_NAME, ROLE_PERMISSION_COLUMN_NAME_LIST));
	
	/**
	 * Role permission insert statement.
	 */
	private static final String INSERT_ROLE_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement(buildInsertStatement(ROLE_PERMISSION_TABLE_NAME, ROLE_PERMISSION_KEY_COLUMN_NAME, ROLE_PERMISSION_COLUMN_NAME_LIST));
	
	/**
	 * Role Permission deletion statement.
	 */
	private static final String DELETE_ROLE_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement(buildDeleteStatement(ROLE_PERMISSION_TABLE_NAME, new String[] { ROLE_PERMISSION_KEY_COLUMN_NAME }));
	
	/**
	 * Role Permission deletion statement (specific).
	 */
	private static final String DELETE_SPECIFIC_ROLE_PERMISSIONS_STATEMENT = databaseAgent.normalizeSQLStatement("delete from ${db_table_prefix}" + ROLE_PERMISSION_TABLE_NAME + " where " + ROLE_PERMISSION_KEY_COLUMN_NAME + "=? and " + ROLE_PERMISSION_COLUMN_NAME_LIST[0] + "=?");
	
	/**
	 * Deletes a specific permission for all roles.
	 */
	private static final String DELETE_SPECIFIC_PERMISSION_FOR_ALL_ROLES_STATEMENT = databaseAgent.normalizeSQLStatement("delete from ${db_table_prefix}" + ROLE_PERMISSION_TABLE_NAME + " where " + ROLE_PERMISSION_COLUMN_NAME_LIST[0] + "=?");
	
	/**
	 * Class which manages the permissions in the cache.
	 */
	private static final class PermissionCache extends BaseSecurityDBProvider implements IResourceDestroyer {
		
		/**
		 * Permission profile set.
		 */
		private Set<IPermission> permissions;
		
		/**
		 * Permission profile map, key is id, value is permission.
		 */
		private Map<Id, IPermission> permissionsById;
		
		/**
		 * Permission profile map, key is name, value is permission.
		 */
		private Map<String, IPermission> permissionsByName;
		
		/**
		 * Lock used for reading and writing.
		 */
		private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		
		/**
		 * Default constructor.
		 */
		public PermissionCache() { 
			permissions = new HashSet<IPermission>();
			permissionsById = new HashMap<Id, IPermission>();
			permissionsByName = new HashMap<String, IPermission>();
			ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);

			// Runs inside the static initialiser of PERMISSION_CACHE, so a load failure (rethrown
			// as IllegalStateException) makes PermissionProvider itself fail to initialise.
			// Registration for shutdown happens first, so the officer holds this cache even if
			// loading then fails.
			loadPermissions();
		}
		
		/**
		 * Loads permissions.
		 */
		private void loadPermissions() {
			try {
				// The false argument is passed as in every other call in this class, and each of
				// those calls is paired with an explicit commit or rollback.
				getConnection(false);
				PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_PERMISSIONS_STATEMENT);
				ResultSet rs = dbResourceAgent.executeQuery(pstmt);
				while (rs.next()) {
					Id permissionId = new Id(rs.getInt(1));
					String name = rs.getString(2);
					String description = rs.getString(3);
					IPermission permission = modelFactory.createPermission(permissionId, name);
					permission.setDescription(description);
					// The select lists permission_id first, then permission_name,
					// permission_description, last_update_by and last_update, so column 5 is
					// last_update and column 4 is last_update_by.
					transferUpdateInfo(rs, 5, 4, permission);
					addPermission(permission);
				}
			} catch (Exception exception) {
				// The logged method name is "loadPermission", without the trailing s.
				ExceptionLogger.log(exception, PermissionProvider.class, "loadPermission");
				throw new IllegalStateException(exception);
			} finally {
				// Runs on both success and failure, so the connection taken during class
				// initialisation is always released.
				dbResourceAgent.closeDatabaseResources(this);
			} 	    	
		}
		
		/**
		 * Adds a permission to the cache.
		 * @param permission permission to add
		 */
		public void addPermission(IPermission permission) {
			try {
				readWriteLock.writeLock().lock();
				permissions.add(permission);
				permissionsById.put(permission.getId(), permission);
				// A second permission with the same name replaces the first in the name map, while
				// the set and the id map keep both.
				permissionsByName.put(permission.getName(), permission);
			} finally {
				readWriteLock.writeLock().unlock();
			}			
		}
		
		/**
		 * Updates the name based mapping of a changed permission.
		 *  @param permission permission to replace
		 */
		public void changePermission(IPermission permission) {
			// nothing to do when the name is already mapped
			if (getPermissionByName(permission.getName()) != null) {
				return;
			}
			
			try {
				readWriteLock.writeLock().lock();
				// remove old name based mapping
				Iterator<Map.Entry<String, IPermission>> iterator = permissionsByName.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, IPermission> entry = iterator.next();
					IPermission cachedPermission = entry.getValue();
					// The old name key is unknown here, so the entry is found by scanning for an
					// equal value. Only the first match is removed.
					if (cachedPermission.equals(permission)) {
						iterator.remove();
						break;
					}
				}
	
				// now add new name based mapping
				permissionsByName.put(permission.getName(), permission);
			} finally {
				readWriteLock.writeLock().unlock();
			}			
		}
		
		/**
		 * Removes a permission from the cache.
		 * @param permissionId permission id to remove
		 */
		public void removePermission(Id permissionId) {
			try {
				readWriteLock.writeLock().lock();
				IPermission permission = permissionsById.get(permissionId);
				if (permission != null) {
					permissions.remove(permission);
					permissionsById.remove(permission.getId());
					// Removes the name entry under the permission's current name. If a later
					// permission reuses that name, its entry is removed as well.
					permissionsByName.remove(permission.getName());
				}
			} finally {
				readWriteLock.writeLock().unlock();
			}			
		}
		
		/**
		 * Returns all permissions.
		 * @return permissions
		 */
		public Set<IPermission> getPermissions() {
			try {
				readWriteLock.readLock().lock();
				// Returns a copy so callers can iterate without holding the read lock. The
				// permission objects themselves are shared with the cache.
				return new HashSet<IPermission>(permissions);
			} finally {
				readWriteLock.readLock().unlock();
			}			
		}
		
		/**
		 * Gets a permission.
		 * @param id permission id
		 * @return permission
		 */
		public IPermission getPermissionById(Id id) {
			try {
				readWriteLock.readLock().lock();
				return permissionsById.get(id);
			} finally {
				readWriteLock.readLock().unlock();
			}
		}
		
		/**
		 * Gets a permission.
		 * @param name permission name
		 * @return permission
		 */
		public IPermission getPermissionByName(String name) {
			try {
				readWriteLock.readLock().lock();
				return permissionsByName.get(name);
			} finally {
				readWriteLock.readLock().unlock();
			}
		}

		@Override
		public void release() throws APException {
			// Clears the three collections without taking the write lock.
			permissions.clear();
			permissionsById.clear();
			permissionsByName.clear();
		}		
	}
	
	/**
	 * Contains all active permissions.
	 */
	private final static PermissionCache PERMISSION_CACHE = new PermissionCache();

	/**
	 * Constructor.
	 * 
	 * @param user
	 *            the user with these credentials
	 */
	public PermissionProvider(ISecurityProfile user) {
		super(user);
	}
	
	/**
	 * Returns all permissions in the system. The result set returned is not from the database, but memory, as such
	 * treat the permissions returned as read-only.
	 * @return permissions
	 */
	public static Set<IPermission> getPermissions() {
		return PERMISSION_CACHE.getPermissions();
	}
	
	/**
	 * Return all permissions available to a specific role. This will not return all permissions available to the underlying user.
	 * @param roleId role id for which to find permissions
	 * @return set of permissions assigned to the role
	 */
	public Set<IPermission> getPermissionsForRole(Id roleId) throws SecurityException{
		// The try blocks are nested so that closeDatabaseResources runs for every outcome,
		// including the IllegalStateException thrown for a dangling permission id.
		try {
			try {
				getConnection(false);
				PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ROLE_PERMISSIONS_STATEMENT);
				// Only role_id is bound. Every permission row linked to that role is returned, and
				// an unknown role yields an empty set.
				pstmt.setInt(1, roleId.intValue());
				ResultSet rs = dbResourceAgent.executeQuery(pstmt);
				Set<IPermission> permissionsWithinRole = new HashSet<IPermission>();
				while (rs.next()) {
					// iterate through the permission column
					Id permissionId = new Id(rs.getInt(2));
					IPermission permission = getPermission(permissionId);
					if (permission == null) {
						// This is an unchecked exception, so the SQLException handler below does
						// not catch it. The outer finally still closes the database resources.
						throw new IllegalStateException("Referential integrity issue between rolepermission and permission table. " +
								"Permission id of " + permissionId + " contained in rolepermission table but not available on permission table.");
					} else {
						permissionsWithinRole.add(permission);
					}
				}
				return permissionsWithinRole;
			} catch (SQLException exception) {
				ExceptionLogger.log(exception, this.getClass(), "getPermissionsForRole");
				throw SecurityException.createSecurityException(exception);
			}
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}		
	}
	
	/**
	 * Will remove ALL role permissions (NOT THE ROLE) from the system. After this operation, the role will
	 * have no permissions.
	 * @param roleId role id from which to remove all permissions.
	 * @throws SecurityException throws exception
	 */
	public void removePermissionsForRole(Id roleId) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_ROLE_PERMISSIONS_STATEMENT);
			pstmt.setInt(1, roleId.intValue());
			// The affected row count is ignored, so a role with no permissions commits without
			// error.
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "removePermissionsForRole");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	
	/**
	 * Removes a specific set of permissions from a role.
	 * @param roleId role id from which to remove the permissions
	 * @param permissions permissions to remove
	 * @throws SecurityException throws a security exception on error.
	 */
	public void removePermissionsForRole(Id roleId, Set<IPermission> permissions) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_SPECIFIC_ROLE_PERMISSIONS_STATEMENT);
			Iterator<IPermission> iterator = permissions.iterator();
			while (iterator.hasNext()) {
				IPermission permission = iterator.next();
				// The role id is rebound on every pass. All deletes share one commit, so a failure
				// rolls back every row removed so far.
				pstmt.setInt(1, roleId.intValue());
				pstmt.setInt(2, permission.getId().intValue());
				pstmt.executeUpdate();
			}
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "removePermissionsForRole");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}	
	
	/**
	 * Adds a group of permissions to a role. Permissions the role already has are removed from the
	 * given set and not inserted again.
	 * @param roleId role id to add.
	 * @param permissions permissions to add
	 * @throws SecurityException throws a security exception on error.
	 */
	private void internalAddPermissionsForRole(Id roleId, Set<IPermission> permissions) throws SecurityException {
		try {
			// getPermissionsForRole closes its own database resources in a finally block, so the
			// connection is obtained again below.
			Set<IPermission> existingPermissionsForRole = getPermissionsForRole(roleId);
			// Mutates the caller's set: on return it holds only the permissions that were newly
			// inserted. If nothing is left, the loop does nothing and an empty transaction is
			// committed.
			permissions.removeAll(existingPermissionsForRole);
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_ROLE_PERMISSIONS_STATEMENT);
			Iterator<IPermission> iterator = permissions.iterator();
			while (iterator.hasNext()) {
				IPermission permission = iterator.next();
				// Parameters follow the insert column order: role_id, then permission_id.
				pstmt.setInt(1, roleId.intValue());
				pstmt.setInt(2, permission.getId().intValue());
				pstmt.executeUpdate();
			}
			dbResourceAgent.commit(this);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "internalAddPermissionsForRole");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	
	/**
	 * Adds a group of permissions to a role.
	 * @param roleId role id to add.
	 * @param permissions permissions to add
	 * @throws SecurityException throws a security exception on error.
	 */
	public void addPermissionsForRole(Id roleId, Set<IPermission> permissions) throws SecurityException {
		// Note that the caller's set is reduced by the permissions the role already had.
		internalAddPermissionsForRole(roleId, permissions);
	}
	
	/**
	 * Returns a permission as a set.
	 * @param permissionId permission id
	 * @return set containing 1 permission
	 */
	private Set<IPermission> getPermissionAsSet(Id permissionId) { 
		Set<IPermission> permissionSet = new HashSet<IPermission>();
		IPermission permission = getPermission(permissionId);
		if (permission != null) {
			permissionSet.add(permission);
			return permissionSet;
		}
		// An unknown permission id fails here, before any connection is opened.
		throw new IllegalStateException("No permission registered with id of: " + permissionId);
	}

	/**
	 * Adds a permission to a role.
	 * @param roleId the role id
	 * @param permissionId permission id
	 * @throws SecurityException thrown on any error
	 */
	public void addPermissionToRole(Id roleId, Id permissionId) throws SecurityException {
		addPermissionsForRole(roleId, getPermissionAsSet(permissionId));
	}
	
	/**
	 * Removes a permission from a role, keeping the role active.
	 * @param roleId the role id
	 * @param permissionId permission id
	 * @throws SecurityException thrown on any error
	 */
	public void removePermissionFromRole(Id roleId, Id permissionId) throws SecurityException {
		removePermissionsForRole(roleId, getPermissionAsSet(permissionId));
	}
	
	/**
	 * Returns the permission referenced by permission id.
	 * @param id permission id
	 * @return permission or null
	 */
	public static IPermission getPermission(Id id) {
		return PERMISSION_CACHE.getPermissionById(id);
	}
	
	/**
	 * Returns the permission referenced by permission name.
	 * @param name permission name
	 * @return permission or null
	 */
	public static IPermission getPermission(String name) {
		return PERMISSION_CACHE.getPermissionByName(name);
	}
	
	/**
	 * Adds a permission.
	 * 
	 * @param permission
	 *            the permission to add
	 */
	public void addPermission(IPermission permission) throws SecurityException {
		try {
			// The new key is assigned to the caller's object before the insert. If the insert
			// fails, the object keeps that id even though no row exists for it.
			Id permissionId = createKeyValue();
			permission.setId(permissionId);
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_PERMISSION_STATEMENT);
			pstmt.setInt(1, permissionId.intValue());
			pstmt.setString(2, permission.getName());
			pstmt.setString(3, permission.getDescription());
			pstmt.setString(4, getUpdateLoginId());
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
			refreshUpdateInfo(permission);
			// The cache is updated only after a successful commit, so a rolled-back insert never
			// appears in memory.
			PERMISSION_CACHE.addPermission(permission);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "addPermission");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Modifies a permission's name and description.
	 * 
	 * @param permission
	 *            the permission to modify
	 */
	public void modifyPermission(IPermission permission) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(MODIFY_PERMISSION_STATEMENT);
			pstmt.setString(1, permission.getName());
			pstmt.setString(2, permission.getDescription());
			pstmt.setString(3, getUpdateLoginId());
			// The id is bound last because it belongs to the where clause, which follows the four
			// updated columns in the update statement.
			pstmt.setInt(4, permission.getId().intValue());
			pstmt.executeUpdate();
			dbResourceAgent.commit(this);
			refreshUpdateInfo(permission);
			// Only the name map is refreshed. The set and the id map hold the same object, whose
			// fields the caller has already changed.
			PERMISSION_CACHE.changePermission(permission);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "modifyPermission");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Removes a permission.
	 * 
	 * @param permissionId
	 *            the permission id to remove.
	 */
	public void removePermission(Id permissionId) throws SecurityException {
		try {
			getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_PERMISSION_STATEMENT);
			pstmt.setInt(1, permissionId.intValue());
			pstmt.executeUpdate();
			
			// The permission row and all of its role links are deleted in one transaction and
			// committed together.
			pstmt = dbResourceAgent.getPreparedStatement(DELETE_SPECIFIC_PERMISSION_FOR_ALL_ROLES_STATEMENT);
			pstmt.setInt(1, permissionId.intValue());
			pstmt.executeUpdate();

			dbResourceAgent.commit(this);
			// The cache entry is dropped only after the commit. A failed delete leaves the cache
			// unchanged, and an id that is not cached is ignored.
			PERMISSION_CACHE.removePermission(permissionId);
		} catch (SQLException exception) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(exception, this.getClass(), "removePermission");
			throw SecurityException.createSecurityException(exception);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
}
