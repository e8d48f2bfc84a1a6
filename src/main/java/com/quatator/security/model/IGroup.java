/*
 * Declares a named, described group of principals with add, remove and membership checks; since a
 * group is itself an IPrincipal, one group can be passed to another's addMember.
 */
package com.quatator.security.model;

import com.quatator.id.Id;

import java.util.Set;

public interface IGroup extends IPrincipal, IUpdateInfoAccessor {
    public boolean addMember(final IPrincipal principal);

    public boolean removeMember(final IPrincipal principal);

    public boolean isMember(final IPrincipal principal);

    public Set<IPrincipal> members();

    @Override
    public String getName();

    public Set<String> getNames();

    public Set<Id> getIds();

    public void setName(final String name);

    public String getDescription();

    public void setDescription(final String description);
}
