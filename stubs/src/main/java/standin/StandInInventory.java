/* Part of the stand-in server, not the real Paper: a chest-like inventory. */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Fixed-size slots with a holder and a title. */
public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    /** The live stack, as the server holds it; changes to it change the slot. */
    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public Component title() {
        return title;
    }

    /**
     * Tops up similar stacks first, then fills empty slots in order; returns what did not fit, or
     * null.
     */
    public ItemStack addItem(ItemStack stack) {
        // One stack in, the rest or null out; Bukkit's addItem takes several stacks and returns
        // leftovers in a map by argument index.
        int left = stack.getAmount();
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null && slots[i].isSimilar(stack)) {
                int moved = Math.min(left, Math.max(0, slots[i].getMaxStackSize() - slots[i].getAmount()));
                slots[i].setAmount(slots[i].getAmount() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null) {
                ItemStack placed = stack.clone();
                placed.setAmount(Math.min(left, stack.getMaxStackSize()));
                slots[i] = placed;
                left -= placed.getAmount();
            }
        }
        if (left <= 0) {
            return null;
        }
        ItemStack rest = stack.clone();
        rest.setAmount(left);
        return rest;
    }
}
