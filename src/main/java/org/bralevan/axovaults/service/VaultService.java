/*
 * Implements VaultAPI and the plugin's vault operations over a cache, a VaultStorage and a
 * SaveQueue. Reads use the cache first; on a miss they flush the owner's queued saves before
 * loading, so storage reflects the latest writes, then cache the result. Writes change the live
 * VaultData, add a history entry capped by settings, cache it and enqueue a snapshot. After
 * storage completes, a VaultSaveEvent fires on the global region scheduler and the dirty state is
 * cleared. Deletes and purges also flush first and invalidate the cache afterwards.
 */
package org.bralevan.axovaults.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.api.Vault;
import org.bralevan.axovaults.api.VaultAPI;
import org.bralevan.axovaults.api.event.VaultDeleteEvent;
import org.bralevan.axovaults.api.event.VaultRenameEvent;
import org.bralevan.axovaults.api.event.VaultSaveEvent;
import org.bralevan.axovaults.api.event.VaultShareEvent;
import org.bralevan.axovaults.cache.VaultCache;
import org.bralevan.axovaults.config.PluginSettings;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.storage.VaultStorage;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultService implements VaultAPI {
    private final Plugin plugin;
    private final VaultStorage storage;
    private final VaultCache cache;
    private final SaveQueue saveQueue;
    /**
     * Replaced through settings() while futures run on other threads; volatile makes the new value
     * visible to them. The batch save delay is read only in the constructor, so a changed delay
     * does not reach the SaveQueue.
     */
    private volatile PluginSettings settings;

    public VaultService(JavaPlugin plugin, VaultStorage storage, VaultCache cache, PluginSettings settings) {
        this.plugin = plugin;
        this.storage = storage;
        this.cache = cache;
        this.settings = settings;
        this.saveQueue = new SaveQueue(storage, new FoliaScheduler(plugin), settings.batchSaveDelayMillis());
    }

    public void settings(PluginSettings settings) {
        this.settings = settings;
    }

    @Override
    public CompletableFuture<Optional<Vault>> getVault(UUID owner, int number) {
        return loadExisting(new VaultKey(owner, number)).thenApply(optional -> optional.map(Vault.class::cast));
    }

    @Override
    public CompletableFuture<List<Vault>> getVaults(UUID owner) {
        return loadVaults(owner).thenApply(vaults -> vaults.stream().map(Vault.class::cast).toList());
    }

    @Override
    public CompletableFuture<Vault> createVault(UUID owner, int number, int size) {
        VaultKey key = new VaultKey(owner, number);
        // An existing vault is returned as is, without its size being changed to the requested
        // size.
        return loadExisting(key).thenCompose(existing -> {
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            }
            VaultData vault = new VaultData(owner, number, size);
            vault.addHistory(VaultHistoryEntry.now(owner, "create", "Vault created"), settings.maxHistoryEntries());
            cache.put(vault);
            return saveVault(vault).thenApply(ignored -> vault);
        });
    }

    @Override
    public CompletableFuture<Void> deleteVault(UUID owner, int number) {
        return deleteStoredVault(new VaultKey(owner, number));
    }

    @Override
    public CompletableFuture<Void> shareVault(UUID owner, int number, UUID target, ShareMode mode) {
        // Unlike share(), this API path creates a missing vault at the default size and fires no
        // VaultShareEvent.
        return loadOrCreate(owner, number, settings.defaultVaultSize()).thenCompose(vault -> {
            vault.share(target, mode);
            vault.addHistory(VaultHistoryEntry.now(owner, "share", target + " " + mode), settings.maxHistoryEntries());
            return saveVault(vault);
        });
    }

    public CompletableFuture<VaultData> loadOrCreate(UUID owner, int number, int desiredSize) {
        VaultKey key = new VaultKey(owner, number);
        Optional<VaultData> cached = cache.get(key);
        if (cached.isPresent()) {
            VaultData vault = cached.get();
            // The desired size is applied to cache hits as well as to vaults loaded from storage.
            vault.ensureSize(desiredSize);
            return CompletableFuture.completedFuture(vault);
        }
        return saveQueue.flushOwner(owner)
                .thenCompose(ignored -> storage.loadVault(key))
                .thenCompose(optional -> {
                    VaultData loaded = optional.orElseGet(() -> new VaultData(owner, number, desiredSize));
                    loaded.ensureSize(desiredSize);
                    cache.put(loaded);
                    // Only a newly built vault gets a create history entry and an immediate save;
                    // a vault loaded from storage is not saved here.
                    if (optional.isEmpty()) {
                        loaded.addHistory(VaultHistoryEntry.now(owner, "create", "Vault created"), settings.maxHistoryEntries());
                        return saveVault(loaded).thenApply(ignored -> loaded);
                    }
                    return CompletableFuture.completedFuture(loaded);
                });
    }

    public CompletableFuture<Optional<VaultData>> loadExisting(VaultKey key) {
        Optional<VaultData> cached = cache.get(key);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        return saveQueue.flushOwner(key.owner())
                .thenCompose(ignored -> storage.loadVault(key))
                .thenApply(optional -> {
                    optional.ifPresent(cache::put);
                    return optional;
                });
    }

    public CompletableFuture<List<VaultData>> loadVaults(UUID owner) {
        return saveQueue.flushOwner(owner)
                .thenCompose(ignored -> storage.loadVaults(owner))
                .thenApply(vaults -> {
                    vaults.forEach(cache::put);
                    if (vaults.isEmpty() && settings.autoCreateFirstVault()) {
                        return vaults;
                    }
                    return vaults;
                });
    }

    public CompletableFuture<Void> saveVault(VaultData vault) {
        // clearDirty later receives this revision, read before the snapshot is queued, not the
        // revision at completion.
        long savedRevision = vault.revision();
        cache.put(vault);
        // The save event and clearDirty run only after a successful write; a failed write skips
        // both and the returned future completes exceptionally.
        return saveQueue.enqueue(vault)
                .thenCompose(ignored -> callEventGlobal(new VaultSaveEvent(vault.snapshot())))
                .thenRun(() -> vault.clearDirty(savedRevision))
                .thenApply(ignored -> null);
    }

    public CompletableFuture<Void> saveVaults(UUID owner, List<VaultData> vaults) {
        // A null list, null entries and vaults of other owners are dropped.
        List<VaultData> filtered = vaults == null ? List.of() : vaults.stream()
                .filter(candidate -> candidate != null && candidate.owner().equals(owner))
                .toList();
        if (filtered.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // Index-aligned with filtered, so each vault is cleared with its own pre-save revision.
        List<Long> savedRevisions = new ArrayList<>();
        for (VaultData vault : filtered) {
            savedRevisions.add(vault.revision());
            cache.put(vault);
        }
        return saveQueue.enqueueAll(owner, filtered)
                .thenCompose(ignored -> {
                    CompletableFuture<?>[] events = filtered.stream()
                            .map(saved -> callEventGlobal(new VaultSaveEvent(saved.snapshot())))
                            .toArray(CompletableFuture[]::new);
                    return CompletableFuture.allOf(events);
                })
                .thenRun(() -> {
                    for (int index = 0; index < filtered.size(); index++) {
                        filtered.get(index).clearDirty(savedRevisions.get(index));
                    }
                })
                .thenApply(ignored -> null);
    }

    public CompletableFuture<Boolean> rename(Player player, VaultData vault, String newName) {
        String oldName = vault.displayName();
        VaultRenameEvent event = new VaultRenameEvent(player, vault.snapshot(), oldName, newName);
        // Fired directly on the calling thread, before any change; a cancelled rename returns
        // false and saves nothing.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        vault.displayName(newName);
        vault.addHistory(VaultHistoryEntry.now(player.getUniqueId(), "rename", oldName + " -> " + newName), settings.maxHistoryEntries());
        return saveVault(vault).thenApply(ignored -> true);
    }

    public CompletableFuture<Boolean> delete(CommandSender actor, UUID owner, int number) {
        VaultKey key = new VaultKey(owner, number);
        return loadExisting(key).thenCompose(optional -> {
            if (optional.isPresent()) {
                VaultDeleteEvent event = new VaultDeleteEvent(actor, optional.get().snapshot());
                // This stage runs on whatever thread completed the load, so the event is posted
                // through the global region scheduler.
                return callEventGlobal(event).thenCompose(calledEvent -> {
                    if (calledEvent.isCancelled()) {
                        return CompletableFuture.completedFuture(false);
                    }
                    return deleteStoredVault(key).thenApply(ignored -> true);
                });
            }
            // A vault that is not found still gets a storage delete and reports true, with no
            // delete event fired.
            return deleteStoredVault(key).thenApply(ignored -> true);
        });
    }

    public CompletableFuture<Boolean> share(Player player, VaultData vault, UUID target, ShareMode mode) {
        VaultShareEvent event = new VaultShareEvent(player, vault.snapshot(), target, mode);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        vault.share(target, mode);
        vault.addHistory(VaultHistoryEntry.now(player.getUniqueId(), "share", target + " " + mode), settings.maxHistoryEntries());
        return saveVault(vault).thenApply(ignored -> true);
    }

    public CompletableFuture<Void> unshare(Player player, VaultData vault, UUID target) {
        // No event is fired, so unsharing cannot be cancelled by listeners and always saves.
        vault.unshare(target);
        vault.addHistory(VaultHistoryEntry.now(player.getUniqueId(), "unshare", target.toString()), settings.maxHistoryEntries());
        return saveVault(vault);
    }

    public CompletableFuture<Void> updateContents(VaultData vault, ItemStack[] contents, int start, int length, UUID actor) {
        vault.copyPage(contents, start, length);
        vault.addHistory(VaultHistoryEntry.now(actor, "save", "Saved inventory page"), settings.maxHistoryEntries());
        return saveVault(vault);
    }

    public CompletableFuture<Void> purgePlayer(UUID owner) {
        // Queued and in-flight saves finish before the purge, and cache entries are dropped only
        // after the purge succeeds.
        return saveQueue.flushOwner(owner)
                .thenCompose(ignored -> storage.purgePlayer(owner))
                .thenRun(() -> cache.invalidateOwner(owner));
    }

    public CompletableFuture<Void> flushSaves() {
        return saveQueue.flush();
    }

    private CompletableFuture<Void> deleteStoredVault(VaultKey key) {
        return saveQueue.flushOwner(key.owner())
                .thenCompose(ignored -> storage.deleteVault(key))
                .thenRun(() -> cache.invalidate(key));
    }

    /**
     * Completes the returned future with the same event once listeners have run, or exceptionally
     * if one throws, so callers can read cancellation in a later stage.
     */
    private <T extends Event> CompletableFuture<T> callEventGlobal(T event) {
        CompletableFuture<T> future = new CompletableFuture<>();
        plugin.getServer().getGlobalRegionScheduler().run(plugin, ignored -> {
            try {
                Bukkit.getPluginManager().callEvent(event);
                future.complete(event);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

}
