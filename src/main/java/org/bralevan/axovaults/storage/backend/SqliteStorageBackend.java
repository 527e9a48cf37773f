/*
 * Sets up the JDBC backend for a SQLite database file with empty credentials, and makes sure the
 * file's parent directory exists before the superclass initialises the connection.
 */
package org.bralevan.axovaults.storage.backend;

import java.io.File;
import java.util.logging.Logger;

public final class SqliteStorageBackend extends JdbcStorageBackend {
    private final File file;

    public SqliteStorageBackend(File file, String table, Logger logger) {
        super("org.sqlite.JDBC", "jdbc:sqlite:" + file.getAbsolutePath(), "", "", table, logger);
        this.file = file;
    }

    @Override
    public void init() {
        // SQLite cannot create a database file in a directory that does not exist, so the
        // directories are created before super.init opens it.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        super.init();
    }
}
