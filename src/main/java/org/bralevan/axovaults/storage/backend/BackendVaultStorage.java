/*
 * Implements vault storage over a synchronous StorageBackend that holds one PlayerData record per
 * player, running each backend call through the scheduler. Writes for a player queue in a
 * per-player future chain, so they run one at a time in call order, each loading the whole record,
 * changing it and saving it back. Reads wait for the writes already queued for that player but do
 * not join the queue, so a later write does not wait for them. A failed step is logged and fails
 * only its own future; the next queued step still runs.
 */
package org.bralevan.axovaults.storage.backend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.storage.VaultStorage;

public final class BackendVaultStorage implements VaultStorage {

    private final StorageBackend backend;
    private final FoliaScheduler scheduler;
    private final Logger logger;
    /**
     * Holds the latest queued write per player and is guarded by synchronizing on the map itself;
     * an entry is removed when its write finishes unless a newer write has replaced it.
     */
    private final Map<UUID, CompletableFuture<Void>> chains = new HashMap<>();

    public BackendVaultStorage(StorageBackend backend, FoliaScheduler scheduler, Logger logger) {
        this.backend = backend;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Optional<VaultData>> loadVault(VaultKey key) {
        return afterCurrentChain(key.owner()).thenCompose(ignored ->
                scheduler.supplyAsync(() -> backend.load(key.owner()).vault(key.number())));
    }

    @Override
    public CompletableFuture<List<VaultData>> loadVaults(UUID owner) {
        return afterCurrentChain(owner).thenCompose(ignored ->
                scheduler.supplyAsync(() -> backend.load(owner).vaults()));
    }

    @Override
    public CompletableFuture<Void> saveVault(VaultData vault) {
        // The snapshot is taken at call time, so the queued write stores this state rather than
        // the caller's object as it is when the write runs.
        VaultData snapshot = vault.snapshot();
        return updatePlayer(snapshot.owner(), data -> data.withVault(snapshot));
    }

    @Override
    public CompletableFuture<Void> saveVaults(UUID owner, List<VaultData> vaults) {
        // All vaults are snapshotted now and applied in one load-and-save of the player record,
        // instead of one backend round trip per vault as the interface's default would do.
        List<VaultData> snapshots = vaults.stream().map(VaultData::snapshot).toList();
        return updatePlayer(owner, data -> {
            PlayerData updated = data;
            for (VaultData vault : snapshots) {
                updated = updated.withVault(vault);
            }
            return updated;
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(VaultKey key) {
        return updatePlayer(key.owner(), data -> data.withoutVault(key.number()));
    }

    @Override
    public CompletableFuture<Void> purgePlayer(UUID owner) {
        return runChained(owner, () -> backend.delete(owner));
    }

    @Override
    public CompletableFuture<PlayerSettings> loadPlayerSettings(UUID playerId) {
        return afterCurrentChain(playerId).thenCompose(ignored ->
                scheduler.supplyAsync(() -> backend.load(playerId).settings()));
    }

    @Override
    public CompletableFuture<Void> savePlayerSettings(PlayerSettings settings) {
        // Rebuilt from the player id and language, with an empty language passed as null, so the
        // queued write does not hold the caller's settings object.
        PlayerSettings snapshot = new PlayerSettings(settings.playerId(), settings.language().orElse(null));
        return updatePlayer(snapshot.playerId(), data -> data.withSettings(snapshot));
    }

    @Override
    public void close() {
        backend.shutdown();
    }

    public StorageBackend backend() {
        return backend;
    }

    /**
     * Because the load and the save run as one step inside the player's chain, two updates for the
     * same player never interleave between them.
     */
    private CompletableFuture<Void> updatePlayer(UUID playerId, Function<PlayerData, PlayerData> update) {
        return runChained(playerId, () -> {
            PlayerData current = backend.load(playerId);
            backend.save(playerId, update.apply(current));
        });
    }

    private CompletableFuture<Void> afterCurrentChain(UUID playerId) {
        synchronized (chains) {
            // The pending write's outcome is mapped to null, so a read still runs after a failed
            // write instead of failing with it.
            return chains.getOrDefault(playerId, CompletableFuture.completedFuture(null))
                    .handle((ignored, throwable) -> null);
        }
    }

    private CompletableFuture<Void> runChained(UUID playerId, Runnable operation) {
        synchronized (chains) {
            CompletableFuture<Void> previous = chains.getOrDefault(playerId, CompletableFuture.completedFuture(null));
            CompletableFuture<Void> next = previous
                    .handle((ignored, throwable) -> null)
                    .thenCompose(ignored -> scheduler.runAsync(() -> {
                        try {
                            operation.run();
                        } catch (RuntimeException exception) {
                            logger.warning("Storage operation failed for " + playerId + ": " + exception.getMessage());
                            throw exception;
                        }
                    }));
            // The entry is stored before whenComplete is registered: if next has already finished,
            // the callback runs at once on this thread, re-entering the lock, and must find next
            // in the map to remove it.
            chains.put(playerId, next);
            next.whenComplete((ignored, throwable) -> {
                synchronized (chains) {
                    // The entry is removed only when no later operation has replaced it, so a
                    // newer chain stays queued.
                    if (chains.get(playerId) == next) {
                        chains.remove(playerId);
                    }
                }
            });
            return next;
        }
    }
}
