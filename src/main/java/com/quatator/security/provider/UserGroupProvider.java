package com.quatator.security.provider;

import com.quatator.database.provider.BaseSecurityDBProvider;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class UserGroupProvider extends BaseSecurityDBProvider {

    private static final String USER_GROUP_TABLE_NAME = "usergroup";
    private static final String KEY_COLUMN_NAME = "usergroup_id";
    private static final String[] USER_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST = { "usergroup_name", "usergroup_description",
                                                                               "last_update_by", "last_update" };

    private static final String SELECT_USER_GROUP_STATEMENT = databaseAgent.normalizeSQLStatement(buildSelectStatement(USER_GROUP_TABLE_NAME,KEY_COLUMN_NAME, USER_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST)
    );

    private static final String SELECT_ALL_USER_GROUPS_STATEMENT = databaseAgent.normalizeSQLStatement(
        "select usergroup_id from ${db_table_prefix}usergroup"
    );

    private static final String INSERT_USER_GROUP_STATEMENT = databaseAgent.normalizeSQLStatement(buildInsertStatement(USER_GROUP_TABLE_NAME,KEY_COLUMN_NAME, USER_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST)
    );

    private static final String UPDATE_USER_GROUP_STATEMENT = databaseAgent.normalizeSQLStatement(buildUpdateStatement(USER_GROUP_TABLE_NAME,KEY_COLUMN_NAME, USER_GROUP_TABLE_NON_KEY_COLUMN_NAME_LIST)
    );

    private static final String DELETE_USER_GROUP_STATEMENT = databaseAgent.normalizeSQLStatement(buildDeleteStatement(USER_GROUP_TABLE_NAME,new String[]{KEY_COLUMN_NAME})
    );

    private static final String USER_GROUP_MEMBER_TABLE_NAME = "usergroupmember";
    private static final String[] USER_GROUP_MEMBER_TABLE_NON_KEY_COLUMN_NAME_LIST
        = {"member_id", "member_type"};

    private static final String SELECT_USER_GROUP_MEMBER_STATEMENT = databaseAgent.normalizeSQLStatement(
        buildSelectStatement(USER_GROUP_MEMBER_TABLE_NAME
            , KEY_COLUMN_NAME, USER_GROUP_MEMBER_TABLE_NON_KEY_COLUMN_NAME_LIST)
    );

    private static final String SELECT_USER_GROUP_MEMBER_BY_PRINCIPAL_STATEMENT = databaseAgent.normalizeSQLStatement(
        "select usergroup_id from ${db_table_prefix}usergroupmember where member_id=? and member_type='user'"
    );

    private static final String INSERT_USER_GROUP_MEMBER_STATEMENT = databaseAgent.normalizeSQLStatement(
        buildInsertStatement(USER_GROUP_MEMBER_TABLE_NAME
        , KEY_COLUMN_NAME, USER_GROUP_MEMBER_TABLE_NON_KEY_COLUMN_NAME_LIST)
    );

    private static final String DELETE_USER_GROUP_MEMBER_STATEMENT = databaseAgent.normalizeSQLStatement(
        buildDeleteStatement(USER_GROUP_MEMBER_TABLE_NAME,new String[]{KEY_COLUMN_NAME})
    );

    private static final String DELETE_MEMBER_ON_USER_GROUP_STATEMENT = databaseAgent.normalizeSQLStatement(
        "delete from ${db_table_prefix}usergroupmember where usergroup_id=? and member_id=? and member_type=?"
    );

    private static final String DELETE_MEMBERSHIP_FROM_USER_GROUPS_STATEMENT = databaseAgent.normalizeSQLStatement(
        "delete from ${db_table_prefix}usergroupmember where member_id=? and member_type=?"
    );

    private final SubjectProvider subjectProvider;

    public UserGroupProvider(ISecurityProfile securityProfile) {
        super(securityProfile);
        subjectProvider = new SubjectProvider(securityProfile);
    }

    public void addUserGroup(IUserGroup userGroup)
        throws SecurityException {

        try {
            // The id is assigned to the model before the insert, so a failed insert leaves the
            // object holding an id that has no row.
            Id userGroupId = createKeyValue();
            userGroup.setId(userGroupId);
            
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_USER_GROUP_STATEMENT);
            // Parameter order follows buildInsertStatement: the key first, then the non-key
            // columns in list order. Only four placeholders are bound, so last_update is
            // presumably filled by the builder itself; refreshUpdateInfo reads it back after the
            // commit.
            pstmt.setInt(1, userGroupId.intValue());
            pstmt.setString(2, userGroup.getName());
            pstmt.setString(3, userGroup.getDescription());
            pstmt.setString(4, getUpdateLoginId());
            pstmt.executeUpdate();

            // The commit comes before refreshUpdateInfo, so the modification data is read back
            // from committed state.
            dbResourceAgent.commit(this);
            
            // reload the modification info written by the insert
            refreshUpdateInfo(userGroup);

        }
        catch (SQLException exception) {
            dbResourceAgent.rollback(this);

            ExceptionLogger.log(exception, this.getClass(), "addUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    public void modifyUserGroup(IUserGroup userGroup)
        throws SecurityException {

        try {
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(UPDATE_USER_GROUP_STATEMENT);
            pstmt.setString(1, userGroup.getName());
            pstmt.setString(2, userGroup.getDescription());
            pstmt.setString(3, getUpdateLoginId());
            // For an update the key binds last, after the three non-key values, matching the where
            // clause produced by buildUpdateStatement.
            pstmt.setInt(4, userGroup.getId().intValue());
            pstmt.executeUpdate();

            dbResourceAgent.commit(this);

            // reload the modification info written by the update
            refreshUpdateInfo(userGroup);
        }
        catch (SQLException exception) {
            dbResourceAgent.rollback(this);

            ExceptionLogger.log(exception, this.getClass(), "modifyUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    public void removeUserGroup(Id userGroupId)
        throws SecurityException {

        try {
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_USER_GROUP_STATEMENT);
            pstmt.setInt(1, userGroupId.intValue());
            pstmt.executeUpdate();

            // Deletes all membership rows owned by the group. All three deletes run before the
            // single commit, so a failure in any of them rolls back the others.
            pstmt = dbResourceAgent.getPreparedStatement(DELETE_USER_GROUP_MEMBER_STATEMENT);
            pstmt.setInt(1, userGroupId.intValue());
            pstmt.executeUpdate();

            // This clears rows where the removed group was itself a member of other groups. The
            // group id is bound as member_id with the type "group". It must match what
            // getTypeForPrincipal returns for groups, or these rows are left behind.
            pstmt = dbResourceAgent.getPreparedStatement(DELETE_MEMBERSHIP_FROM_USER_GROUPS_STATEMENT);
            pstmt.setInt(1, userGroupId.intValue());
            pstmt.setString(2, "group");
            pstmt.executeUpdate();

            dbResourceAgent.commit(this);
        }
        catch (SQLException exception) {
            dbResourceAgent.rollback(this);

            ExceptionLogger.log(exception, this.getClass(), "removeUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    /**
     * Returns the user group with the given id, or null if it does not exist.
     * @param groupId The id of the user group.
     * @param loadMembers True if and only if member user principals are to be loaded.
     * @param loadGroups True if and only if nested user groups are to be loaded.
     * @return The user group, or null.
     * @throws SecurityException
     */
    public IUserGroup getUserGroup(Id groupId, boolean loadMembers, boolean loadGroups)
        throws SecurityException {

        return getUserGroup(groupId, loadMembers, null, true, loadGroups, new HashSet<Id>());
    }

    /**
     * Worker for all group lookups. It recurses into nested groups with
     * closeResourcesOnExit=false, so the shared connection stays open until the outermost call's
     * finally closes it. groupsOnPath holds the groups being loaded by the calls above this one: a
     * group met again among them, as in a cycle, is loaded without its nested groups, so the
     * recursion ends.
     */
    private IUserGroup getUserGroup(Id groupId, boolean loadMembers, IUserPrincipal userPrincipalOfInterest, boolean closeResourcesOnExit, boolean loadGroups, Set<Id> groupsOnPath)
        throws SecurityException {

        final boolean enteredPath = groupsOnPath.add(groupId);
        try {
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_USER_GROUP_STATEMENT);
            pstmt.setInt(1, groupId.intValue());
            ResultSet userGroupResultSet = dbResourceAgent.executeQuery(pstmt);

            if (!userGroupResultSet.next()) {
                return null;
            }

            IUserGroup mainUserGroup = modelFactory.createUserGroup(groupId);
            mainUserGroup.setName(userGroupResultSet.getString(2));
            mainUserGroup.setDescription(userGroupResultSet.getString(3));
            // The column indexes follow the select built from the non-key list: 1 id, 2 name, 3
            // description, 4 last_update_by, 5 last_update.
            transferUpdateInfo(userGroupResultSet, 5, 4, mainUserGroup);

            // With neither members nor nested groups requested nor a principal to look for, the
            // member query would have no use, so only the group row is returned.
            if(!loadMembers && !loadGroups && userPrincipalOfInterest==null){
            	return(mainUserGroup);
            }
            
            pstmt = dbResourceAgent.getPreparedStatement(SELECT_USER_GROUP_MEMBER_STATEMENT);
            pstmt.setInt(1, groupId.intValue());
            ResultSet userGroupMemberResultSet = dbResourceAgent.executeQuery(pstmt);

            // collect subjects within this user group and the subgroups for later use to lookup
            // corresponding sub-user groups and subject principals
            GroupParticipants groupParticipants = new GroupParticipants(userGroupMemberResultSet);
            GroupParticipant[] groupMembers = groupParticipants.getGroupParticipants();
            
            // NOTE on this flag: userPrincipalOfInterest is NULL if the caller does not really wish to know if
            // the userPrincipalOfInterest is in the group. In any event, if a new group membership is found,
            // we have to keep track of that and potentially add the new group to the user.
            boolean foundSpecificUserPrincipalOfInterest=false;

            for (int i = 0; i < groupMembers.length; i++) {
				GroupParticipant groupParticipant = groupMembers[i];

				// A group-type member is only expanded when loadGroups is true. Otherwise it falls
				// through to the branch below and is treated like any other principal id,
				// including being compared against userPrincipalOfInterest.
				if (groupParticipant.isGroupType() && loadGroups) {
					// recursive lookup for nested user groups
					IUserGroup nestedUserGroup = getUserGroup(groupParticipant.getPrincipalId(), loadMembers, userPrincipalOfInterest,
							false, !groupsOnPath.contains(groupParticipant.getPrincipalId()), groupsOnPath);
					// A nested id with no usergroup row makes the recursive call return null, and
					// that null is still added as a member.
					mainUserGroup.addMember(nestedUserGroup);
				}
				else {
					if(loadMembers) {
						// add member principals if specified to do so
						subjectProvider.useDatabaseResourceAgent(dbResourceAgent);
						ISubject subject = subjectProvider.getSubject(groupParticipant.getPrincipalId());
	
						// subjects may have been removed from the db; skip those that no longer exist
						if (subject != null) {
							mainUserGroup.addMember(subject.getPrincipal());
						}
					}
					// if we are interested in one user and have not found it yet, then see if
					// this member is the current user of interest
					if(userPrincipalOfInterest!=null && (!foundSpecificUserPrincipalOfInterest)){
						// Only a user member is compared, so a group member whose id equals the
						// user's id does not match when loadGroups is false.
						if(!groupParticipant.isGroupType() && groupParticipant.getPrincipalId().equals(userPrincipalOfInterest.getId())) {
							foundSpecificUserPrincipalOfInterest=true; //found the member!
						}
					}
				}
			}
            // since we now know if the user of interest is a member of this group, we will add
            // the group to the user that we are interested in
            if(foundSpecificUserPrincipalOfInterest){
            	// Direct membership is recorded on the user principal itself, so callers of
            	// getUserGroups(Id, ...) get a user whose group list reflects what was found.
            	assignMemberToGroup(mainUserGroup,userPrincipalOfInterest);
            }

            return mainUserGroup;
        }
        catch (SQLException exception) {
            ExceptionLogger.log(exception, this.getClass(), "getUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            if (enteredPath) {
                groupsOnPath.remove(groupId);
            }
            if (closeResourcesOnExit) {
                dbResourceAgent.closeDatabaseResources(this);
            }
        }
    }

    /**
     * Returns a set containing the user groups that pass isInUserGroup.
     * @param loadMemberUserPrincipals True if and only if member user principals are to be loaded.
     * @return A set containing the user groups that pass isInUserGroup.
     * @throws SecurityException
     */
    public Set<IUserGroup> getUserGroups(boolean loadMemberUserPrincipals)
        throws SecurityException {

        try {
            getConnection(false);
            subjectProvider.useDatabaseResourceAgent(dbResourceAgent);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_ALL_USER_GROUPS_STATEMENT);
            ResultSet userGroupResultSet = dbResourceAgent.executeQuery(pstmt);

            Set<IUserGroup> userGroups = new HashSet<IUserGroup>();
            while (userGroupResultSet.next()) {
                Id userGroupId = new Id(userGroupResultSet.getInt(1));
                IUserGroup userGroup = getUserGroup(userGroupId, loadMemberUserPrincipals, 
                        null, false, true, new HashSet<Id>());

                // A group id that vanished between the two queries yields null here. isInUserGroup
                // then decides whether that null is kept or skipped.
                if(isInUserGroup(userGroup)) {
                    userGroups.add(userGroup);
                }
            }

            return userGroups;
        }
        catch (SQLException exception) {
            ExceptionLogger.log(exception, this.getClass(), "getUserGroups");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }
    
    /**
     * Returns a set containing the user groups to which the specified user is a member.
     * @param userId The user id of the user whose groups are being sought.
     * @param loadMemberUserPrincipals True if and only if member user principals are to be loaded.
     * @return A set containing the user groups to which the specified user is a member.
     * @throws SecurityException
     */
    public IUserGroups getUserGroups(Id userId, boolean loadMemberUserPrincipals)
        throws SecurityException {

        try {
            getConnection(false);
            subjectProvider.useDatabaseResourceAgent(dbResourceAgent);

            // A missing subject belongs to no group.
            ISubject subject = subjectProvider.getSubject(userId);
            if (subject == null) {
                return modelFactory.createUserGroups();
            }
            IUserPrincipal user = subject.getPrincipal();
            
            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_USER_GROUP_MEMBER_BY_PRINCIPAL_STATEMENT);
            pstmt.setInt(1, userId.intValue());
            ResultSet userGroupResultSet = dbResourceAgent.executeQuery(pstmt);

            IUserGroups userGroups = modelFactory.createUserGroups();
            while (userGroupResultSet.next()) {
                Id userGroupId = new Id(userGroupResultSet.getInt(1));
                IUserGroup userGroup = getUserGroup(userGroupId, loadMemberUserPrincipals, 
                		user, false, true, new HashSet<Id>());
                // Rows in usergroupmember can point at groups whose usergroup row no longer
                // exists; those are skipped.
                if(userGroup!=null){
                	userGroups.add(userGroup);
                }
            }
            return userGroups;
        }
        catch (SQLException exception) {
            ExceptionLogger.log(exception, this.getClass(), "getUserGroups");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }    

    /**
     * Returns a set containing the user groups to which the specified user is a member.
     * Calls getUserGroups(userId,true).
     * @param userId The user id of the user whose groups are being sought.
     * @return A set containing the user groups to which the specified user is a member.
     * @throws SecurityException
     */
    public IUserGroups getUserGroups(Id userId)
        throws SecurityException {
    	return(getUserGroups(userId,true));
    }

    /**
     * Despite the parameter name, the id is looked up as a group id. Nested groups are always
     * loaded.
     */
    public IUserGroup getUserGroup(Id userId, boolean loadMemberUserPrincipals)
        throws SecurityException {

        return getUserGroup(userId, loadMemberUserPrincipals, null, true, true, new HashSet<Id>());
    }

    public void addMemberToUserGroup(Id groupId, IPrincipal member)
        throws SecurityException {

        try {
            // first remove any previous association that this member has with the target user
            // group so duplicate entries aren't created
            removeMemberFromUserGroup(groupId, member);
    		
            // A new connection is needed because removeMemberFromUserGroup already closed the one
            // it used.
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_USER_GROUP_MEMBER_STATEMENT);
            pstmt.setInt(1, groupId.intValue());
            pstmt.setInt(2, member.getId().intValue());
            pstmt.setString(3, getTypeForPrincipal(member));
            pstmt.executeUpdate();

            dbResourceAgent.commit(this);
        }
        catch (SQLException exception) {
            dbResourceAgent.rollback(this);

            ExceptionLogger.log(exception, this.getClass(), "addMemberToUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

    public void removeMemberFromUserGroup(Id groupId, IPrincipal member)
        throws SecurityException {

        try {
            getConnection(false);

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_MEMBER_ON_USER_GROUP_STATEMENT);
            pstmt.setInt(1, groupId.intValue());
            pstmt.setInt(2, member.getId().intValue());
            // The type is part of the key, so a user and a group sharing an id stay separate rows.
            pstmt.setString(3, getTypeForPrincipal(member));
            pstmt.executeUpdate();

            dbResourceAgent.commit(this);
        }
        catch (SQLException exception) {
            dbResourceAgent.rollback(this);

            ExceptionLogger.log(exception, this.getClass(), "removeMemberFromUserGroup");
            throw SecurityException.createSecurityException(exception);
        }
        finally {
            dbResourceAgent.closeDatabaseResources(this);
        }
    }

}
