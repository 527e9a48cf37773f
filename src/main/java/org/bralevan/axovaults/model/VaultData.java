/*
 * Holds the mutable state of one numbered vault owned by a player: its inventory slots, display
 * settings, shares and edit history. Mutable fields are read and written under the instance lock.
 * Setters call markDirty when they change state, which bumps the revision and timestamp so that a
 * saver can pass the saved revision to clearDirty. Stacks are cloned on the way in and out, and
 * empty stacks are stored as null, so no caller holds the stored stacks. snapshot builds an
 * independent copy, which PlayerData uses for every vault it stores or returns.
 */
package org.bralevan.axovaults.model;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.api.Vault;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class VaultData implements Vault {
    private final UUID owner;
    private final int number;
    private int size;
    private String displayName;
    private String category;
    private boolean locked;
    private boolean favorite;
    private ItemStack icon;
    private ItemStack[] contents;
    private final Map<UUID, ShareMode> shares;
    private final ArrayDeque<VaultHistoryEntry> history;
    private long revision;
    private long updatedAtMillis;
    private volatile boolean dirty;

    public VaultData(UUID owner, int number, int size) {
        // The size is normalised for both arguments, so the contents array length matches the
        // stored size. A new vault starts at revision 0 and is not dirty.
        this(owner, number, VaultConstants.normalizeSize(size), "Vault #" + number, "default", false, false,
                new ItemStack(Material.CHEST), new ItemStack[VaultConstants.normalizeSize(size)],
                new HashMap<>(), new ArrayDeque<>(), 0L, System.currentTimeMillis());
    }

    public VaultData(UUID owner, int number, int size, String displayName, String category, boolean locked,
                     boolean favorite, ItemStack icon, ItemStack[] contents, Map<UUID, ShareMode> shares,
                     ArrayDeque<VaultHistoryEntry> history, long revision, long updatedAtMillis) {
        this.owner = owner;
        this.number = number;
        this.size = VaultConstants.normalizeSize(size);
        // A null or blank name or category falls back to the same defaults the merger treats as an
        // untouched vault.
        this.displayName = displayName == null || displayName.isBlank() ? "Vault #" + number : displayName;
        this.category = category == null || category.isBlank() ? "default" : category;
        this.locked = locked;
        this.favorite = favorite;
        this.icon = cloneOrDefault(icon);
        this.contents = cloneArray(contents, this.size);
        // Shares and history are copied into new collections, so the caller's collections stay
        // separate; passing null for either throws NullPointerException.
        this.shares = new HashMap<>(shares);
        this.history = new ArrayDeque<>(history);
        this.revision = revision;
        this.updatedAtMillis = updatedAtMillis;
    }

    @Override public UUID owner() { return owner; }
    @Override public int number() { return number; }
    @Override public synchronized int size() { return size; }
    @Override public synchronized String displayName() { return displayName; }
    public synchronized void displayName(String value) { if (value != null && !value.isBlank()) { displayName = value; markDirty(); } }
    @Override public synchronized String category() { return category; }
    public synchronized void category(String value) { category = value == null || value.isBlank() ? "default" : value; markDirty(); }
    @Override public synchronized boolean locked() { return locked; }
    public synchronized void locked(boolean value) { locked = value; markDirty(); }
    @Override public synchronized boolean favorite() { return favorite; }
    public synchronized void favorite(boolean value) { favorite = value; markDirty(); }
    @Override public synchronized ItemStack icon() { return cloneOrDefault(icon); }
    public synchronized void icon(ItemStack value) { icon = cloneOrDefault(value); markDirty(); }

    @Override
    public synchronized ItemStack[] contents() {
        return cloneArray(contents, size);
    }

    /**
     * Slots outside the stored array are left null instead of throwing, so a page past the end
     * reads as empty.
     */
    public synchronized ItemStack[] pageContents(int start, int length) {
        ItemStack[] page = new ItemStack[length];
        for (int i = 0; i < length; i++) {
            int source = start + i;
            if (source < 0 || source >= contents.length) {
                continue;
            }
            page[i] = cloneOrNull(contents[source]);
        }
        return page;
    }

    public synchronized void copyPage(ItemStack[] page, int start, int length) {
        // Grows the vault first so the page fits. For example, start 45 with length 18 asks for
        // 63, which normalises to 54, and the slots past 53 are then skipped.
        ensureSize(Math.max(size, start + length));
        for (int i = 0; i < length; i++) {
            int target = start + i;
            if (target < 0 || target >= contents.length) {
                continue;
            }
            // A page shorter than length clears the remaining slots to null.
            contents[target] = cloneOrNull(i < page.length ? page[i] : null);
        }
        markDirty();
    }

    public synchronized void replaceContents(ItemStack[] newContents) {
        // The new size follows the array length rounded down to whole rows, so 30 stacks give size
        // 27 and slots 27 to 29 are dropped. A null array keeps the current size and empties every
        // slot.
        int newSize = VaultConstants.normalizeSize(newContents == null ? size : newContents.length);
        contents = cloneArray(newContents, newSize);
        size = newSize;
        markDirty();
    }

    public synchronized void ensureSize(int newSize) {
        int normalized = VaultConstants.normalizeSize(newSize);
        // Never shrink below slots that still hold items
        if (normalized < size && hasItemsBeyond(normalized)) {
            normalized = size;
        }
        // The array is rewritten and the vault marked dirty only when the size really changes, so
        // calling this with the current size leaves the revision untouched.
        if (contents.length != normalized || size != normalized) {
            contents = cloneArray(contents, normalized);
            size = normalized;
            markDirty();
        }
    }

    @Override
    public synchronized Map<UUID, ShareMode> shares() {
        // Returns a read-only copy, so later share or unshare calls do not show through it.
        return Collections.unmodifiableMap(new HashMap<>(shares));
    }

    public synchronized void share(UUID playerId, ShareMode mode) {
        shares.put(playerId, mode);
        markDirty();
    }

    public synchronized void unshare(UUID playerId) {
        shares.remove(playerId);
        markDirty();
    }

    public synchronized ShareMode shareMode(UUID playerId) {
        return shares.get(playerId);
    }

    public synchronized List<VaultHistoryEntry> history() {
        return List.copyOf(history);
    }

    public synchronized void addHistory(VaultHistoryEntry entry, int maxEntries) {
        history.addFirst(entry);
        // History is kept newest first, and a maxEntries below 1 still keeps the newest entry.
        while (history.size() > Math.max(1, maxEntries)) {
            history.removeLast();
        }
        markDirty();
    }

    public synchronized long revision() { return revision; }
    public synchronized long updatedAtMillis() { return updatedAtMillis; }

    /**
     * The constructor does the cloning, so the snapshot shares no arrays, stacks or collections
     * with this vault but keeps its revision and timestamp. The dirty flag is not carried over, so
     * a snapshot starts clean.
     */
    public synchronized VaultData snapshot() {
        return new VaultData(owner, number, size, displayName, category, locked, favorite, icon, contents,
                shares, new ArrayDeque<>(history), revision, updatedAtMillis);
    }

    public synchronized void markDirty() {
        revision++;
        updatedAtMillis = System.currentTimeMillis();
        dirty = true;
    }

    public synchronized boolean isDirty() { return dirty; }

    /**
     * Clears the flag only if nothing changed after the saved revision. For example, saving
     * revision 5 after an edit has moved the vault to 6 leaves it dirty for the next save.
     */
    public synchronized void clearDirty(long savedRevision) {
        if (revision <= savedRevision) {
            dirty = false;
        }
    }

    public synchronized List<VaultItem> items() {
        // Goes through contents(), so slots are already cloned.
        ItemStack[] contents = contents();
        // Yields one VaultItem per slot, with null for vacant slots.
        return IntStream.range(0, contents.length)
                .mapToObj(i -> new VaultItem(i, contents[i]))
                .collect(Collectors.toList());
    }

    private static ItemStack cloneOrDefault(ItemStack item) {
        ItemStack clone = cloneOrNull(item);
        return clone == null ? new ItemStack(Material.CHEST) : clone;
    }

    private static ItemStack[] cloneArray(ItemStack[] source, int size) {
        ItemStack[] clone = new ItemStack[size];
        if (source == null) {
            return clone;
        }
        int limit = Math.min(source.length, size);
        for (int i = 0; i < limit; i++) {
            clone[i] = cloneOrNull(source[i]);
        }
        return clone;
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        // Empty stacks collapse to null, which is why a slot holding an empty stack reads back as
        // null.
        return item == null || item.isEmpty() ? null : item.clone();
    }

    private boolean hasItemsBeyond(int index) {
        // Scans from index to the end of the array, treating a negative index as 0.
        for (int i = Math.max(0, index); i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && !item.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
