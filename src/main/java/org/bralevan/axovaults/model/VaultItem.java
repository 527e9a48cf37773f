/*
 * Pairs a slot index with the stack in it, which may be null.
 */
package org.bralevan.axovaults.model;

import org.bukkit.inventory.ItemStack;

public record VaultItem(int slot, ItemStack item) {
}
