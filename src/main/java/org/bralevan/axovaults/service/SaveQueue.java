/*
 * Coalesces vault saves per owner and writes them through VaultStorage in order. enqueueAll
 * snapshots vaults into a per-owner pending batch, and only the call that creates a batch
 * schedules its delayed drain. Later calls within the delay merge into that batch and share its
 * future. Draining appends the batch to the owner's chain of storage writes, so one owner's writes
 * run one after another even if an earlier write failed. flushOwner and flush drain early and also
 * wait on in-flight writes. The pending lock guards batches; the chains lock guards in-flight
 * futures.
 */
package org.bralevan.axovaults.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.storage.VaultStorage;

public final class SaveQueue {
    private final VaultStorage storage;
    private final DelayedScheduler scheduler;
    private final long delayMillis;
    /**
     * At most one open batch per owner; it is removed when drained.
     */
    private final Map<UUID, PendingBatch> pending = new HashMap<>();
    /**
     * Tail of each owner's write chain; it is dropped once it completes while still being the
     * tail.
     */
    private final Map<UUID, CompletableFuture<Void>> chains = new HashMap<>();

    public SaveQueue(VaultStorage storage, FoliaScheduler scheduler, long delayMillis) {
        this(storage, scheduler::runAsyncDelayed, delayMillis);
    }

    /**
     * Package-private so another DelayedScheduler can be supplied, for example one that runs tasks
     * immediately.
     */
    SaveQueue(VaultStorage storage, DelayedScheduler scheduler, long delayMillis) {
        this.storage = storage;
        this.scheduler = scheduler;
        this.delayMillis = Math.max(0L, delayMillis);
    }

    public CompletableFuture<Void> enqueue(VaultData vault) {
        return enqueueAll(vault.owner(), List.of(vault));
    }

    public CompletableFuture<Void> enqueueAll(UUID owner, List<VaultData> vaults) {
        if (vaults == null || vaults.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // Snapshots are taken now, so later edits to the live VaultData are not part of this save;
        // vaults of another owner are silently dropped.
        List<VaultData> snapshots = vaults.stream()
                .map(VaultData::snapshot)
                .filter(candidate -> candidate.owner().equals(owner))
                .toList();
        if (snapshots.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        boolean scheduleFlush = false;
        CompletableFuture<Void> future;
        synchronized (pending) {
            PendingBatch batch = pending.get(owner);
            if (batch == null) {
                batch = new PendingBatch();
                pending.put(owner, batch);
                scheduleFlush = true;
            }
            for (VaultData snapshot : snapshots) {
                // Keyed by vault number: enqueuing vault 2 twice before a drain keeps only the
                // later snapshot, in vault 2's original position.
                batch.vaults.put(snapshot.number(), snapshot);
            }
            future = batch.future;
        }
        // If flushOwner drains the batch before the timer fires, the timed drain finds no batch
        // and returns a completed future.
        if (scheduleFlush) {
            scheduler.runAsyncDelayed(() -> drainPendingOwner(owner), delayMillis);
        }
        return future;
    }

    public CompletableFuture<Void> flush() {
        List<UUID> owners = new ArrayList<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        synchronized (pending) {
            owners.addAll(pending.keySet());
        }
        // Owners with writes still in flight but no pending batch are added, so the combined
        // future also waits for those writes.
        synchronized (chains) {
            for (UUID owner : chains.keySet()) {
                if (!owners.contains(owner)) {
                    owners.add(owner);
                }
            }
        }
        for (UUID owner : owners) {
            futures.add(flushOwner(owner));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    public CompletableFuture<Void> flushOwner(UUID owner) {
        CompletableFuture<Void> drained = drainPendingOwner(owner);
        CompletableFuture<Void> current;
        synchronized (chains) {
            current = chains.get(owner);
        }
        // current equals drained when this drain just became the tail; otherwise both are awaited,
        // covering an older write still running.
        if (current == null || current == drained) {
            return drained;
        }
        return CompletableFuture.allOf(drained, current);
    }

    private CompletableFuture<Void> drainPendingOwner(UUID owner) {
        PendingBatch batch;
        synchronized (pending) {
            batch = pending.remove(owner);
        }
        if (batch == null) {
            return CompletableFuture.completedFuture(null);
        }
        synchronized (chains) {
            CompletableFuture<Void> previous = chains.getOrDefault(owner, CompletableFuture.completedFuture(null));
            List<VaultData> vaults = List.copyOf(batch.vaults.values());
            // handle discards a failure of the previous write so this batch is still saved; that
            // failure surfaced only through its own batch's future.
            CompletableFuture<Void> next = previous
                    .handle((ignored, throwable) -> null)
                    .thenCompose(ignored -> storage.saveVaults(owner, vaults));
            chains.put(owner, next);
            // Completes the future that enqueueAll callers hold with the same outcome. The map
            // entry is removed only if no newer write was appended, so a later tail is kept.
            next.whenComplete((ignored, throwable) -> {
                if (throwable == null) {
                    batch.future.complete(null);
                } else {
                    batch.future.completeExceptionally(throwable);
                }
                synchronized (chains) {
                    if (chains.get(owner) == next) {
                        chains.remove(owner);
                    }
                }
            });
            return next;
        }
    }

    private static final class PendingBatch {
        private final Map<Integer, VaultData> vaults = new LinkedHashMap<>();
        private final CompletableFuture<Void> future = new CompletableFuture<>();
    }

    @FunctionalInterface
    interface DelayedScheduler {
        void runAsyncDelayed(Runnable task, long delayMillis);
    }
}
