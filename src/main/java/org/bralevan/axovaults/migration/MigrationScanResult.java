package org.bralevan.axovaults.migration;

import java.util.List;

/**
 * Counts read from a source without writing anything; source names where the data came from.
 */
public record MigrationScanResult(
        MigrationPlugin plugin,
        boolean available,
        String source,
        int players,
        int vaults,
        int items,
        int failedItems,
        List<String> notes
) {
    /**
     * No folder was read, so every count is zero and the source is just the display name.
     */
    public static MigrationScanResult unavailable(MigrationPlugin plugin) {
        return new MigrationScanResult(plugin, false, plugin.displayName(), 0, 0, 0, 0, List.of());
    }
}
