/*
 * Declares a serializable collection of user groups, read as a whole or for one principal: that
 * principal's groups, their names and ids, and one primary group.
 */
package com.quatator.security.model;

import com.quatator.id.Id;

import java.io.Serializable;
import java.util.Set;

/**
 * IUserGroups is a collection of UserGroups.
 */
public interface IUserGroups extends Serializable {
    public boolean add(final IUserGroup userGroup);

    public boolean remove(final IUserGroup userGroup);

    /**
     * Takes a group, unlike isMember below, which takes a principal.
     */
    public boolean isOneOf(final IUserGroup userGroup);

    public boolean isMember(final IPrincipal principal);

    public Set<IUserGroup> get();

    public Set<IUserGroup> get(final IPrincipal principal);

    public Set<String> getUserGroupNames(final IPrincipal principal);

    public Set<Id> getUserGroupIds(final IPrincipal principal);

    public IUserGroup getPrimaryUserGroup(final IPrincipal principal);
}
