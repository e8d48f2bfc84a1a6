package com.quatator.security.provider;

import com.quatator.id.Id;

/**
 * Represents a principal or group that is a participant of a group.
 */
public class GroupParticipant {

    /** The group id for this participant. */
    private final Id groupId;

    /**
     * The id of the principal participant for this group. This could be a
     * subject if principal type is "subject" and it could be a group if
     * principal type is "group".
     */
    private final Id principalId;

    /** The type of principal being a group participant. */
    private final String principalType;

    /**
     * Creates an instance based on result set information.
     *
     * @param groupId
     *            The group id for this participant.
     * @param principalId
     *            The id of the principal participant for this group. This could
     *            a subject if principal type is "subject" and it could be a
     *            group if principal type is "group".
     * @param principalType
     *            The type of principal being a group participant.
     */
    public GroupParticipant(final int groupId, final int principalId, final String principalType) {
        // Both ints are wrapped as Id values, so isRoot compares them with Id.equals rather than
        // as raw ints.
        super();
        this.groupId = new Id(groupId);
        this.principalId = new Id(principalId);
        this.principalType = principalType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Output is for logging only, for example "Group participant: group id=5, principal id=5,
        // type=group".
        return "Group participant: group id=" + groupId + ", principal id=" + principalId + ", type=" + principalType;
    }

    /**
     * Returns true if the provided type of principal is a group.
     *
     * @param princpalType
     *            The principal type.
     * @return <code>true</code> if the provided type of principal is a group.
     */
    public static boolean isGroupType(final String princpalType) {
        // Surrounding whitespace is ignored, which suits fixed-width CHAR columns, but the match
        // is case-sensitive. A null type throws NullPointerException.
        return princpalType.trim().equals("group");
    }

    /**
     * Returns true if the principal type of this group participation is a
     * group.
     *
     * @return <code>true</code> if the principal type is a group.
     */
    public boolean isGroupType() {
        return isGroupType(principalType);
    }

    /**
     * Determine if the group participant that this object represents is the
     * root of the group.

     * @return <code>true</code> if the group participant that this object
     * represents is the root of the group.
     */
    public boolean isRoot() {
        // A root row points a group at itself. Equal ids with a type other than "group" are an
        // ordinary participant, not the root.
        return groupId.equals(principalId) && isGroupType();
    }

    /**
     * Returns the group id for this participant.
     *
     * @return Returns the group id for this participant.
     */
    public Id getGroupId() {
        return groupId;
    }

    /**
     * Returns the id of the principal participant for this group. This could be
     * a subject if principal type is "subject" and it could be a group if
     * principal type is "group".
     *
     * @return Returns The id of the principal participant for this group.
     */
    public Id getPrincipalId() {
        return principalId;
    }

    /**
     * Returns the type of principal being a group participant.
     *
     * @return Returns the type of principal being a group participant.
     */
    public String getPrincipalType() {
        return principalType;
    }

}
