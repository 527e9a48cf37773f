/*
 * H2 file-database variant of the JDBC backend, keeping the database at the given file and storing
 * the JSON column as CLOB.
 */
package org.bralevan.axovaults.storage.backend;

import java.io.File;
import java.util.logging.Logger;

public final class H2StorageBackend extends JdbcStorageBackend {

    private final File file;

    public H2StorageBackend(File file, String username, String password, String table, Logger logger) {
        // The URL options put H2 in MySQL compatibility mode and stop it upper-casing identifiers.
        super("org.h2.Driver", "jdbc:h2:file:" + file.getAbsolutePath() + ";MODE=MySQL;DATABASE_TO_UPPER=false", username, password, table, logger);
        this.file = file;
    }

    @Override
    public void init() {
        // The parent directories must exist before super.init opens the database; getParentFile is
        // null for a bare file name, leaving nothing to create.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        super.init();
    }

    @Override
    protected String textType() {
        return "CLOB";
    }
}
