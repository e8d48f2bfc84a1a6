package com.quatator.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One connection, with the statements prepared on it, shared by every provider that is handed this agent.
 * The provider that opened the connection owns it: commit, rollback and closeDatabaseResources act only for the
 * owner, so work done by providers sharing the agent commits or rolls back with the owner's transaction.
 */
public final class DatabaseResourceAgent {

    private static final Logger LOGGER = Logger.getLogger(DatabaseResourceAgent.class.getPackage().getName());

    private Connection connection;
    /**
     * Compared by identity, so only the very object that opened the connection counts as owner.
     */
    private Object owner;
    private final List<Statement> statements = new ArrayList<>();

    /**
     * Opens the connection, owned by the requester, unless it is open already; then it is returned as it is.
     */
    public Connection getConnection(final Object requester, final boolean autoCommit) throws SQLException {
        // Only the first requester's autoCommit takes effect; later requesters get the connection
        // as it is.
        if (connection == null) {
            connection = DatabaseAgent.get().newConnection();
            connection.setAutoCommit(autoCommit);
            owner = requester;
        }
        return connection;
    }

    public PreparedStatement getPreparedStatement(final String statement) throws SQLException {
        // Needs getConnection first, else connection is null and this throws NullPointerException.
        // Statements are kept so the owner's close closes them.
        PreparedStatement preparedStatement = connection.prepareStatement(statement);
        statements.add(preparedStatement);
        return preparedStatement;
    }

    public ResultSet executeQuery(final PreparedStatement preparedStatement) throws SQLException {
        return preparedStatement.executeQuery();
    }

    public void commit(final Object requester) throws SQLException {
        // A call from a non-owner does nothing, so shared work is committed only when the owner
        // commits.
        if (requester == owner && connection != null && !connection.getAutoCommit()) {
            connection.commit();
        }
    }

    public void rollback(final Object requester) {
        if (requester == owner && connection != null) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException exception) {
                LOGGER.log(Level.WARNING, "Unable to roll back", exception);
            }
        }
    }

    /**
     * For the owner: closes the statements and the connection, rolling back whatever was not committed.
     */
    public void closeDatabaseResources(final Object requester) {
        if (requester != owner || connection == null) {
            return;
        }
        for (Statement statement : statements) {
            DBCloseObjectMgr.closeStatement(statement);
        }
        statements.clear();
        // Rolls back before closing, so anything not yet committed is discarded; after a commit
        // there is nothing left to undo.
        rollback(requester);
        DBCloseObjectMgr.closeConnection(connection);
        // Cleared so the next getConnection opens a fresh connection, owned by its requester.
        connection = null;
        owner = null;
    }
}
