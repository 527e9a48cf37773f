/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, MOVE_TO_OTHER_INVENTORY
}
