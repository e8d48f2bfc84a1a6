package com.quatator.security.provider;

import com.quatator.utils.ArrayHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group is composed of one or more subjects (groups or principals) as
 * participants. By definition each group has a <code>root group
 * participant</code>. This root participant though listed as a participant is
 * not actually a participant but rather an identifier for the group itself. It
 * also serves the purpose of being a unique identifier for the group itself in
 * environments where such a unique identifier is useful.
 */
public class GroupParticipants {
    /**
     * Each group has a root participant. This participant which is not actually
     * a participant, has the same group id and principal id and serves to
     * uniquely identify the group and serve as a unique identifier for the
     * group. This provides a way of uniquely identifying each group in
     * environments where needed.
     */
    private GroupParticipant rootGroupParticipant;

    /** A list of all of the actual participants for this group. */
    private GroupParticipant[] groupParticipants;

    /**
     * Creates an instance based on the provided result set. The method works
     * via the column index and therefore the columns of the underlying result
     * set need to be in this order:
     *
     * <pre>
     * groupId - Integer
     * principalId - Integer
     * principalType - java.sql.Types.VARCHAR
     * </pre>
     *
     * @param resultSet
     *            A reference to the result set which contains the data of the
     *            group participants. All of its rows are read.
     * @throws SQLException
     *             Thrown if anything goes wrong.
     */
    public GroupParticipants(final ResultSet resultSet) throws SQLException {
        final List<GroupParticipant> participants = new ArrayList<GroupParticipant>();
        while (resultSet.next()) {
            // Columns are read by position, 1 to 3, so the query must select the group id,
            // principal id and type in that order. SQL NULL ints come back as 0.
            final GroupParticipant groupParticipant = new GroupParticipant(resultSet.getInt(1), resultSet.getInt(2),
                    resultSet.getString(3));
            if (groupParticipant.isRoot()) {
                // The last root row wins if several appear. If none appears, the root stays null.
                rootGroupParticipant = groupParticipant;
            } else {
                participants.add(groupParticipant);
            }
        }
        // The root is kept out of this array, so it holds only real participants. It is empty, not
        // null, when no other rows exist.
        groupParticipants = ArrayHelper.copyToArray(participants, GroupParticipant.class);
    }

    /**
     * Returns the root group participant.
     *
     * @return Returns the root group participant.
     */
    public GroupParticipant getRootGroupParticipant() {
        // This may be null when the result set held no root row.
        return rootGroupParticipant;
    }

    /**
     * Returns all of the group participants.
     *
     * @return Returns all of the group participants.
     */
    public GroupParticipant[] getGroupParticipants() {
        return groupParticipants;
    }
}
