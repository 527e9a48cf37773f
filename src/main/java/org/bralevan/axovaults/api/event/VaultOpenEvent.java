/*
 * Cancellable Bukkit event carrying the player, the vault and whether the vault is being opened
 * read-only.
 */
package org.bralevan.axovaults.api.event;

import org.bralevan.axovaults.api.Vault;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class VaultOpenEvent extends Event implements Cancellable {
    /**
     * One handler list per event class, returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Vault vault;
    /**
     * Fixed at construction, so listeners can read it but cannot change it.
     */
    private final boolean readOnly;
    /**
     * Starts false; listeners set it through setCancelled, and the code that fires the event reads
     * it back with isCancelled.
     */
    private boolean cancelled;

    public VaultOpenEvent(Player player, Vault vault, boolean readOnly) {
        this.player = player;
        this.vault = vault;
        this.readOnly = readOnly;
    }

    public Player player() {
        return player;
    }

    public Vault vault() {
        return vault;
    }

    public boolean readOnly() {
        return readOnly;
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

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
