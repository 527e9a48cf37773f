/*
 * Asynchronous storage contract for player vaults and player settings: every operation returns a
 * future that completes when the work is done, and close releases the store.
 */
package org.bralevan.axovaults.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultKey;

public interface VaultStorage extends AutoCloseable {

    CompletableFuture<Optional<VaultData>> loadVault(VaultKey key);

    CompletableFuture<List<VaultData>> loadVaults(UUID owner);

    CompletableFuture<Void> saveVault(VaultData vault);

    /**
     * Saves run one after another in list order; an empty list gives an already completed future,
     * and one failed save fails the result and skips the saves after it.
     */
    default CompletableFuture<Void> saveVaults(UUID owner, List<VaultData> vaults) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (VaultData vault : vaults) {
            chain = chain.thenCompose(ignored -> saveVault(vault));
        }
        return chain;
    }

    CompletableFuture<Void> deleteVault(VaultKey key);

    CompletableFuture<Void> purgePlayer(UUID playerId);

    CompletableFuture<PlayerSettings> loadPlayerSettings(UUID playerId);

    CompletableFuture<Void> savePlayerSettings(PlayerSettings settings);

    @Override
    void close();
}
