/*
 * Declares a serializable collection of IRole entries, queried per principal: its roles, role
 * names, permissions and permission names, and whether it holds a given role or permission.
 */
package com.quatator.security.model;

import com.quatator.id.Id;

import java.io.Serializable;
import java.util.Set;

public interface IRoles extends Serializable {
    public boolean add(final IRole role);

    public boolean remove(final IRole role);

    public Set<IPermission> getPermissions(final IPrincipal principal);

    public boolean checkPermission(final IPrincipal principal, final IPermission permission);

    /**
     * Name-based overload for callers that hold only a permission name rather than an IPermission.
     */
    public boolean checkPermission(final IPrincipal principal, final String permissionName);

    @Override
    public String toString();

    public IRole[] getRoles();

    public IRole[] getRoles(final IPrincipal principal);

    public IRole getRoleByName(final IPrincipal principal, final String roleName);

    public boolean isUserInRole(final IPrincipal principal, final Id roleId);

    public boolean isUserInRole(final IPrincipal principal, final String roleName);

    public Set<String> getRoleNames(final IPrincipal principal);

    public Set<String> getPermissionNames(final IPrincipal principal);
}
