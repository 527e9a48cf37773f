/*
 * Cancellable Bukkit event carrying the acting player, the vault, the target's UUID and the
 * ShareMode being granted; all of these are final, so listeners can only veto the share.
 */
package org.bralevan.axovaults.api.event;

import java.util.UUID;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.api.Vault;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class VaultShareEvent extends Event implements Cancellable {
    /**
     * Static list returned by both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Vault vault;
    /**
     * Held as a UUID rather than a Player, so the event can name a target without a Player object.
     */
    private final UUID target;
    private final ShareMode mode;
    /**
     * Starts false, and setCancelled is the only way it changes.
     */
    private boolean cancelled;

    public VaultShareEvent(Player player, Vault vault, UUID target, ShareMode mode) {
        this.player = player;
        this.vault = vault;
        this.target = target;
        this.mode = mode;
    }

    public Player player() {
        return player;
    }

    public Vault vault() {
        return vault;
    }

    public UUID target() {
        return target;
    }

    public ShareMode mode() {
        return mode;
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
