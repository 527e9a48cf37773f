/*
 * Holds one player's vaults, keyed by number, together with the player's settings, as a value that
 * is copied rather than changed: each with method builds a new PlayerData from a copied map.
 * Vaults are snapshotted when stored and again on every read, so callers cannot alter the stored
 * VaultData. Settings are rebuilt from the language alone, so they always carry this player's id.
 */
package org.bralevan.axovaults.model;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class PlayerData {
    private final UUID playerId;
    /**
     * Entries are inserted in ascending number order, which keeps vaults() sorted.
     */
    private final Map<Integer, VaultData> vaults;
    private final PlayerSettings settings;

    public PlayerData(UUID playerId, Collection<VaultData> vaults, PlayerSettings settings) {
        if (playerId == null) {
            throw new IllegalArgumentException("playerId cannot be null");
        }
        this.playerId = playerId;
        this.vaults = new LinkedHashMap<>();
        if (vaults != null) {
            // Vaults owned by another player are dropped, and a later vault with a duplicate
            // number replaces the earlier one. Because of the sort, adding vault 2 to vaults 1 and
            // 3 with withVault still yields the order 1, 2, 3.
            vaults.stream()
                    .filter(vault -> vault != null && vault.owner().equals(playerId))
                    .sorted(Comparator.comparingInt(VaultData::number))
                    .forEach(vault -> this.vaults.put(vault.number(), vault.snapshot()));
        }
        // Only the language is taken from the given settings, and its playerId is ignored, so
        // later changes to that object do not reach this instance.
        this.settings = settings == null ? new PlayerSettings(playerId, null) : new PlayerSettings(playerId, settings.language().orElse(null));
    }

    public static PlayerData empty(UUID playerId) {
        return new PlayerData(playerId, List.of(), new PlayerSettings(playerId, null));
    }

    public UUID playerId() {
        return playerId;
    }

    public List<VaultData> vaults() {
        return vaults.values().stream().map(VaultData::snapshot).toList();
    }

    public Optional<VaultData> vault(int number) {
        VaultData vault = vaults.get(number);
        return vault == null ? Optional.empty() : Optional.of(vault.snapshot());
    }

    public PlayerSettings settings() {
        return new PlayerSettings(playerId, settings.language().orElse(null));
    }

    public PlayerData withVault(VaultData vault) {
        Map<Integer, VaultData> updated = new LinkedHashMap<>(vaults);
        updated.put(vault.number(), vault.snapshot());
        // The constructor snapshots every vault again, so each with call copies all of the
        // player's vaults.
        return new PlayerData(playerId, updated.values(), settings);
    }

    public PlayerData withoutVault(int number) {
        Map<Integer, VaultData> updated = new LinkedHashMap<>(vaults);
        updated.remove(number);
        return new PlayerData(playerId, updated.values(), settings);
    }

    public PlayerData withSettings(PlayerSettings settings) {
        return new PlayerData(playerId, vaults.values(), settings);
    }

    /**
     * Empty means no vaults and no non-blank language; the merger uses this to choose between a
     * full import and a per-vault merge.
     */
    public boolean empty() {
        return vaults.isEmpty() && settings.language().isEmpty();
    }
}
