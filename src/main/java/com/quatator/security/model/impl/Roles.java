package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the roles class. Stores and manages access roles
 * within the application.
 *
 */
public class Roles implements IRoles{

    /** Serial Version ID */
    private static final long serialVersionUID = -4200164704872986465L;

    /** Map of role mappings (RoleId key value. Role value.) */
    private Map<Id, IRole> roleMap = new HashMap<>();

    /**
     * Gets the roleMap object
     * <p>
     *
     * @return the map of roles
     *
     */
    protected Map<Id,IRole> getRoleMap() {

        // This returns the live map, not a copy. Subclasses that change it change this object's
        // roles directly.
        return roleMap;
    }

    /**
     * Get all permissions for subject (including roles based on subject group
     * membership)
     *
     * @param user
     *            the user to search for
     * @return set of permissions that match the user principal
     *
     */
    @Override
    public Set<IPermission> getPermissions(IPrincipal user) {
        return this.getPermissionsAsSet(user);
    }

    /**
     * Helper method that returns a set of permissions for the user
     * <p>
     *
     * @param user
     *            the user to search for
     * @return set of permissions that match the user principal
     *
     */
    private Set<IPermission> getPermissionsAsSet(IPrincipal user) {

        return getPermissionsAsSet(user, this.roleMap);
    }

    /**
     * Helper method that returns a set of permissions for the user (static version)
     * <p>
     *
     * @param user
     *            the user to search for
     * @param roles
     *            the map of roles to search in
     * @return set of permissions that match the user principal
     *
     */
    private static Set<IPermission> getPermissionsAsSet(IPrincipal user, Map<Id, IRole> roles) {

        /* Loops through map of roles and collects the permissions of matching roles */
        Set<IPermission> permissionsForPrincipal = new HashSet<>();
        // Every role must have a principal. A null principal throws NullPointerException at the
        // equals call below.
        for (Map.Entry<Id,IRole> entry : roles.entrySet()) {
            IRole role = entry.getValue();
            IPrincipal candidate = role.getPrincipal();
            boolean applyToPrincipal = false;
            // A role applies when its principal equals the user, or when its principal is a group
            // that contains the user at any depth.
            if (candidate.equals(user)) {
                applyToPrincipal = true;
            } else {
                if (candidate instanceof IGroup) {
                    IGroup candidateGroup = (IGroup) candidate;
                    if (candidateGroup.isMember(user)) {
                        applyToPrincipal = true;
                    }
                }
            }

            if (applyToPrincipal) {
                /* Add in the permissions for this role */
                Set<IPermission> thisEntryPermissions = role.permissions();
                permissionsForPrincipal.addAll(thisEntryPermissions);
            }
        }

        return permissionsForPrincipal;
    }

    /**
     * Get all roles
     * <p>
     *
     * @return roles array (empty if no roles found)
     */

    @Override
    public IRole[] getRoles() {
        return this.getRoles(null);
    }

    /**
     * Get all roles relevant to principal
     * <p>
     *
     * @param principal
     *            the principal to search for, or <code>null</code> for all roles
     * @return roles array (empty if no roles found)
     *
     */
    @Override
    public IRole[] getRoles(IPrincipal principal) {
        List<IRole> roles = new ArrayList<>();
        getRoles(principal, roleMap, roles);
        return ArrayHelper.copyToArray(roles, IRole.class);
    }

    /**
     * Get all roles relevant to principal
     * <p>
     *
     * @param principal
     *            the principal to search for
     * @param inputRoles
     *            the roles sources
     * @param outputRoles
     *            the found roles
     */
    private static void getRoles(IPrincipal principal, Map<Id, IRole> inputRoles, List<IRole> outputRoles) {

        /* Loops through map of roles and collects the matching ones */

        for (Map.Entry<Id, IRole> entry : inputRoles.entrySet()) {
            IRole role = entry.getValue();
            IPrincipal candidate = role.getPrincipal();
            boolean roleAppliesToPrincipal = false;
            // A null principal matches every role, which is how getRoles() lists all roles.
            if (null == principal)
                roleAppliesToPrincipal = true;
            else {
                if (candidate.equals(principal)) {
                    roleAppliesToPrincipal = true;
                } else {
                    if (candidate instanceof IGroup) {
                        IGroup candidateGroup = (IGroup) candidate;
                        if (candidateGroup.isMember(principal)) {
                            roleAppliesToPrincipal = true;
                        }
                    }
                }
            }

            if (roleAppliesToPrincipal) {
                outputRoles.add(role);
            }
        }
    }

    /**
     * Is the passed user in the named roleInfo?
     * <p>
     *
     * @param user
     *            the user to search for.
     *
     * @param roleId
     *            the IRole Id
     * @return true if theIRole exists in the definitions for that user.
     */
    @Override
    public boolean isUserInRole(IPrincipal user, Id roleId) {
        // Only roles that apply to the user are examined. A role id that is not among them returns
        // false even if that role exists.
        IRole[] roles = this.getRoles(user);
        
        // Creating a role group with the specified role id, so the following tests compare
        // entries by Id
        IRoleGroup searchRoleGroup = SecurityModelFactory.get().createRoleGroup(roleId);

        for (int ix = 0; ix < roles.length; ix++) {
            IPrincipal relatedPrincipal = roles[ix].getPrincipal();
            if (relatedPrincipal.getId().equals(searchRoleGroup.getId()))
                return true;
            
            // For role-group principals, the role's own id is never compared; only the group id
            // and the ids nested within it count.
            if (relatedPrincipal instanceof IRoleGroup) {
                // Check the role group hierarchy
                IRoleGroup roleGroup = (IRoleGroup) relatedPrincipal;
                if (roleGroup.isMember(searchRoleGroup))
                    return true;

                continue;
            }

            // User based roles may exist, checking role id directly only
            IRole userBasedRole = roles[ix];
            if (userBasedRole.getId().equals(roleId)) 
                return true;
        }
        return false;
    }

