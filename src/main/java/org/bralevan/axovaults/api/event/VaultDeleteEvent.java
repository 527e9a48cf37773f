package org.bralevan.axovaults.api.event;

import org.bralevan.axovaults.api.Vault;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a stored vault is deleted; cancelling it keeps the vault. The actor may be the
 * console or another plugin's sender rather than a player.
 */
public final class VaultDeleteEvent extends Event implements Cancellable {
    /**
     * Bukkit requires every event class to keep a single static HandlerList. It must be returned
     * both by getHandlers and by a static getHandlerList, or listeners for this event cannot be
     * registered.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Vault vault;
    private boolean cancelled;

    public VaultDeleteEvent(CommandSender actor, Vault vault) {
        this.actor = actor;
        this.vault = vault;
    }

    public CommandSender actor() {
        return actor;
    }

    public Vault vault() {
        return vault;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when a listener for this event is registered.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
