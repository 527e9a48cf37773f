/*
 * Wraps Folia's schedulers for the plugin: async work goes to the server's async scheduler, which
 * also serves as an Executor for CompletableFuture stages. Player-bound work goes to the entity's
 * scheduler and world-wide work to the global region scheduler. cancelAll cancels the plugin's
 * async and global tasks; it makes no call to any entity scheduler.
 */
package org.bralevan.axovaults.scheduler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class FoliaScheduler {
    private final Plugin plugin;
    private final Executor asyncExecutor;

    public FoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
        // Each task handed to this Executor is passed to runNow, so future stages run on the async
        // scheduler's threads instead of the common pool.
        this.asyncExecutor = task -> plugin.getServer().getAsyncScheduler().runNow(plugin, ignored -> task.run());
    }

    public Executor asyncExecutor() {
        return asyncExecutor;
    }

    public CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, asyncExecutor);
    }

    public <T> CompletableFuture<T> supplyAsync(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, asyncExecutor);
    }

    public void runAsyncDelayed(Runnable task, long delayMillis) {
        // Zero or negative delays skip runDelayed and run right away.
        if (delayMillis <= 0L) {
            runAsync(task);
            return;
        }
        plugin.getServer().getAsyncScheduler().runDelayed(plugin, ignored -> task.run(), delayMillis, TimeUnit.MILLISECONDS);
    }

    public void runEntity(Player player, Runnable task) {
        // No retired callback is passed, so if the player's entity is retired first, nothing runs
        // in place of the task.
        player.getScheduler().run(plugin, ignored -> task.run(), null);
    }

    public void runEntity(Player player, Runnable task, Runnable retired) {
        player.getScheduler().run(plugin, ignored -> task.run(), retired);
    }

    public void runGlobal(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().run(plugin, ignored -> task.run());
    }

    public void cancelAll() {
        plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
        plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
    }
}
