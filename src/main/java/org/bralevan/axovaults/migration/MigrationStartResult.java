/*
 * Outcome that start() returns: success flag, player, vault, item and failed-item counts, and
 * notes.
 */
package org.bralevan.axovaults.migration;

import java.util.List;

public record MigrationStartResult(
        MigrationPlugin plugin,
        boolean success,
        int players,
        int vaults,
        int items,
        int failedItems,
        List<String> notes
) {
}
