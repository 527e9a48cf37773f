/*
 * Merges player vault data from a source map into a target map without overwriting anything that
 * holds items or user changes. Target entries are copied first into an ordered map. Each non-empty
 * source player is then either taken whole, when the target has no data for them, or merged vault
 * by vault through the copying withVault and withSettings methods of PlayerData. The Result
 * carries the merged map, the players whose data changed, and counts of imported, replaced and
 * skipped vaults.
 */
package org.bralevan.axovaults.migration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultData;
import org.bukkit.inventory.ItemStack;

public final class StorageDataMerger {
    private StorageDataMerger() {
    }

    public static Result merge(Map<UUID, PlayerData> targetData, Map<UUID, PlayerData> sourceData) {
        // LinkedHashMap keeps the target's iteration order, and players found only in the source
        // are appended after them; null keys or values from the target are dropped.
        Map<UUID, PlayerData> merged = new LinkedHashMap<>();
        if (targetData != null) {
            targetData.forEach((playerId, data) -> {
                if (playerId != null && data != null) {
                    merged.put(playerId, data);
                }
            });
        }

        Map<UUID, PlayerData> changedPlayers = new LinkedHashMap<>();
        int importedVaults = 0;
        int replacedEmptyVaults = 0;
        int skippedVaults = 0;
        // With nothing to import the merged map is still returned, so callers get the filtered
        // target copy with all counters at zero.
        if (sourceData == null || sourceData.isEmpty()) {
            return new Result(merged, changedPlayers, 0, 0, 0, 0);
        }

        for (Map.Entry<UUID, PlayerData> entry : sourceData.entrySet()) {
            UUID playerId = entry.getKey();
            PlayerData source = entry.getValue();
            if (playerId == null || source == null || source.empty()) {
                continue;
            }

            PlayerData target = merged.get(playerId);
            // A missing or empty target player (no vaults and no usable language) is replaced
            // wholesale, and every source vault counts as imported.
            if (target == null || target.empty()) {
                merged.put(playerId, source);
                changedPlayers.put(playerId, source);
                importedVaults += source.vaults().size();
                continue;
            }

            // PlayerData is never mutated here; each with call returns a new copy, so updated must
            // be reassigned at every step.
            PlayerData updated = target;
            boolean changed = false;
            for (VaultData sourceVault : source.vaults()) {
                Optional<VaultData> targetVault = updated.vault(sourceVault.number());
                if (targetVault.isEmpty()) {
                    updated = updated.withVault(sourceVault);
                    importedVaults++;
                    changed = true;
                    continue;
                }
                // An existing target vault is overwritten only when it holds no items and the
                // source has something worth keeping. For example, if both target vault 3 and
                // source vault 3 hold items, the target is kept and vaultsSkipped goes up by one.
                if (shouldReplaceEmptyTarget(targetVault.get(), sourceVault)) {
                    updated = updated.withVault(sourceVault);
                    importedVaults++;
                    replacedEmptyVaults++;
                    changed = true;
                    continue;
                }
                skippedVaults++;
            }

            PlayerSettings sourceSettings = source.settings();
            // Source settings are used only when the target has no usable language, so a target
            // language always wins.
            if (updated.settings().language().isEmpty() && sourceSettings.language().isPresent()) {
                updated = updated.withSettings(sourceSettings);
                changed = true;
            }

            // Players are written back only when something was imported, so changedPlayers lists
            // exactly the entries a caller needs to persist.
            if (changed) {
                merged.put(playerId, updated);
                changedPlayers.put(playerId, updated);
            }
        }

        return new Result(merged, changedPlayers, changedPlayers.size(), importedVaults, replacedEmptyVaults, skippedVaults);
    }

    /**
     * Settles a clash between two vaults with the same number. It returns false whenever the
     * target holds items and true when only the source does. When neither holds items, it returns
     * true only if the target still has its default values and the source differs from them, for
     * example by being locked, a favourite, shared, renamed or moved to another category.
     */
    private static boolean shouldReplaceEmptyTarget(VaultData target, VaultData source) {
        if (hasStoredItems(target)) {
            return false;
        }
        if (hasStoredItems(source)) {
            return true;
        }
        return isDefaultEmptyVault(target) && hasUserVisibleData(source);
    }

    /**
     * Matches the values VaultData falls back to for a new vault: no shares, unlocked, not a
     * favourite, category default and the name Vault #number. Items are not checked because the
     * caller already has.
     */
    private static boolean isDefaultEmptyVault(VaultData vault) {
        return vault.shares().isEmpty()
                && !vault.locked()
                && !vault.favorite()
                && "default".equalsIgnoreCase(vault.category())
                && ("Vault #" + vault.number()).equals(vault.displayName());
    }

    /**
     * True if any slot holds an item or any field differs from the fresh-vault defaults that
     * isDefaultEmptyVault checks.
     */
    private static boolean hasUserVisibleData(VaultData vault) {
        return hasStoredItems(vault)
                || !vault.shares().isEmpty()
                || vault.locked()
                || vault.favorite()
                || !"default".equalsIgnoreCase(vault.category())
                || !("Vault #" + vault.number()).equals(vault.displayName());
    }

    private static boolean hasStoredItems(VaultData vault) {
        // contents() returns cloned stacks, so this scan reads a copy and leaves the vault
        // untouched.
        for (ItemStack item : vault.contents()) {
            if (item != null && !item.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * playersChanged always equals changedPlayers.size(), while mergedData holds every player,
     * changed or not.
     */
    public record Result(
            Map<UUID, PlayerData> mergedData,
            Map<UUID, PlayerData> changedPlayers,
            int playersChanged,
            int vaultsImported,
            int emptyVaultsReplaced,
            int vaultsSkipped
    ) {
        public boolean changed() {
            return !changedPlayers.isEmpty();
        }
    }
}
