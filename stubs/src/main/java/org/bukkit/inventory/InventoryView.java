/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/**
 * A top inventory shown above the player's own. Raw slots number the top from 0, then the
 * player's storage rows (own slots 9-35), then the hotbar (own slots 0-8).
 */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final Component title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Component title() {
        return title;
    }

    public int countSlots() {
        return top.getSize() + 36;
    }

    public Inventory getInventory(int rawSlot) {
        // A negative raw slot, such as a click outside, falls to the top inventory here; Bukkit
        // gives null.
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside the inventory that holds this raw slot. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int own = rawSlot - top.getSize();
        return own < 27 ? own + 9 : own - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        getInventory(rawSlot).setItem(convertSlot(rawSlot), item);
    }
}
