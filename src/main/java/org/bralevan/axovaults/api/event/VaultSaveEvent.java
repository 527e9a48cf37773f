/*
 * Bukkit event carrying only the vault being saved; it has no player and cannot be cancelled.
 */
package org.bralevan.axovaults.api.event;

import org.bralevan.axovaults.api.Vault;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class VaultSaveEvent extends Event {
    /**
     * Shared by getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Vault vault;

    public VaultSaveEvent(Vault vault) {
        this.vault = vault;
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
