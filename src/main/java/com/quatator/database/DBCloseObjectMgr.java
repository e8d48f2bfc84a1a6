/*
 * Lets finally blocks, such as the one in BaseSecurityDBProvider.createKeyValue, close a result
 * set, statement and connection in turn, because a failure closing one is swallowed and does not
 * skip the rest.
 */
package com.quatator.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes JDBC objects quietly: null is ignored and a failure to close is only logged.
 */
public final class DBCloseObjectMgr {

    private static final Logger LOGGER = Logger.getLogger(DBCloseObjectMgr.class.getPackage().getName());

    private DBCloseObjectMgr() {
    }

    public static void closeResultSet(final ResultSet resultSet) {
        close(resultSet);
    }

    public static void closeStatement(final Statement statement) {
        close(statement);
    }

    public static void closeConnection(final Connection connection) {
        close(connection);
    }

    private static void close(final AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception exception) {
                // Logged at FINE only, so close failures stay hidden unless that level is enabled
                // for the package logger.
                LOGGER.log(Level.FINE, "Unable to close a database object", exception);
            }
        }
    }
}
