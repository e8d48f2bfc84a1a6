package com.quatator.security.model;

import java.io.Serializable;
import java.util.Set;

/**
 * IRole represents a singular role which is associated to a single principal.
 */
public interface IRole extends IStandardIdentity, Serializable, Cloneable {

    /**
     * get name of the role.
     * 
     * @return the role name.
     */
    public String getName();

    /**
     * Set the principal for this role.
     * 
     * @param principal
     * @return true if the principal for this role is set.
     */
    public boolean setPrincipal(final IPrincipal principal);

    /**
     * get the principal.
     * 
     * @return returns the principal.
     */
    public IPrincipal getPrincipal();

    /**
     * Add a permission to the role.
     * 
     * @param permission
     * @return true if permission is added.
     */
    public boolean addPermission(final IPermission permission);

    /**
     * remove a permission.
     * 
     * @param permission
     * @return true if the permission is removed.
     */
    public boolean removePermission(final IPermission permission);

    /**
     * check if a permission is allowed.
     * 
     * @param permission
     * @return true if permission exists.
     */
    public boolean checkPermission(final IPermission permission);

    /**
     * get permissions.
     * 
     * @return the set of permissions.
     */
    public Set<IPermission> permissions();

    /**
     * Redeclared so that implementations must provide a readable form of the role.
     */
    @Override
    public String toString();
}
