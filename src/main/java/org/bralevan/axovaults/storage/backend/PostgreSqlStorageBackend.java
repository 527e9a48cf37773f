/*
 * Sets up the JDBC backend for PostgreSQL by passing the driver class name and a URL built from
 * the connection settings to JdbcStorageBackend.
 */
package org.bralevan.axovaults.storage.backend;

import java.util.logging.Logger;

public final class PostgreSqlStorageBackend extends JdbcStorageBackend {
    public PostgreSqlStorageBackend(String host,
                                     int port,
                                     String database,
                                     String username,
                                     String password,
                                     String table,
                                     String parameters,
                                     Logger logger) {
        super("org.postgresql.Driver", url(host, port, database, parameters), username, password, table, logger);
    }

    private static String url(String host, int port, String database, String parameters) {
        String suffix = parameters == null || parameters.isBlank() ? "" : "?" + parameters;
        return "jdbc:postgresql://" + host + ":" + port + "/" + database + suffix;
    }
}
