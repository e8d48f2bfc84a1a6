package com.quatator.security.model.impl;

import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUpdateInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the generic implementation of a security Group. It was created to act as a base class for UserGroup and RoleGroup
 * instances.
 */
public abstract class Group implements IGroup {

    private static final long serialVersionUID = 2434259351521549680L;

    /** The group id */
    protected Id id;

    /** The group name */
    protected String name;

    /** The set of group members */
    protected Set<IPrincipal> members = new HashSet<>();

    /** The group description */
    protected transient String description;

    /** Last update information. */
    protected transient IUpdateInfo updateInfo;

    /**
     * Add member the supplied group principal.
     * <p>
     *
     * @param principal
     *            the principal to be added
     * @return <code>true </code> if operation completed successfully
     *
     */
    @Override
    public boolean addMember(IPrincipal principal) {
        // Returns false when the principal is already a direct member, since the set holds each
        // principal once by equals and hashCode. Principals already nested in a sub-group are not
        // checked, so the same principal can sit both here and in a sub-group.
        return members.add(principal);
    }

    /**
     * Check the group membership for supplied principal
     * <p>
     *
     * @param principal
     *            the principal to be checked
     * @return <code>true</code> if the principal is a member of this group or of one of its sub-groups
     *
     */
    @Override
    public boolean isMember(IPrincipal principal) {
        // Direct membership is checked first so the common case needs no walk through sub-groups.
        boolean isMember = members.contains(principal);
        if (isMember) {
            return true;
        }

        // check in sub-groups
        for (IPrincipal entry : members) {
            if (entry instanceof IGroup) {
                isMember = ((IGroup) entry).isMember(principal);
                if (isMember) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get group member (copy)
     * <p>
     *
     * @return set of member for this <code>Group</code>
     *
     */
    @Override
    public Set<IPrincipal> members() {
        // Returns a shallow copy. Changes to the returned set do not affect membership, but the
        // member objects are shared.
        return new HashSet<IPrincipal>(this.members);
    }

    /**
     * Removes member from this group or from one of its sub-groups
     * <p>
     *
     * @param principal
     *            the principal to be removed
     * @return <code>true</code> if operation completed successfully
     *
     */
    @Override
    public boolean removeMember(IPrincipal principal) {
        // Only the first match is removed: a direct member is taken out here, and otherwise the
        // walk stops at the first sub-group that reports a removal. Other sub-groups holding the
        // same principal keep it.
        boolean isMember = members.remove(principal);
        if (isMember) {
            return true;
        }

        // remove from subgroup
        for (IPrincipal entry : members) {
            if (entry instanceof IGroup) {
                isMember = ((IGroup) entry).removeMember(principal);
                if (isMember) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the string representation of the object
     * <p>
     *
     * @return the string representation of the object
     *
     */
    @Override
    public String toString() {

        StringBuilder stateAsString = new StringBuilder();

        stateAsString.append("Group id:");
        stateAsString.append(this.id);
        stateAsString.append(" name:");
        stateAsString.append(this.name);
        if (this.description != null) {
            stateAsString.append(" description:");
            stateAsString.append(this.description);
        }

        // The opening and closing braces are only written when there are members, so an empty
        // group prints as "... is empty" with no braces.
        if (this.members.isEmpty()) {
            stateAsString.append(" is empty");
        } else {
            stateAsString.append(" contains members: { ");
        }

        for (IPrincipal principal : this.members) {
            stateAsString.append(" ");
            stateAsString.append(principal);
        }

        if (!this.members.isEmpty()) {
            stateAsString.append(" } ");
        }

        if (updateInfo != null) {
            stateAsString.append("Update information: ");
            stateAsString.append(updateInfo);
        }
        return stateAsString.toString();
    }

    /**
     * Set the group name
     * <p>
     *
     * @param name
     *            the name of this group
     *
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the group name
     * <p>
     *
     * @return the name for this <code>Group</code>
     *
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Return <code>true</code> if supplied object represents same principal as this one
     * <p>
     *
     * @param another
     *            the object to be tested for equality
     * @return <code>true</code> if supplied object represents same principal, <code>false</code> otherwise
     *
     */
    @Override
    public boolean equals(Object another) {

        // Equality uses only the id and accepts any IGroup, so a UserGroup and a RoleGroup with
        // the same id are equal. getId() must be non-null here, otherwise this throws
        // NullPointerException.
        if (another instanceof IGroup) {
            IGroup otherGroup = ((IGroup) another);
            return getId().equals(otherGroup.getId());
        }

        return false;

    }

    /**
     * Compares this object with the specified one by id
     * <p>
     *
     * @param another
     *            the object to be tested
     * @return 0 if equals another; negative if this object is less than another or another is not a group, positive if greater
     *
     */
    @Override
    public int compareTo(IPrincipal another) {

        // Any non-group principal sorts before nothing: this always returns -1 for it, so
        // comparing a group with a user is not symmetric.
        if (another instanceof IGroup) {
            return getId().compareTo(another.getId());
        }

        return -1;
    }

    /**
     * Gets the hash code for the object.
     * <p>
     *
     * @return The hash code for the object.
     */
    @Override
    public int hashCode() {
        // Must stay consistent with equals, which is why it hashes the id. A null id throws here,
        // so the id must be set before the group goes into a HashSet. Changing the id afterwards
        // strands the group in its hash bucket.
        return this.id.hashCode();
    }

    /**
     * Gets the principal identification
     * <p>
     *
     * @return the id for this principal
     *
     */
    @Override
    public Id getId() {
        return id;
    }

    /**
     * Set the id for the object
     * <p>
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
     * Returns the descriptions attached to this group
     * <p>
     *
     * @return Returns the desc.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description attached to this group
     * <p>
     *
     * @param description
     *            The description to set.
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the group names
     * <p>
     *
     * @return set of names for this group
     *
     */
    @Override
    public Set<String> getNames() {

        Set<String> names = new HashSet<>();
        // The result includes this group's own name plus the names of all nested groups, with
        // duplicates folded together. A null name is added as a null element.
        names.add(this.getName());

        // get names for subgroups
        Iterator<IPrincipal> it = this.members.iterator();
        while (it.hasNext()) {
            IPrincipal entry = it.next();
            if (entry instanceof IGroup) {
                names.addAll(((IGroup) entry).getNames());
            }
        }

        return names;
    }

    /**
     * Get the group ids
     * <p>
     *
     * @return set of ids for this group
     *
     */
    @Override
    public Set<Id> getIds() {

        // Like getNames, this collects ids from this group and every nested group, with no guard
        // against cycles.
        Set<Id> ids = new HashSet<>();
        ids.add(this.getId());

        // get ids for subgroups
        for (IPrincipal entry : this.members) {
            if (entry instanceof IGroup) {
                ids.addAll(((IGroup) entry).getIds());
            }
        }

        return ids;

    }

    /**
     * Returns the update info about who last updated this object and when.
     * <p>
     *
     * @return update information.
     */
    @Override
    public IUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Sets who last updated this object and when.
     * <p>
     *
     * @param updateInfo
     *            update information.
     */
    @Override
    public void setUpdateInfo(IUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }
}
