package org.bralevan.axovaults.migration;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One vault read from another plugin, before it becomes a VaultData.
 */
public record ImportedVault(UUID owner, int number, int size, String displayName, ItemStack[] contents) {
}
