package com.quatator.database;

import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connects to the APSRS database named by the db.url, db.user and db.password properties, and puts the
 * db_table_prefix property in place of ${db_table_prefix} in SQL statements.
 */
public final class DatabaseAgent {

    /**
     * Created when the class loads, so the properties are read once; later changes are not seen.
     */
    private static final DatabaseAgent SINGLETON = new DatabaseAgent();

    private final String url;
    private final String user;
    private final String password;
    private final String tablePrefix;

    private DatabaseAgent() {
        AppProperties properties = AppProperties.getAppProperties();
        url = properties.getStringProperty("db.url", "jdbc:postgresql://localhost:5432/apsrs");
        user = properties.getStringProperty("db.user", "postgres");
        password = properties.getStringProperty("db.password", "");
        tablePrefix = properties.getStringProperty("db_table_prefix", "");
    }

    public static DatabaseAgent get() {
        return SINGLETON;
    }

    public String normalizeSQLStatement(final String statement) {
        // Plain text replacement of every occurrence, without quoting.
        return statement.replace("${db_table_prefix}", tablePrefix);
    }

    /**
     * @return a new connection, in auto-commit mode
     */
    public Connection newConnection() throws SQLException {
        // A new physical connection on every call, with no pooling; the caller must close it.
        return DriverManager.getConnection(url, user, password);
    }
}