    /**
     * Add role to this roles.
     * <p>
     *
     * @param role
     *            the role to add
     * @return <code>true</code> if this role added successfully
     *
     */
    @Override
    public boolean add(IRole role) {

        Map<Id, IRole> selectedMap = this.getRoleMap();

        // An id that is already present is never replaced, and the method returns false. A role
        // with a null id can be stored once under the null key.
        if (!selectedMap.containsKey(role.getId())) {
            return selectedMap.put(role.getId(), role) == null;
        }

        return false;
    }

    /**
     * Check if supplied user has permission
     * <p>
     *
     * @param principal
     *            the principal to search for
     * @param permission
     *            the permission to check for
     * @return <code>true</code> if the user has this permission
     *
     */
    @Override
    public boolean checkPermission(IPrincipal principal, IPermission permission) {

        // The user's permission set is rebuilt on every call, so the cost grows with the number of
        // roles and the depth of group nesting.
        Set<IPermission> permissions = this.getPermissionsAsSet(principal);
        return permissions.contains(permission);
    }

    /**
     * Check if supplied user has permission
     * <p>
     *
     * @param principal
     *            the principal to search for
     * @param permissionName
     *            the permission name to check for
     * @return <code>true</code> if the user has this permission
     *
     */
    @Override
    public boolean checkPermission(IPrincipal principal, String permissionName) {

        /* Loops through the principal's permissions and looks for a name match */
        Iterator<IPermission> permissionIt = getPermissionsAsSet(principal).iterator();
        while (permissionIt.hasNext()) {
            IPermission permission = permissionIt.next();
            // A permission with a null name throws NullPointerException here.
            if (permission.getName().equals(permissionName))
                return true;
        }

        return false;
    }

    /**
     * Removes role from roles object.
     * <p>
     *
     * @param role
     *            the role to remove
     * @return <code>true</code> if roles contained the specified role
     *
     */
    @Override
    public boolean remove(IRole role) {
        // Removal is by id only, so any role object with the same id removes the stored one.
        return this.roleMap.remove(role.getId()) != null;
    }

    /**
     * Builds a string holding all the roles of the supplied map
     * <p>
     *
     * @param roles
     *            the map to dump in StringBuilder
     * @return the roles separated by spaces
     *
     */
    private String dump(Map<Id, IRole> roles) {

        StringBuilder stateAsString = new StringBuilder();

        Iterator<Map.Entry<Id,IRole>> it = roles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Id,IRole> entry = it.next();
            IRole role = entry.getValue();
            stateAsString.append(role);
            stateAsString.append(' ');
        }
        return stateAsString.toString();
    }

    /**
     * Returns the string representation of the object
     * <p>
     *
     * @return string representation of the object
     *
     */
    @Override
    public String toString() {

        return dump(this.roleMap);
    }

    /**
     * Get role by name for principal. Returns the first matching role.
     * <p>
     *
     * @param principal
     *            the principal to search for
     *
     * @param searchRoleName
     *            the role name
     *
     * @return role or <code>null</code> if role not found
     *
     */
    @Override
    public IRole getRoleByName(IPrincipal principal, String searchRoleName) {
        IRole role = null;
        IRole[] roleList = this.getRoles(principal);

        // The first match wins, and HashMap iteration order is unspecified, so when several roles
        // share a name the one returned is arbitrary.
        for (IRole searchRole : roleList) {
            String roleName = searchRole.getName();
            if (roleName != null && roleName.equals(searchRoleName)) {
                role = searchRole;
                break;
            }
        }

        return role;
    }

    /**
     * Get role names for a user
     * <p>
     *
     * @param user
     *            the user to search for
     * @return the set of role names that belongs to the user
     *
     */
    @Override
    public Set<String> getRoleNames(IPrincipal user) {

        IRole[] roles = this.getRoles(user);
        Set<String> roleNames = new HashSet<>();

        for (int ix = 0; ix < roles.length; ix++) {
            IPrincipal principal = roles[ix].getPrincipal();
            // Only role-group principals add names, and nested role-group names are included.
            // Roles based on users add nothing, so isUserInRole by name ignores them.
            if (principal instanceof IRoleGroup) {
                IRoleGroup roleGroup = (IRoleGroup) principal;
                roleNames.addAll(roleGroup.getNames());
            }
        }

        return roleNames;
    }

    /**
     * Quick convenience test to find out if a user belongs to a role by its name
     * <p>
     *
     * @param user
     *            the user to search for
     *
     * @param roleName
     *            name of role to search for
     *
     * @return <code>true</code> if belongs to specified role
     *
     */
    @Override
    public boolean isUserInRole(IPrincipal user, String roleName) {

        Set<String> roleNames = this.getRoleNames(user);
        return roleNames.contains(roleName);
    }

    /**
     * Get permission names for a user
     * <p>
     *
     * @param user
     *            the user to search for
     * @return the set of permissions name in the any of users's role
     *
     */
    @Override
    public Set<String> getPermissionNames(IPrincipal user) {

        IRole[] roles = this.getRoles(user);
        Set<String> permissionNames = new HashSet<>();

        for (int ix = 0; ix < roles.length; ix++) {
            Iterator<IPermission> permissionsIt = roles[ix].permissions().iterator();
            while (permissionsIt.hasNext()) {
                IPermission permission = permissionsIt.next();
                // Names are collected directly, not through getPermissionsAsSet, and a null name
                // ends up as a null element.
                permissionNames.add(permission.getName());
            }
        }

        return permissionNames;
    }


}
