package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.security.model.IUserGroup;

/**
 * The user group implementation. Instances of this group may be applied to Users.
 *
 */
public class UserGroup extends Group implements IUserGroup {

    private static final long serialVersionUID = 9200534115287387999L;

    /**
     * Get auditable link for this user group. A <code>UserGroup</code> looks like:
     * <ul>
     * <li>[userGroupId, groupName]</li>
     * </ul>
     *
     * @return <code>AuditLink</code> object
     */
    @Override
    public AuditLink getAuditLink() {
        // The audit entry is keyed by the group id under the "userGroupId" label, with the group
        // name as its short name.
        return AuditLink.create(this.id, "userGroupId", this.getName());
    }


}
