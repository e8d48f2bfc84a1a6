package com.quatator.audit;

import com.quatator.id.Id;

import java.io.Serializable;

/**
 * Names one party of an audited action: its key, the kind of key (such as "subjectId") and a short name, with the
 * user group the party acted in when known.
 */
public final class AuditLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Id key;
    private final String type;
    /**
     * Key and type are fixed at creation; the short name and the user group can still be filled in
     * or changed afterwards.
     */
    private String shortName;
    private Id userGroupId;
    private String userGroupName;

    private AuditLink(final Id key, final String type, final String shortName) {
        this.key = key;
        this.type = type;
        this.shortName = shortName;
    }

    public static AuditLink create(final Id key, final String type, final String shortName) {
        return new AuditLink(key, type, shortName);
    }

    /**
     * @return the link naming the system itself as the actor
     */
    public static AuditLink createSystemLink() {
        // Type and short name are both "system", so system actions can be picked out by either
        // column.
        return new AuditLink(new Id(), "system", "system");
    }

    public Id getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(final String shortName) {
        this.shortName = shortName;
    }

    public Id getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(final Id userGroupId) {
        this.userGroupId = userGroupId;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(final String userGroupName) {
        this.userGroupName = userGroupName;
    }

    @Override
    public String toString() {
        // Gives "type:key (shortName)"; the user group is left out, and appears neither here nor
        // in AuditRecord.toString.
        return type + ":" + key + " (" + shortName + ")";
    }
}
