package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IRole;
import com.quatator.security.model.IRoleGroup;
import com.quatator.security.model.IUserPrincipal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements the role class.
 * A role is any access rights associated with a principal value.
 * The user can have one or more role assigned to it or it its groups memberships
 *
 */
public class Role implements IRole {

    /** Serial version UID. */
    private static final long serialVersionUID = 6332886299445384628L;

    /** Id for this role. */
    protected Id id;

    /** Set of permission keys. */
    protected Set<IPermission> permissions = new HashSet<>();

    /** Related Principal. */
    protected IPrincipal relatedPrincipal;

    /**
     * Default constructor
     *
     */
    public Role() {

    }

    /**
     * Copy constructor
     *
     * @param src
     *            the Role instance to be copied
     *
     */
    public Role(Role src) {
        // The id is not copied, so the copy has a null id until setId is called. The permission
        // set is a new set holding the same permission objects.
        this.permissions.addAll(src.permissions);
        this.relatedPrincipal = src.relatedPrincipal;
    }

    /**
     * Adds permission to roles
     *
     * @param permission
     *            the permission object to be tested
     * @return <code>true</code> if this collection changed as a result of the call
     *
     */
    @Override
    public boolean addPermission(IPermission permission) {
        return this.permissions.add(permission);
    }

    /**
     * Check if role includes specified permission
     *
     * @param permission
     *            the permission to be checked
     * @return <code>true</code> if this role include the permission
     *
     */
    @Override
    public boolean checkPermission(IPermission permission) {
        return permissions.contains(permission);
    }

    /**
     * Get this role principal
     *
     * @return the principal for this role
     *
     */
    @Override
    public IPrincipal getPrincipal() {
        return relatedPrincipal;
    }

    /**
     * Get permissions (copy)
     *
     * @return set of permission keys that part of this role
     *
     */
    @Override
    public Set<IPermission> permissions() {

        // Returns a shallow copy, so callers cannot change this role's permissions through it.
        return new HashSet<>(this.permissions);
    }

    /**
     * Removes permission from role
     *
     * @param permission
     *            the permission to be removed
     * @return <code>true</code> if this role contained the specified permission
     *
     */
    @Override
    public boolean removePermission(IPermission permission) {
        return permissions.remove(permission);
    }

    /**
     * Set principal for this role. The principal is only set while the role has no principal defined.
     *
     * @param principal
     *            the principal to be connected to this role
     * @return <code>true</code> if role is assigned to this principal
     *
     */
    @Override
    public boolean setPrincipal(IPrincipal principal) {

        // The principal can be set only once. Later calls return false and leave the first
        // principal in place, including a non-null principal that replaces a null one only the
        // first time.
        if (relatedPrincipal == null) {
            relatedPrincipal = principal;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the role id
     *
     * @return the role id
     *
     */
    @Override
    public Id getId() {
        return id;
    }

    /**
     * Set the id
     *
     * @param id
     *            the id to set
     *
     */
    @Override
    public void setId(Id id) {
        this.id = id;
    }

    /**
     * Returns the string representation of the object
     *
     * @return the string representation of the object
     *
     */
    @Override
    public String toString() {

        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("Role id: ");
        stateAsString.append(this.id);
        stateAsString.append(" related principal: ");
        stateAsString.append(this.relatedPrincipal);
        stateAsString.append(" ");

        /* Show associated permissions */
        Iterator<IPermission> permissionsIterator = this.permissions.iterator();
        while (permissionsIterator.hasNext()) {
            IPermission permission = permissionsIterator.next();
            stateAsString.append(" ");
            stateAsString.append(permission);
        }

        return stateAsString.toString();
    }

    /**
     * Returns a sensible name for this role: the group name for group based roles,
     * or the login id for user based roles.
     *
     * @return the name for this role, or <code>null</code> if none applies
     *
     */
    @Override
    public String getName() {
        // The name comes from the principal, not the role. Roles tied to other kinds of principal,
        // or with no principal, have a null name, and callers such as Roles.getRoleByName must
        // handle that.
        if (this.relatedPrincipal instanceof IRoleGroup) {
            /* For group based roles returns the group name */
            return ((IRoleGroup) this.relatedPrincipal).getName();
        }
        if (this.relatedPrincipal instanceof IUserPrincipal) {
            /* For user based roles returns the user's login id */
            return ((IUserPrincipal) this.relatedPrincipal).getLoginId();
        }
        return null;
    }

    /**
     * Get auditable link for this role. Depending on the role, any of the following are possible:
     * <ul>
     * <li>[groupBasedRoleId, roleName]</li>
     * <li>[userBasedRoleId, userID]</li>
     * </ul>
     *
     * @return <code>AuditLink</code> object
     */
    @Override
    public AuditLink getAuditLink() {
        // Group-based roles take the group's audit link, so they carry the group id. Every other
        // role is logged under its own role id with the login id, or null.
        if (this.relatedPrincipal instanceof IRoleGroup) {
            return this.relatedPrincipal.getAuditLink();
        } else {
            return AuditLink.create(this.id, "userBasedRoleId", this.getName());
        }
    }
}
