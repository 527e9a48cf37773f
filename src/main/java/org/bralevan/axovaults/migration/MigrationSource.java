/*
 * Contract for reading another vault plugin's files: availability, root folder, scan counts, full
 * import.
 */
package org.bralevan.axovaults.migration;

import java.io.File;

public interface MigrationSource {
    MigrationPlugin plugin();

    boolean available();

    File rootDirectory();

    MigrationScanResult scan();

    MigrationImportData readVaults();
}
