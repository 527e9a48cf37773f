/*
 * Cancellable Bukkit event carrying the player, the vault and its old and new names; both names
 * are final, so listeners can veto a rename but cannot alter the new name.
 */
package org.bralevan.axovaults.api.event;

import org.bralevan.axovaults.api.Vault;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class VaultRenameEvent extends Event implements Cancellable {
    /**
     * Static, so getHandlers and getHandlerList return the same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Vault vault;
    private final String oldName;
    private final String newName;
    /**
     * Starts false and changes only through setCancelled; the code that fires the event reads it
     * back to decide whether to go on.
     */
    private boolean cancelled;

    public VaultRenameEvent(Player player, Vault vault, String oldName, String newName) {
        this.player = player;
        this.vault = vault;
        this.oldName = oldName;
        this.newName = newName;
    }

    public Player player() {
        return player;
    }

    public Vault vault() {
        return vault;
    }

    public String oldName() {
        return oldName;
    }

    public String newName() {
        return newName;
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
