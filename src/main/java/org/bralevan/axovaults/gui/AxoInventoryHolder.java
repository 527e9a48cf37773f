/*
 * Tags each plugin inventory with its view kind (vault list, vault page or history) and the state
 * that click handling and page navigation read back. The factories set per-kind defaults: list and
 * history views are read-only and hold no lock, while vault views carry a page, the first storage
 * slot, a session id and optional title data. The inventory is attached after construction through
 * inventory(Inventory), and getInventory throws until then, so a holder must be wired to its
 * inventory before it is asked for one.
 */
package org.bralevan.axovaults.gui;

import java.util.UUID;

import org.bralevan.axovaults.model.VaultData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Inventory holder that marks Axo Vaults views and carries their view state.
 */
public final class AxoInventoryHolder implements InventoryHolder {
    public enum Type { LIST, VAULT, HISTORY }
    private final Type type;
    private final UUID owner;
    private final VaultData vault;
    /**
     * Not final so setPage can move the view to another page without building a new holder.
     */
    private int page;
    private final int storageStart;
    private final int pageStorageSlots;
    private final boolean readOnly;
    private final boolean ownsLock;
    private final UUID sessionId;
    private final String titleKey;
    private final String titlePlayerName;
    /**
     * volatile so a flag set on one thread is seen on others without locking.
     */
    private volatile boolean transitioning;
    private Inventory inventory;

    private AxoInventoryHolder(Type type, UUID owner, VaultData vault, int page, int storageStart, int pageStorageSlots, boolean readOnly, boolean ownsLock, UUID sessionId, String titleKey, String titlePlayerName) {
        this.type = type;
        this.owner = owner;
        this.vault = vault;
        this.page = page;
        this.storageStart = storageStart;
        this.pageStorageSlots = pageStorageSlots;
        this.readOnly = readOnly;
        this.ownsLock = ownsLock;
        this.sessionId = sessionId;
        this.titleKey = titleKey;
        this.titlePlayerName = titlePlayerName;
    }
    public static AxoInventoryHolder list(UUID owner) { return new AxoInventoryHolder(Type.LIST, owner, null, 0, 0, 0, true, false, null, null, null); }
    public static AxoInventoryHolder vault(VaultData vault, int page, int storageStart, int storageSlots, boolean readOnly, boolean ownsLock, UUID sessionId, String titleKey, String titlePlayerName) { return new AxoInventoryHolder(Type.VAULT, vault.owner(), vault, page, storageStart, storageSlots, readOnly, ownsLock, sessionId, titleKey, titlePlayerName); }
    public static AxoInventoryHolder vault(VaultData vault, int page, int storageStart, int storageSlots, boolean readOnly, boolean ownsLock, UUID sessionId) { return vault(vault, page, storageStart, storageSlots, readOnly, ownsLock, sessionId, null, null); }
    /**
     * Each call to this overload gives the view a new random session id.
     */
    public static AxoInventoryHolder vault(VaultData vault, int page, int storageStart, int storageSlots, boolean readOnly, boolean ownsLock) { return vault(vault, page, storageStart, storageSlots, readOnly, ownsLock, UUID.randomUUID()); }
    public static AxoInventoryHolder history(VaultData vault) { return new AxoInventoryHolder(Type.HISTORY, vault.owner(), vault, 0, 0, 0, true, false, null, null, null); }
    /**
     * History holder with no vault, so storageSlots returns the given slot count unchanged.
     */
    public static AxoInventoryHolder historyFor(UUID owner, int storageSlots) { return new AxoInventoryHolder(Type.HISTORY, owner, null, 0, 0, storageSlots, true, false, null, null, null); }
    public Type type() { return type; }
    public UUID owner() { return owner; }
    public VaultData vault() { return vault; }
    public int page() { return page; }
    public void setPage(int page) { this.page = page; }
    public int storageStart() { return storageStart; }
    /**
     * For a vault view, the slots left on this page are the vault size minus the slots of earlier
     * pages, capped at the page capacity and floored at 0: with size 54 and 45 slots per page,
     * page 0 gives 45, page 1 gives 9, page 2 gives 0. Other views return the stored capacity.
     */
    public int storageSlots() { return type == Type.VAULT && vault != null ? Math.max(0, Math.min(pageStorageSlots, vault.size() - (page * pageStorageSlots))) : pageStorageSlots; }
    public int storageCapacity() { return pageStorageSlots; }
    /**
     * Navigation sits in the last row of nine: for a 54-slot inventory previous is slot 45, next
     * is 50 and back is 53.
     */
    public static int bottomRowStart(int inventorySize) { return Math.max(0, inventorySize - 9); }
    public int previousSlot(int inventorySize) { return bottomRowStart(inventorySize); }
    public int nextSlot(int inventorySize) { return bottomRowStart(inventorySize) + 5; }
    public int backSlot(int inventorySize) { return inventorySize - 1; }
    /**
     * Uses the page-aware count, so on a short last page the slots past the vault's end do not
     * count as storage.
     */
    public boolean isStorageSlot(int slot) { return slot >= storageStart && slot < storageStart + storageSlots(); }
    public boolean readOnly() { return readOnly; }
    public boolean ownsLock() { return ownsLock; }
    public UUID sessionId() { return sessionId; }
    public String titleKey() { return titleKey; }
    public String titlePlayerName() { return titlePlayerName; }
    public boolean transitioning() { return transitioning; }
    public void transitioning(boolean transitioning) { this.transitioning = transitioning; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override
    public @NotNull Inventory getInventory() {
        if (inventory == null) throw new IllegalStateException("Inventory has not been attached yet");
        return inventory;
    }
}
