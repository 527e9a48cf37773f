package org.bralevan.axovaults.migration;

import java.util.List;

/**
 * Everything a source read: the vaults themselves plus the counters and notes for the report.
 */
public record MigrationImportData(
        MigrationPlugin plugin,
        List<ImportedVault> vaults,
        int players,
        int items,
        int failedItems,
        List<String> notes
) {
}
