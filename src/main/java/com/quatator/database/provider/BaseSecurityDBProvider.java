package com.quatator.database.provider;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.security.model.IGroup;
import com.quatator.security.model.IPrincipal;
import com.quatator.security.model.IUpdateInfoAccessor;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.utils.APDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Base of the providers over the APSRS security tables: SQL building, connections shared through a
 * {@link DatabaseResourceAgent}, keys and last-update information.
 */
public abstract class BaseSecurityDBProvider {

    /** Placeholder of the time of writing in the insert and update statements. */
    private static final String LAST_UPDATE_COLUMN_NAME = "last_update";

    /** The database settings and statement normalisation. */
    protected static final DatabaseAgent databaseAgent = DatabaseAgent.get();

    /** The connection this provider works on; another provider's, once it is handed one. */
    protected DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent();

    /** Creates the model objects read from the database. */
    protected final SecurityModelFactory modelFactory = SecurityModelFactory.get();

    /** The profile on whose behalf this provider works; may be null. */
    protected ISecurityProfile currentProfile;

    /** The user recorded as making the changes, when set. */
    private IUserPrincipal user;

    /**
     * Without a profile isInUserGroup allows every principal, and getUpdateLoginId falls back to
     * the user set or "system".
     */
    protected BaseSecurityDBProvider() {
        this(null);
    }

    protected BaseSecurityDBProvider(final ISecurityProfile currentProfile) {
        this.currentProfile = currentProfile;
    }

    /**
     * Makes this provider work on the given agent's connection and transaction.
     */
    public void useDatabaseResourceAgent(final DatabaseResourceAgent agent) {
        // Ownership is checked against this provider, so when another provider opened the
        // connection, commit, rollback and close from this one do nothing.
        this.dbResourceAgent = agent;
    }

    /**
     * Records the given user as the one making the changes.
     */
    public void setUser(final IUserPrincipal user) {
        this.user = user;
    }

    protected Connection getConnection(final boolean autoCommit) throws SQLException {
        // Passes this as requester, so the first provider to ask owns the connection.
        return dbResourceAgent.getConnection(this, autoCommit);
    }

