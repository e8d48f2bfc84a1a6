package com.quatator.security.model.impl;

import com.quatator.audit.AuditLink;
import com.quatator.security.model.IRoleGroup;

/**
 * The generic role group implementation definition.  Instances of this group may be applied to Users and UserGroups.
 *
 */
public class RoleGroup extends Group implements IRoleGroup {

    private static final long serialVersionUID = 123806384534796832L;

    /**
     * Get auditable link for this role group. A <code>RoleGroup</code> looks like:
     * <ul>
     * <li>[groupBasedRoleId, roleName]</li>
     * </ul>
     *
     * @return <code>AuditLink</code> object
     */
    @Override
    public AuditLink getAuditLink() {
        // The audit entry is keyed by the group id under the "groupBasedRoleId" label, the same
        // link that Role.getAuditLink reuses for group-based roles.
        return AuditLink.create(this.id, "groupBasedRoleId", this.getName());
    }
}
