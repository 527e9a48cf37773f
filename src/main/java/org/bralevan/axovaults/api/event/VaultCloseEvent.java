/*
 * Bukkit event carrying the player and the vault when a vault is closed, and it cannot be
 * cancelled.
 */
package org.bralevan.axovaults.api.event;

import org.bralevan.axovaults.api.Vault;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class VaultCloseEvent extends Event {
    /**
     * Shared by the instance getHandlers and the static getHandlerList, because Bukkit requires
     * every event class to expose its handler list both ways.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Vault vault;

    public VaultCloseEvent(Player player, Vault vault) {
        this.player = player;
        this.vault = vault;
    }

    public Player player() {
        return player;
    }

    public Vault vault() {
        return vault;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