    /**
     * @return a new key from the key sequence
     */
    protected Id createKeyValue() throws SQLException {
        // Drawn on a separate connection, not the shared one; a PostgreSQL sequence value is not
        // returned on rollback, so keys can have gaps.
        Connection connection = databaseAgent.newConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(
                    databaseAgent.normalizeSQLStatement("select nextval('${db_table_prefix}security_key_seq')"));
            // nextval always yields one row, so the result of next() is not checked.
            resultSet.next();
            return new Id(resultSet.getInt(1));
        } finally {
            DBCloseObjectMgr.closeResultSet(resultSet);
            DBCloseObjectMgr.closeStatement(statement);
            DBCloseObjectMgr.closeConnection(connection);
        }
    }

    /**
     * @return the login id recorded as making the changes: the user set, else the current profile's subject,
     *         else "system"
     */
    protected String getUpdateLoginId() {
        // A user set wins over the profile's subject, which wins over "system".
        if (user != null) {
            return user.getLoginId();
        }
        if (currentProfile != null && currentProfile.getSubject() != null) {
            return currentProfile.getSubject().getLoginId();
        }
        return "system";
    }

    /**
     * Reads the last-update time and login id from the given columns into the target.
     */
    protected void transferUpdateInfo(final ResultSet resultSet, final int updateTimeColumn,
            final int updateLoginIdColumn, final IUpdateInfoAccessor target) throws SQLException {
        Timestamp updateTime = resultSet.getTimestamp(updateTimeColumn);
        // A null time stays null rather than becoming an APDate.
        target.setUpdateInfo(modelFactory.createUpdateInfo(updateTime == null ? null : new APDate(updateTime),
                resultSet.getString(updateLoginIdColumn)));
    }

    /**
     * Records on the target the change just written: now, by {@link #getUpdateLoginId()}.
     */
    protected void refreshUpdateInfo(final IUpdateInfoAccessor target) {
        // The time is taken here while last_update is written with the database's
        // CURRENT_TIMESTAMP, so the two can differ slightly.
        target.setUpdateInfo(modelFactory.createUpdateInfo(new APDate(), getUpdateLoginId()));
    }

    /**
     * @return whether the principal may be seen through the current profile: true without a profile or when the
     *         profile belongs to no user group, else when it is one of the profile's user groups or a member of one
     */
    protected boolean isInUserGroup(final IPrincipal principal) {
        if (principal == null) {
            return false;
        }
        IUserGroups userGroups = currentProfile == null ? null : currentProfile.getUserGroups();
        // An empty group list counts like no profile: every principal is visible.
        if (userGroups == null || userGroups.get().isEmpty()) {
            return true;
        }
        // A user group must itself be one of the profile's groups; any other principal must be a
        // member of one.
        return principal instanceof IUserGroup ? userGroups.isOneOf((IUserGroup) principal)
                : userGroups.isMember(principal);
    }

    protected void assignMemberToGroup(final IGroup group, final IPrincipal member) {
        // Changes only the model object; nothing is written to the database here.
        group.addMember(member);
    }

    /**
     * @return "group" for a group, "user" for any other principal, as stored in the principal type columns
     */
    protected String getTypeForPrincipal(final IPrincipal principal) {
        return principal instanceof IGroup ? "group" : "user";
    }

    /**
     * @return the key column followed by the other columns
     */
    protected static String[] combineColumnNames(final String keyColumnName, final String[] columnNames) {
        // Example: ("id", {"a", "b"}) gives {"id", "a", "b"}.
        String[] combined = new String[columnNames.length + 1];
        combined[0] = keyColumnName;
        System.arraycopy(columnNames, 0, combined, 1, columnNames.length);
        return combined;
    }

    /**
     * @return "select key, columns from table where key=?"; with a null key "select columns from table"
     */
    protected static String buildSelectStatement(final String tableName, final String keyColumnName,
            final String[] columnNames) {
        // A null key selects every row, and no key column is included.
        if (keyColumnName == null) {
            return "select " + String.join(", ", columnNames) + " from ${db_table_prefix}" + tableName;
        }
        // Example: ("user", "user_id", {"name"}) gives "select user_id, name from
        // ${db_table_prefix}user where user_id=?"; the prefix is put in later by
        // normalizeSQLStatement.
        return "select " + keyColumnName + ", " + String.join(", ", columnNames) + " from ${db_table_prefix}"
                + tableName + " where " + keyColumnName + "=?";
    }

    /**
     * @return an insert of the key and the columns, with the current time written into last_update
     */
    protected static String buildInsertStatement(final String tableName, final String keyColumnName,
            final String[] columnNames) {
        // The key is parameter 1. last_update takes no parameter, so later indexes skip it:
        // {"name", "last_update", "login"} gives "values (?, ?, CURRENT_TIMESTAMP, ?)", with name
        // bound at 2 and login at 3.
        StringBuilder values = new StringBuilder("?");
        for (String columnName : columnNames) {
            values.append(", ").append(valueFor(columnName));
        }
        return "insert into ${db_table_prefix}" + tableName + " (" + keyColumnName + ", "
                + String.join(", ", columnNames) + ") values (" + values + ")";
    }

    /**
     * @return an update of the columns, last_update set to the current time, where key=? (bound last)
     */
    protected static String buildUpdateStatement(final String tableName, final String keyColumnName,
            final String[] columnNames) {
        StringBuilder assignments = new StringBuilder();
        for (String columnName : columnNames) {
            if (assignments.length() > 0) {
                assignments.append(", ");
            }
            assignments.append(columnName).append('=').append(valueFor(columnName));
        }
        // The key is bound after the column values: {"name", "last_update"} gives "set name=?,
        // last_update=CURRENT_TIMESTAMP where id=?", with the key at 2.
        return "update ${db_table_prefix}" + tableName + " set " + assignments + " where " + keyColumnName + "=?";
    }

    /**
     * @return a delete of the rows matching every key
     */
    protected static String buildDeleteStatement(final String tableName, final String[] keyColumnNames) {
        // Needs at least one key column. Example: {"group_id", "member_id"} gives "where
        // group_id=? and member_id=?".
        return "delete from ${db_table_prefix}" + tableName + " where " + String.join("=? and ", keyColumnNames)
                + "=?";
    }

    private static String valueFor(final String columnName) {
        // Exact, case-sensitive match, so only a column named exactly "last_update" gets the
        // timestamp.
        return LAST_UPDATE_COLUMN_NAME.equals(columnName) ? "CURRENT_TIMESTAMP" : "?";
    }
}
