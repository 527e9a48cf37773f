/*
 * Read-only view of one stored vault: its owner, number, slot count, display settings, item
 * contents and per-player share modes.
 */
package org.bralevan.axovaults.api;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Vault {
    UUID owner();

    int number();

    int size();

    String displayName();

    String category();

    boolean locked();

    boolean favorite();

    ItemStack icon();

    ItemStack[] contents();

    Map<UUID, ShareMode> shares();
}
