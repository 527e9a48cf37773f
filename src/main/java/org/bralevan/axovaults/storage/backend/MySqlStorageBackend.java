/*
 * MySQL variant of the JDBC backend, built from host, port and database, storing the JSON as
 * LONGTEXT.
 */
package org.bralevan.axovaults.storage.backend;

import java.util.logging.Logger;

public final class MySqlStorageBackend extends JdbcStorageBackend {

    public MySqlStorageBackend(String host, int port, String database, String username, String password, String table, String parameters, Logger logger) {
        super("com.mysql.cj.jdbc.Driver", url(host, port, database, parameters), username, password, table, logger);
    }

    @Override
    protected String textType() {
        return "LONGTEXT";
    }

    private static String url(String host, int port, String database, String parameters) {
        String suffix = parameters == null || parameters.isBlank() ? "" : "?" + parameters;
        return "jdbc:mysql://" + host + ":" + port + "/" + database + suffix;
    }
}
