/*
 * Runs the chest-style menus for player vaults: a list of the viewer's own vaults, a paged vault
 * editor, and a history view, all driven by Bukkit inventory events. Each viewer has at most one
 * VaultSession in playerSessions. A session moves from LOADING (lock taken, async load pending) to
 * OPEN (inventory shown) to SAVING (page copied back, save queued) to CLOSED (lock and map entry
 * released). The click, drag, close and quit handlers check a session's id and state against the
 * open inventory's holder, so late callbacks and stale inventories are ignored. Loads and saves
 * complete on futures, and their results are handed back to the player's entity scheduler before
 * the inventory is touched.
 */
package org.bralevan.axovaults.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.api.event.VaultCloseEvent;
import org.bralevan.axovaults.api.event.VaultOpenEvent;
import org.bralevan.axovaults.config.PluginSettings;
import org.bralevan.axovaults.language.LanguageService;
import org.bralevan.axovaults.model.VaultConstants;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.model.VaultItem;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.permission.PermissionResolver;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.service.VaultLockRegistry;
import org.bralevan.axovaults.service.VaultService;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Registered as a listener; the session map and the lock registry together decide whether a viewer
 * may open anything, so every exit path must end in releaseSession.
 */
public final class VaultGuiController implements Listener {

    /**
     * Age after which a LOADING or SAVING session is treated as abandoned and may be recovered by
     * the next open attempt.
     */
    private static final long SESSION_STALE_MILLIS = 10_000L;
    /**
     * Timestamps are rendered in the server's default time zone, so the same entry can show a
     * different hour on hosts in different zones.
     */
    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());


    private final Plugin plugin;
    private final VaultService vaultService;
    private final VaultLockRegistry locks;
    private final PermissionResolver permissions;
    private final LanguageService languages;
    private final FoliaScheduler scheduler;
    /**
     * Keyed by viewer UUID; entries are added with putIfAbsent and removed with remove(key,
     * session), so a newer session for the same viewer is never removed by an older one's cleanup.
     */
    private final Map<UUID, VaultSession> playerSessions = new ConcurrentHashMap<>();

    /**
     * Volatile because reload swaps the whole settings object while scheduler callbacks may be
     * reading it.
     */
    private volatile PluginSettings settings;

    public VaultGuiController(
            final Plugin plugin,
            final VaultService vaultService,
            final VaultLockRegistry locks,
            final PermissionResolver permissions,
            final LanguageService languages,
            final FoliaScheduler scheduler,
            final PluginSettings settings
    ) {
        this.plugin = plugin;
        this.vaultService = vaultService;
        this.locks = locks;
        this.permissions = permissions;
        this.languages = languages;
        this.scheduler = scheduler;
        this.settings = settings;
    }

    /**
     * Only replaces the settings reference; inventories that are already open keep the materials
     * and sizes they were built with.
     */
    public void reload(final PluginSettings settings) {
        this.settings = settings;
    }

    /**
     * Entry point for the vault list; an existing session either blocks the open or, when it is an
     * OPEN vault, is saved first and the list opened afterwards.
     */
    public void openList(final Player player) {
        VaultSession session = this.playerSessions.get(player.getUniqueId());
        // A released, detached or stale session is cleared here so it does not block the list.
        if (session != null && this.releaseRecoverableSession(player, session, "opening vault list")) {
            session = null;
        }
        if (session != null) {
            // closeActiveVaultThen re-enters openList after the save finishes, by which time the
            // session has been released; it returns false when the open inventory is not this
            // session's vault, which falls through to the busy message.
            if (session.state == SessionState.OPEN && this.closeActiveVaultThen(player, () -> this.openList(player))) {
                return;
            }
            this.debug("Blocked vault list open for " + player.getName() + " while session " + session.id + " is " + session.state + " for " + session.key);
            this.languages.send(player, "vault-session-busy");
            return;
        }

        this.openListAfterSession(player);
    }

    /**
     * Loads the viewer's vaults asynchronously and builds the list inventory on the player's
     * scheduler thread.
     */
    private void openListAfterSession(final Player player) {
        final int maxAllowed = this.permissions.maxVaults(player);
        // Rows are clamped to 1..6: for example maxVaults 20 gives ceil(20/9)=3 rows (27 slots),
        // 100 gives 6 rows (54 slots), and 0 still gives 1 row.
        final int rows = Math.min(6, Math.max(1, (int) Math.ceil(maxAllowed / 9.0D)));
        final int size = rows * 9;

        // The future may complete on another thread, so all inventory work is pushed back onto the
        // player's entity scheduler.
        this.vaultService.loadVaults(player.getUniqueId()).whenComplete((vaults, throwable) -> this.scheduler.runEntity(player, () -> {
            if (throwable != null) {
                this.languages.send(player, "operation-failed", Map.of("error", errorMessage(throwable)));
                return;
            }

            if (!player.isOnline()) {
                return;
            }

            // A vault may have been opened while the list was loading; opening the list then would
            // cover that vault's inventory.
            if (this.playerSessions.containsKey(player.getUniqueId())) {
                this.debug("Skipped vault list open for " + player.getName() + " because a vault session started meanwhile.");
                return;
            }

            final Inventory inventory = this.plugin.getServer().createInventory(
                    AxoInventoryHolder.list(player.getUniqueId()),
                    size,
                    this.languages.gui(player, "vault-list-title", Map.of())
            );

            // Indexes loaded vaults by number so slots for vaults that do not exist yet still get
            // a default item with a null VaultData.
            final Map<Integer, VaultData> vaultsByNumber = new LinkedHashMap<>();
            for (final VaultData vault : vaults) {
                vaultsByNumber.put(vault.number(), vault);
            }
            // Slot i shows vault i+1, capped by the inventory size: maxVaults 100 shows only
            // vaults 1..54.
            final int limit = Math.min(maxAllowed, size);

            for (int i = 0; i < limit; i++) {
                final int number = i + 1;
                this.setItemSafe(inventory, i, this.vaultListItem(player, number, vaultsByNumber.get(number)));
            }

            player.openInventory(inventory);
        }));
    }

    /**
     * Own vaults are created on first open with the viewer's permission-based size, and a locked
     * flag refuses the open later in openVault.
     */
    public void openOwnVault(final Player player, final int number, final boolean readOnly) {
        if (!this.permissions.canOpenVault(player, number)) {
            this.languages.send(player, "vault-denied");
            return;
        }

        this.openVault(player, player.getUniqueId(), null, number, readOnly, true, this.permissions.maxVaultSize(player), OpenMode.OWN);
    }

    /**
     * Admin opens never create a vault and are not refused by the locked flag; the target name
     * switches the title to the admin key.
     */
    public void openOtherVault(final Player admin, final UUID targetId, final String targetName, final int number, final boolean readOnly) {
        this.openVault(admin, targetId, targetName, number, readOnly, false, this.settings.defaultVaultSize(), OpenMode.ADMIN);
    }

    /**
     * Shared opens start read-only and are widened only when the owner granted FULL_ACCESS to this
     * viewer.
     */
    public void openSharedVault(final Player viewer, final UUID ownerId, final String ownerName, final int number) {
        this.openVault(viewer, ownerId, ownerName, number, true, false, this.settings.defaultVaultSize(), OpenMode.SHARED);
    }

    /**
     * Common open path: claims the session and vault lock synchronously, loads asynchronously,
     * then checks access and builds the inventory on the viewer's scheduler.
     */
    private void openVault(
            final Player player,
            final UUID targetId,
            final String targetName,
            final int number,
            final boolean readOnly,
            final boolean createIfMissing,
            final int desiredSize,
            final OpenMode openMode
    ) {
        final VaultKey key = new VaultKey(targetId, number);
        // Returns null after already telling the player why (session busy or vault locked), so
        // nothing else needs to be sent here.
        final VaultSession session = this.beginVaultSession(player, key);
        if (session == null) {
            return;
        }

        this.languages.send(player, "vault-loading");
        this.debug("Loading vault #" + number + " for viewer " + player.getName() + " owner " + targetId + " session " + session.id);

        try {
            // Own vaults use loadOrCreate wrapped in Optional so both branches share the
            // empty-means-not-found check below.
            final CompletableFuture<Optional<VaultData>> future = createIfMissing
                    ? this.vaultService.loadOrCreate(targetId, number, desiredSize).thenApply(Optional::of)
                    : this.vaultService.loadExisting(key);

            // The second callback closes the session if the scheduler reports the viewer retired
            // before the task ran.
            future.whenComplete((optionalVault, throwable) -> this.scheduler.runEntity(player, () -> {
                // The session may have been cancelled (closed list, quit, recovery) while loading;
                // such completions must not open an inventory.
                if (!this.isCurrentSession(player.getUniqueId(), session)) {
                    this.debug("Ignoring completed load for stale session " + session.id + " and vault " + key);
                    return;
                }

                if (throwable != null) {
                    this.closeSessionWithoutSave(session, "load failed");
                    this.languages.send(player, "operation-failed", Map.of("error", errorMessage(throwable)));
                    return;
                }

                // Every early return below calls closeSessionWithoutSave so the lock taken in
                // beginVaultSession is freed.
                if (optionalVault.isEmpty()) {
                    this.closeSessionWithoutSave(session, "vault not found");
                    this.languages.send(player, "vault-not-found", Map.of(
                            "player", targetName == null ? targetId.toString() : targetName,
                            "uuid", targetId.toString(),
                            "number", String.valueOf(number)
                    ));
                    return;
                }

                // The online check comes after the failure and not-found checks, so an offline
                // viewer is only cleaned up silently.
                if (!player.isOnline()) {
                    this.closeSessionWithoutSave(session, "viewer offline after load");
                    return;
                }

                final VaultData vault = optionalVault.get();
                boolean effectiveReadOnly = readOnly;
                // Own vaults refuse locked vaults; admin opens skip this check.
                if (openMode == OpenMode.OWN && vault.locked()) {
                    this.closeSessionWithoutSave(session, "vault locked");
                    this.languages.send(player, "vault-locked-denied", Map.of("number", String.valueOf(number)));
                    return;
                }
                // Access comes from the vault's share entry for this viewer; a missing entry means
                // the vault is not shared with them.
                if (openMode == OpenMode.SHARED) {
                    ShareMode shareMode = vault.shareMode(player.getUniqueId());
                    if (shareMode == null) {
                        this.closeSessionWithoutSave(session, "shared vault access denied");
                        this.languages.send(player, "vault-denied");
                        return;
                    }
                    if (vault.locked()) {
                        this.closeSessionWithoutSave(session, "shared vault locked");
                        this.languages.send(player, "vault-locked-denied", Map.of("number", String.valueOf(number)));
                        return;
                    }
                    // Any share mode other than FULL_ACCESS forces read-only, regardless of the
                    // readOnly argument.
                    effectiveReadOnly = shareMode != ShareMode.FULL_ACCESS;
                }

                try {
                    // Listeners receive a snapshot and may cancel; a cancelled open releases the
                    // session without saving.
                    VaultOpenEvent openEvent = new VaultOpenEvent(player, vault.snapshot(), effectiveReadOnly);
                    Bukkit.getPluginManager().callEvent(openEvent);
                    if (openEvent.isCancelled()) {
                        this.closeSessionWithoutSave(session, "open event cancelled");
                        this.languages.send(player, "vault-denied");
                        return;
                    }
                    // Vaults larger than the configured page capacity use a full 6-row inventory
                    // whose bottom row holds navigation.
                    final boolean paged = vault.size() > this.settings.pageStorageSlots();
                    // Example: a 100-slot vault with pageStorageSlots 45 is paged, giving 54 slots
                    // with 45 for storage; an unpaged 27-slot vault gives 3 rows and all 27 slots
                    // for storage.
                    final int rows = paged ? 6 : Math.max(1, (int) Math.ceil(vault.size() / 9.0D));
                    final int slots = rows * 9;
                    final int storageSlots = paged ? slots - 9 : slots;
                    final String titleKey = targetName == null ? "vault-title" : "vault-title-admin";
                    final int pageIndex = 0; 
                    // Page count for the title: 100 slots over 45 storage slots gives ceil(2.22)=3
                    // pages; Math.max guards a zero divisor and an empty vault.
                    final int totalPages = Math.max(1, (int) Math.ceil((double) vault.size() / Math.max(1, storageSlots)));
                    final Map<String, String> replacements = new LinkedHashMap<>();
                    replacements.put("number", String.valueOf(number));
                    replacements.put("page", String.valueOf(pageIndex + 1));
                    replacements.put("pages", String.valueOf(totalPages));
                    if (targetName != null) {
                        replacements.put("player", targetName);
                    }

                    final Component title = this.languages.gui(player, titleKey, replacements);

                    // The holder carries the session id, which every event handler compares with
                    // the viewer's current session.
                    final AxoInventoryHolder holder = AxoInventoryHolder.vault(
                            vault, pageIndex, 0, storageSlots, effectiveReadOnly, true, session.id, titleKey, targetName
                    );

                    final Inventory inventory = this.plugin.getServer().createInventory(holder, slots, title);
                    // The holder needs the inventory it was created for, so the close handler can
                    // tell the current inventory from a replaced page.
                    holder.inventory(inventory);

                    this.populateVaultInventory(inventory, holder, player);
                    // State moves to OPEN before openInventory so the close of the previous
                    // inventory, fired by openInventory, sees a session that is no longer LOADING.
                    session.state(SessionState.OPEN);

                    player.openInventory(inventory);
                    this.debug("Opened vault #" + number + " for viewer " + player.getName() + " session " + session.id);
                } catch (RuntimeException openException) {
                    this.closeSessionWithoutSave(session, "open failed");
                    this.languages.send(player, "operation-failed", Map.of("error", errorMessage(openException)));
                }
            }, () -> this.closeSessionWithoutSave(session, "viewer retired during load")));
        } catch (RuntimeException exception) {
            this.closeSessionWithoutSave(session, "load scheduling failed");
            this.languages.send(player, "operation-failed", Map.of("error", errorMessage(exception)));
        }
    }

    /**
     * Opens the edit history of a vault; it is refused while the viewer has a session that cannot
     * be recovered.
     */
    public void openHistory(final Player player, final UUID targetId, final String targetName, final int number) {
        VaultSession session = this.playerSessions.get(player.getUniqueId());
        if (session != null && this.releaseRecoverableSession(player, session, "opening vault history")) {
            session = null;
        }
        if (session != null) {
            this.debug("Blocked history open for " + player.getName() + " while session " + session.id + " is " + session.state + " for " + session.key);
            this.languages.send(player, "vault-session-busy");
            return;
        }

        // Size and vault loading are started off the main thread; results are passed back with
        // runEntity before any message or inventory is shown.
        this.scheduler.runAsync(() -> {

            // Viewing one's own history uses the permission-based size; other targets use the
            // configured default size.
            int desiredSize = player.getUniqueId().equals(targetId) 
                ? this.permissions.maxVaultSize(player) 
                : this.settings.defaultVaultSize();

            // loadOrCreate may create the vault as a side effect of viewing history. A failed
            // future reaches the player as an operation-failed message.
            this.vaultService.loadOrCreate(targetId, number, desiredSize).thenAccept(vault -> {
                // History is captured from the loaded vault once; the menu shows this list and
                // does not change as the vault is edited later.
                List<VaultHistoryEntry> history = vault.history();
                if (history.isEmpty()) {
                    this.scheduler.runEntity(player, () -> this.languages.send(player, "history-empty"));
                    return;
                }

                this.scheduler.runEntity(player, () -> this.showHistoryMenu(player, targetName, number, history));
            }).exceptionally(throwable -> {
                this.scheduler.runEntity(player, () -> this.languages.send(player, "operation-failed", Map.of("error", errorMessage(throwable))));
                return null;
            });
        });
    }

    /**
     * Builds a read-only list of history entries with a back button in the last slot.
     */
    private void showHistoryMenu(final Player player, final String targetName, final int number, final List<VaultHistoryEntry> history) {
        // Example: 20 entries plus the back slot need ceil(21/9)=3 rows, 27 slots, then clamped to
        // the vault size limits; extra entries beyond size-1 are not shown.
        int size = Math.min(VaultConstants.MAX_SIZE, Math.max(VaultConstants.MIN_SIZE, (int) Math.ceil((history.size() + 1) / 9.0D) * 9));
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("number", String.valueOf(number));
        if (targetName != null) {
            replacements.put("player", targetName);
        }

        final Inventory inventory = this.plugin.getServer().createInventory(
                AxoInventoryHolder.historyFor(null, size), 
                size,
                this.languages.gui(player, "history-title", replacements)
        );

        // Newest entries first; the last slot is reserved for the back button
        for (int i = 0; i < history.size() && i < size - 1; i++) {
            VaultHistoryEntry entry = history.get(i);
            this.setItemSafe(inventory, i, this.historyItem(entry));
        }

        this.setItemSafe(inventory, size - 1, this.named(this.settings.backMaterial(), this.languages.gui(player, "main-menu", Map.of()), List.of()));

        // A vault may have been opened between the load and this task; the history menu is then
        // dropped so it does not cover the vault.
        if (!this.playerSessions.containsKey(player.getUniqueId())) {
            player.openInventory(inventory);
        }
    }

    /**
     * HIGHEST priority so earlier listeners' decisions are seen and the controller's cancellations
     * apply late in the chain.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(final InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        final Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof AxoInventoryHolder holder)) {
            return;
        }

        // The list is display-only; clicks open a vault and never move items.
        if (holder.type() == AxoInventoryHolder.Type.LIST) {
            event.setCancelled(true);
            if (this.playerSessions.containsKey(player.getUniqueId())) {
                this.languages.send(player, "vault-session-busy");
                return;
            }

            // Raw slots below the top size are in the list; slot 0 opens vault 1, and permission
            // is checked again on the clicked number.
            if (event.getRawSlot() >= 0 && event.getRawSlot() < topInventory.getSize()) {
                final int number = event.getRawSlot() + 1;
                if (this.permissions.canOpenVault(player, number)) {
                    this.openOwnVault(player, number, false);
                } else {
                    this.languages.send(player, "vault-denied");
                }
            }
            return;
        }

        // History is display-only; only the last slot, the back button, does anything.
        if (holder.type() == AxoInventoryHolder.Type.HISTORY) {
            event.setCancelled(true);
            // The back slot returns to the vault list through openList, which applies the usual
            // session checks.
            if (event.getRawSlot() == event.getView().getTopInventory().getSize() - 1) {
                player.closeInventory();
                this.openList(player);
            }
            return;
        }
        
        // Holders of any other type are left to other handlers.
        if (holder.type() != AxoInventoryHolder.Type.VAULT) {
            return;
        }

        // Clicks on a stale inventory, a non-OPEN session, or during a page switch or close are
        // blocked so no items move while pages are being copied.
        if (!this.isActiveOpenVaultSession(player, holder) || holder.transitioning()) {
            event.setCancelled(true);
            return;
        }

        final int rawSlot = event.getRawSlot();
        // Raw slots at or above the top size belong to the player's own inventory.
        final boolean clickedTopInventory = rawSlot >= 0 && rawSlot < topInventory.getSize();

        // Non-storage top slots are the navigation row: previous, next and back act, and the
        // filler does nothing.
        if (clickedTopInventory && !holder.isStorageSlot(rawSlot)) {
            event.setCancelled(true);

            final int invSize = topInventory.getSize();
            // Previous only works past page 0 and next only while hasNextPage, matching which
            // buttons setupNavigation draws.
            if (rawSlot == holder.previousSlot(invSize) && holder.page() > 0) {
                this.switchPage(player, topInventory, holder, holder.page() - 1);
            } else if (rawSlot == holder.nextSlot(invSize) && this.hasNextPage(holder)) {
                this.switchPage(player, topInventory, holder, holder.page() + 1);
            } else if (rawSlot == holder.backSlot(invSize)) {
                this.returnToMainMenu(player, topInventory, holder);
            }
            return;
        }

        // Read-only blocks every click while the vault is open, including clicks in the player's
        // own inventory.
        if (holder.readOnly()) {
            event.setCancelled(true);
            return;
        }

        // Shift-click from the player's inventory would let vanilla place items in the navigation
        // row, so it is done by hand over storage slots only.
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            if (clickedTopInventory) {
                if (!holder.isStorageSlot(rawSlot)) {
                    event.setCancelled(true);
                }
            } else {
                // Shift-click into the vault is handled manually so items only land in storage slots
                event.setCancelled(true);
                final ItemStack clickedItem = event.getCurrentItem();
                if (clickedItem == null || clickedItem.getType().isAir()) {
                    return;
                }

                // Only the first storageSlots slots are targets, keeping navigation items in
                // place.
                final int storageSlots = holder.storageSlots();
                int itemsToMove = clickedItem.getAmount();
                final ItemStack itemToMove = clickedItem.clone();

                // First pass tops up similar stacks: 40 items against a stack of 60 with max 64
                // adds 4, leaving 36.
                for (int i = 0; i < storageSlots && itemsToMove > 0; i++) {
                    final ItemStack item = topInventory.getItem(i);
                    if (item != null && !item.getType().isAir() && item.isSimilar(itemToMove)) {
                        final int spaceLeft = item.getMaxStackSize() - item.getAmount();
                        if (spaceLeft > 0) {
                            final int toAdd = Math.min(spaceLeft, itemsToMove);
                            item.setAmount(item.getAmount() + toAdd);
                            itemsToMove -= toAdd;
                        }
                    }
                }

                // Second pass puts the whole remainder into the first empty storage slot and
                // stops.
                for (int i = 0; i < storageSlots && itemsToMove > 0; i++) {
                    final ItemStack item = topInventory.getItem(i);
                    if (item == null || item.getType().isAir()) {
                        final ItemStack newItem = itemToMove.clone();
                        newItem.setAmount(itemsToMove);
                        topInventory.setItem(i, newItem);
                        itemsToMove = 0;
                    }
                }

                // The source slot is emptied when everything moved, otherwise left holding the
                // remainder.
                if (itemsToMove == 0) {
                    event.setCurrentItem(null);
                } else {
                    itemToMove.setAmount(itemsToMove);
                    event.setCurrentItem(itemToMove);
                }
            }
        }
    }

    /**
     * Drags are checked with the same session and read-only rules as clicks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        final Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof AxoInventoryHolder holder)) {
            return;
        }

        // List and history menus never accept dragged items.
        if (holder.type() == AxoInventoryHolder.Type.LIST || holder.type() == AxoInventoryHolder.Type.HISTORY) {
            event.setCancelled(true);
            return;
        }
        if (holder.type() != AxoInventoryHolder.Type.VAULT) {
            return;
        }

        // Same guard as clicks: only the current OPEN session, not mid-transition.
        if (!this.isActiveOpenVaultSession(player, holder) || holder.transitioning()) {
            event.setCancelled(true);
            return;
        }

        if (holder.readOnly()) {
            event.setCancelled(true);
            return;
        }

        // Unpaged vaults use every top slot for storage, so any drag there is allowed.
        final boolean paged = holder.vault().size() > holder.storageCapacity();
        if (!paged) {
            return;
        }

        final int topSize = event.getView().getTopInventory().getSize();
        // Bottom-inventory slots are skipped; a drag touching any navigation slot is cancelled as
        // a whole.
        for (int slot : event.getRawSlots()) {
            if (slot < 0 || slot >= topSize) {
                continue;
            }

            if (!holder.isStorageSlot(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * MONITOR so the save runs after every other listener has seen the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(final InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        final Inventory inventory = event.getInventory();
        if (!(inventory.getHolder() instanceof AxoInventoryHolder holder)) {
            return;
        }

        // Closing the list or history while a vault is still loading cancels that load, since the
        // player left the menu that requested it.
        if (holder.type() == AxoInventoryHolder.Type.LIST || holder.type() == AxoInventoryHolder.Type.HISTORY) {
            this.cancelLoadingSession(player, "closed " + holder.type() + " while vault was loading");
            return;
        }
        
        if (holder.type() != AxoInventoryHolder.Type.VAULT) {
            return;
        }

        // Page switches replace the holder's inventory; the close of an old page inventory must
        // not end the session.
        if (inventory != holder.getInventory()) {
            return;
        }

        // Page switches and closeActiveVaultThen/returnToMainMenu set transitioning and finish the
        // session themselves.
        if (holder.transitioning()) {
            return;
        }

        // Copies the page back, fires the close event and saves when needed.
        this.finishVaultSession(player, inventory, holder);
    }

    /**
     * Ensures a leaving viewer never keeps a session or vault lock.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        final VaultSession session = this.playerSessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        // A pending load is abandoned; isCurrentSession then ignores its completion.
        if (session.state == SessionState.LOADING) {
            this.closeSessionWithoutSave(session, "viewer quit while loading");
            return;
        }

        // The save is already queued; only the session and lock are freed now.
        if (session.state == SessionState.SAVING) {
            this.releaseSession(session, null, "viewer quit while save was already queued");
            return;
        }

        // An open vault is saved with releaseAfterQueue so the session is freed without waiting
        // for the save.
        final Inventory inventory = player.getOpenInventory().getTopInventory();
        if (inventory.getHolder() instanceof AxoInventoryHolder holder
                && holder.type() == AxoInventoryHolder.Type.VAULT
                && session.id.equals(holder.sessionId())) {
            this.finishVaultSession(player, inventory, holder, true);
            return;
        }

        this.releaseSession(session, null, "viewer quit without active vault inventory");
    }

    /**
     * Fills storage slots from the holder's current page; the inventory is cleared first so
     * leftover items from a previous page never remain.
     */
    private void populateVaultInventory(final Inventory inventory, final AxoInventoryHolder holder, final Player player) {
        inventory.clear();
        // Example: page 2 with capacity 45 reads vault items 90..134.
        final int offset = holder.page() * holder.storageCapacity();
        final List<VaultItem> items = holder.vault().items();
        
        for (int i = 0; i < holder.storageSlots(); i++) {
            final int vaultIndex = offset + i;
            if (vaultIndex < items.size()) {
                final VaultItem item = items.get(vaultIndex);
                // Items are cloned so edits in the inventory do not change the vault's stored
                // stacks until saveCurrentPage copies them back.
                if (item != null && item.item() != null) {
                    this.setItemSafe(inventory, i, item.item().clone());
                }
            }
        }
        
        // Navigation is only drawn for paged vaults; unpaged vaults have no non-storage slots.
        if (holder.vault().size() > holder.storageCapacity()) {
            this.setupNavigation(inventory, holder, player);
        }
    }

    /**
     * Fills every non-storage slot with the filler first, then places previous, next and back over
     * it.
     */
    private void setupNavigation(final Inventory inventory, final AxoInventoryHolder holder, final Player player) {
        // Filler covers non-storage slots, so clicks there land on the navigation branch in
        // onClick.
        for (int i = holder.storageSlots(); i < inventory.getSize(); i++) {
            this.setItemSafe(inventory, i, this.named(this.settings.navigationFillMaterial(), Component.text(" "), List.of()));
        }

        final int invSize = inventory.getSize();

        if (holder.page() > 0) {
            this.setItemSafe(inventory, holder.previousSlot(invSize), this.named(this.settings.previousPageMaterial(), this.languages.gui(player, "previous-page", Map.of()), List.of()));
        }

        if (this.hasNextPage(holder)) {
            this.setItemSafe(inventory, holder.nextSlot(invSize), this.named(this.settings.nextPageMaterial(), this.languages.gui(player, "next-page", Map.of()), List.of()));
        }

        this.setItemSafe(inventory, holder.backSlot(invSize), this.named(this.settings.backMaterial(), this.languages.gui(player, "main-menu", Map.of()), List.of()));
    }

    /**
     * Example: capacity 45 and size 100: page 1 gives 90 < 100 (true), page 2 gives 135 < 100
     * (false).
     */
    private boolean hasNextPage(final AxoInventoryHolder holder) {
        return ((holder.page() + 1) * holder.storageCapacity()) < holder.vault().size();
    }

    /**
     * Claims the viewer's single session slot and then the vault lock; returns null when either is
     * taken.
     */
    private VaultSession beginVaultSession(final Player player, final VaultKey key) {
        final UUID viewerId = player.getUniqueId();
        final VaultSession session = new VaultSession(viewerId, key, true);
        // putIfAbsent makes the claim atomic for the viewer; the session starts in LOADING.
        VaultSession existing = this.playerSessions.putIfAbsent(viewerId, session);
        if (existing != null) {
            // A recoverable old session is released and the claim retried once; if another session
            // got in meanwhile, the viewer is told it is busy.
            if (this.releaseRecoverableSession(player, existing, "opening vault " + key)) {
                existing = this.playerSessions.putIfAbsent(viewerId, session);
                if (existing == null) {
                    return this.lockVaultForSession(player, key, session);
                }
            }
            this.debug("Blocked vault open for " + player.getName() + " because session " + existing.id + " is " + existing.state + " for " + existing.key);
            this.languages.send(player, "vault-session-busy");
            return null;
        }

        return this.lockVaultForSession(player, key, session);
    }

    /**
     * Locks are per vault key, so two viewers cannot edit the same vault at once.
     */
    private VaultSession lockVaultForSession(final Player player, final VaultKey key, final VaultSession session) {
        final UUID viewerId = player.getUniqueId();
        if (!this.locks.tryLock(key, viewerId)) {
            final UUID lockOwner = this.locks.owner(key);
            // A lock already held by this same viewer is left from an earlier session; it is
            // dropped and re-taken.
            if (viewerId.equals(lockOwner)) {
                this.locks.unlock(key, viewerId);
                if (this.locks.tryLock(key, viewerId)) {
                    this.debug("Recovered stale lock for " + player.getName() + " and vault " + key);
                    return session;
                }
            }

            // The session claimed in beginVaultSession is undone here, since no release path will
            // run for it.
            this.playerSessions.remove(viewerId, session);
            this.debug("Blocked vault open for " + player.getName() + " because vault " + key + " is locked.");
            this.languages.send(player, "vault-busy");
            return null;
        }

        return session;
    }

    /**
     * Returns true when the given session no longer blocks the viewer, having released it if
     * needed.
     */
    private boolean releaseRecoverableSession(final Player player, final VaultSession session, final String action) {
        // Already released but still mapped: only the map entry is removed.
        if (session.released.get()) {
            this.playerSessions.remove(player.getUniqueId(), session);
            return true;
        }

        final boolean hasActiveVault = this.hasActiveSessionInventory(player, session);
        // OPEN without its inventory on screen means the close was missed; it is released without
        // saving.
        if (session.state == SessionState.OPEN && !hasActiveVault) {
            this.releaseSession(session, null, "recovered detached open session before " + action);
            return true;
        }

        // A load older than SESSION_STALE_MILLIS is abandoned; a younger one keeps blocking.
        if (session.state == SessionState.LOADING && session.stateAgeMillis() > SESSION_STALE_MILLIS) {
            this.releaseSession(session, null, "recovered stale loading session before " + action);
            return true;
        }

        // SAVING is recoverable once its inventory is gone or the state is older than the stale
        // limit.
        if (session.state == SessionState.SAVING && (!hasActiveVault || session.stateAgeMillis() > SESSION_STALE_MILLIS)) {
            this.releaseSession(session, null, "recovered stale saving session before " + action);
            return true;
        }

        return false;
    }

    /**
     * True only when the viewer's top inventory is the exact inventory object of this session's
     * holder, not an older page.
     */
    private boolean hasActiveSessionInventory(final Player player, final VaultSession session) {
        final Inventory inventory = player.getOpenInventory().getTopInventory();
        return inventory.getHolder() instanceof AxoInventoryHolder holder
                && holder.type() == AxoInventoryHolder.Type.VAULT
                && session.id.equals(holder.sessionId())
                && inventory == holder.getInventory();
    }

    /**
     * Saves the viewer's current vault, closes it and runs afterClose once the save finishes;
     * returns false when no such vault is open.
     */
    private boolean closeActiveVaultThen(final Player player, final Runnable afterClose) {
        final Inventory inventory = player.getOpenInventory().getTopInventory();
        if (!(inventory.getHolder() instanceof AxoInventoryHolder holder)
                || holder.type() != AxoInventoryHolder.Type.VAULT
                || !this.isSessionHolder(player.getUniqueId(), holder)) {
            return false;
        }

        // Set before finishing so the close event from closeInventory returns early instead of
        // finishing a second time.
        holder.transitioning(true);
        // The save future is taken before closing, so the page is copied while the inventory still
        // holds the items.
        final CompletableFuture<Void> finish = this.finishVaultSession(player, inventory, holder);
        player.closeInventory();
        // afterClose runs on the player's scheduler even after a failed save, once the error is
        // reported.
        finish.whenComplete((ignored, throwable) -> this.scheduler.runEntity(player, () -> {
            if (throwable != null) {
                this.languages.send(player, "operation-failed", Map.of("error", errorMessage(throwable)));
            }
            if (player.isOnline()) {
                afterClose.run();
            }
        }));
        return true;
    }

    /**
     * Clicks and drags are allowed only while the holder belongs to the current session and that
     * session is OPEN.
     */
    private boolean isActiveOpenVaultSession(final Player player, final AxoInventoryHolder holder) {
        final VaultSession session = this.playerSessions.get(player.getUniqueId());
        return session != null
                && holder.sessionId() != null
                && session.id.equals(holder.sessionId())
                && session.state == SessionState.OPEN;
    }


    /**
     * Like isActiveOpenVaultSession but accepts any state, used before closing a vault.
     */
    private boolean isSessionHolder(final UUID viewerId, final AxoInventoryHolder holder) {
        final VaultSession session = this.playerSessions.get(viewerId);
        return session != null && holder.sessionId() != null && session.id.equals(holder.sessionId());
    }

    /**
     * Identity check on the map value plus the finishing flag, so a cancelled or replaced
     * session's callbacks are ignored.
     */
    private boolean isCurrentSession(final UUID viewerId, final VaultSession session) {
        return this.playerSessions.get(viewerId) == session && !session.finishing.get();
    }

    /**
     * Only LOADING sessions are cancelled; an OPEN vault is left to its own close handling.
     */
    private void cancelLoadingSession(final Player player, final String reason) {
        final VaultSession session = this.playerSessions.get(player.getUniqueId());
        if (session != null && session.state == SessionState.LOADING) {
            this.closeSessionWithoutSave(session, reason);
        }
    }

    /**
     * The finishing flag makes this a no-op once a save or another close has started.
     */
    private void closeSessionWithoutSave(final VaultSession session, final String reason) {
        if (!session.finishing.compareAndSet(false, true)) {
            return;
        }
        this.releaseSession(session, null, reason);
    }

    private void completeSessionAfterSave(final VaultSession session, final Throwable throwable) {
        this.releaseSession(session, throwable, "save completed");
    }

    /**
     * Single release point: marks CLOSED, frees the lock and map entry, and completes
     * finishFuture.
     */
    private void releaseSession(final VaultSession session, final Throwable throwable, final String reason) {
        // Later calls only log a save error; after a disconnect this is how a failed async save is
        // reported.
        if (!session.released.compareAndSet(false, true)) {
            if (throwable != null) {
                this.plugin.getLogger().warning("[AxoVaults] Vault session " + session.id + " had a save error after release for " + session.key + ": " + errorMessage(throwable));
            }
            return;
        }

        session.state(SessionState.CLOSED);
        // ownsLock is set for each session created in beginVaultSession.
        if (session.ownsLock) {
            this.locks.unlock(session.key, session.viewerId);
        }
        // remove(key, value) leaves a newer session for the same viewer in place.
        this.playerSessions.remove(session.viewerId, session);

        // finishFuture lets callers like returnToMainMenu wait for the save outcome.
        if (throwable == null) {
            session.finishFuture.complete(null);
            this.debug("Released vault session " + session.id + " key=" + session.key + " reason=" + reason);
        } else {
            session.finishFuture.completeExceptionally(throwable);
            this.plugin.getLogger().warning("[AxoVaults] Failed to save vault session " + session.id + " for " + session.key + ": " + errorMessage(throwable));
        }
    }

    /**
     * Copies the current page into the vault and reopens the same holder on a new inventory for
     * newPage; the session stays OPEN.
     */
    private void switchPage(final Player player, final Inventory inventory, final AxoInventoryHolder holder, final int newPage) {
        holder.transitioning(true);

        // The page must be stored before setPage changes the offset, or edits would be written to
        // the wrong range.
        this.saveCurrentPage(inventory, holder);
        
        holder.setPage(newPage);
        

        // Size is recomputed from the vault the same way openVault does.
        final boolean paged = holder.vault().size() > holder.storageCapacity();
        final int rows = paged ? 6 : Math.max(1, (int) Math.ceil(holder.vault().size() / 9.0D));
        final int slots = rows * 9;
        final String titleKey = holder.titleKey() == null ? "vault-title" : holder.titleKey();
        

        final Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("number", String.valueOf(holder.vault().number()));
        // Page count uses storageCapacity; for example size 100 over 45 gives 3.
        final int totalPages = Math.max(1, (int) Math.ceil((double) holder.vault().size() / Math.max(1, holder.storageCapacity())));
        replacements.put("page", String.valueOf(holder.page() + 1));
        replacements.put("pages", String.valueOf(totalPages));
        if (holder.titlePlayerName() != null) {
            replacements.put("player", holder.titlePlayerName());
        }
        
        final Component title = this.languages.gui(player, titleKey, replacements);
        
        final Inventory newInventory = this.plugin.getServer().createInventory(holder, slots, title);
        // Pointing the holder at the new inventory makes onClose ignore the close of the old one.
        holder.inventory(newInventory);
        this.populateVaultInventory(newInventory, holder, player);
        
        player.openInventory(newInventory);
        // Cleared only after openInventory, so the old inventory's close event is skipped.
        holder.transitioning(false);
    }

    /**
     * Back button: saves and closes the vault, then opens the list once the save has finished.
     */
    private void returnToMainMenu(final Player player, final Inventory inventory, final AxoInventoryHolder holder) {
        holder.transitioning(true);
        final CompletableFuture<Void> finish = this.finishVaultSession(player, inventory, holder);
        player.closeInventory();
        finish.whenComplete((ignored, throwable) -> this.scheduler.runEntity(player, () -> {
            if (throwable != null) {
                this.languages.send(player, "operation-failed", Map.of("error", errorMessage(throwable)));
            }
            if (player.isOnline()) {
                this.openList(player);
            }
        }));
    }

    /**
     * Writes the storage slots of the visible page back into the vault data; read-only views never
     * write.
     */
    private void saveCurrentPage(final Inventory inventory, final AxoInventoryHolder holder) {
        if (holder.readOnly()) {
            return;
        }
        
        final int offset = holder.page() * holder.storageCapacity();
        final int storageSlots = holder.storageSlots();
        
        // The stored page is compared slot by slot; copyPage is called only when at least one slot
        // differs.
        final ItemStack[] previous = holder.vault().pageContents(offset, storageSlots);
        final ItemStack[] currentPage = new ItemStack[storageSlots];
        boolean changed = false;
        
        for (int i = 0; i < storageSlots; i++) {
            final ItemStack current = inventory.getItem(i);
            currentPage[i] = current == null || current.getType().isAir() ? null : current.clone();
            // sameItem treats null and air as the same empty slot.
            if (!this.sameItem(currentPage[i], previous[i])) {
                changed = true;
            }
        }

        if (changed) {
            holder.vault().copyPage(currentPage, offset, storageSlots);
        }
    }

    /**
     * Normal close: the session stays SAVING until the save completes.
     */
    private CompletableFuture<Void> finishVaultSession(final Player player, final Inventory inventory, final AxoInventoryHolder holder) {
        return this.finishVaultSession(player, inventory, holder, false);
    }

    /**
     * Returns the session's finishFuture; a second call while finishing returns the same future
     * instead of saving twice.
     */
    private CompletableFuture<Void> finishVaultSession(
            final Player player,
            final Inventory inventory,
            final AxoInventoryHolder holder,
            final boolean releaseAfterQueue
    ) {
        // A holder from an older session completes at once without saving.
        final VaultSession session = this.playerSessions.get(player.getUniqueId());
        if (session == null || holder.sessionId() == null || !session.id.equals(holder.sessionId())) {
            this.debug("Ignoring close for stale vault holder. Player=" + player.getName() + " holderSession=" + holder.sessionId());
            return CompletableFuture.completedFuture(null);
        }
        // The finishing flag also stops a load completion or another close from acting on this
        // session.
        if (!session.finishing.compareAndSet(false, true)) {
            return session.finishFuture;
        }

        // SAVING blocks further clicks and drags through isActiveOpenVaultSession.
        session.state(SessionState.SAVING);
        this.debug("Saving vault #" + holder.vault().number() + " for viewer " + player.getName() + " session " + session.id);

        final CompletableFuture<Void> saveFuture;
        try {
            // Page copy happens before the close event so listeners see the edited contents in the
            // snapshot.
            this.saveCurrentPage(inventory, holder);
            this.fireCloseEvent(player, holder.vault());
            // Read-only views and unchanged vaults skip the save and complete immediately.
            if (holder.readOnly() || !holder.vault().isDirty()) {
                saveFuture = CompletableFuture.completedFuture(null);
            } else {
                // The edit entry is added before saveVault so it is part of the data handed to the
                // save.
                this.recordHistory(player, holder.vault());
                saveFuture = this.vaultService.saveVault(holder.vault());
            }
        } catch (final Throwable throwable) {
            this.completeSessionAfterSave(session, throwable);
            return session.finishFuture;
        }

        // releaseAfterQueue is passed by onQuit.
        if (releaseAfterQueue) {
            // The viewer is leaving: free the session right away and only report a late save failure
            this.releaseSession(session, null, "save queued before viewer disconnect");
            saveFuture.whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    this.releaseSession(session, throwable, "async save failed after disconnect");
                } else {
                    this.debug("Async save completed after disconnect for session " + session.id + " key=" + session.key);
                }
            });
        } else {
            // The session is released only when the save finishes, so the vault stays locked until
            // then.
            saveFuture.whenComplete((ignored, throwable) -> this.completeSessionAfterSave(session, throwable));
        }
        return session.finishFuture;
    }

    /**
     * Listener failures are logged and swallowed so a bad listener cannot stop the save.
     */
    private void fireCloseEvent(final Player player, final VaultData vault) {
        try {
            Bukkit.getPluginManager().callEvent(new VaultCloseEvent(player, vault.snapshot()));
        } catch (final Throwable throwable) {
            this.plugin.getLogger().warning("[AxoVaults] VaultCloseEvent listener failed: " + errorMessage(throwable));
        }
    }

    /**
     * CLOSED is set only by releaseSession; LOADING is the initial state.
     */
    private enum SessionState {
        LOADING,
        OPEN,
        SAVING,
        CLOSED
    }

    /**
     * Chooses the access rules in openVault: locked checks, creation, and share-mode read-only.
     */
    private enum OpenMode {
        OWN,
        ADMIN,
        SHARED
    }

    /**
     * Per-viewer record linking one vault key, its lock and the holder's session id.
     */
    private static final class VaultSession {
        /**
         * Random id copied into the holder; comparing it is how handlers tell current inventories
         * from stale ones.
         */
        private final UUID id = UUID.randomUUID();
        private final UUID viewerId;
        private final VaultKey key;
        private final boolean ownsLock;
        /**
         * Set once a save or a no-save close begins; guards against double finishing.
         */
        private final AtomicBoolean finishing = new AtomicBoolean(false);
        /**
         * Set once in releaseSession; makes release idempotent.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);
        /**
         * Completed by releaseSession, normally or with the save error.
         */
        private final CompletableFuture<Void> finishFuture = new CompletableFuture<>();
        /**
         * Updated by state(...) and used by stateAgeMillis for the stale checks.
         */
        private volatile long stateChangedAtMillis = System.currentTimeMillis();
        private volatile SessionState state = SessionState.LOADING;

        private VaultSession(final UUID viewerId, final VaultKey key, final boolean ownsLock) {
            this.viewerId = viewerId;
            this.key = key;
            this.ownsLock = ownsLock;
        }

        private void state(final SessionState state) {
            this.state = state;
            this.stateChangedAtMillis = System.currentTimeMillis();
        }

        private long stateAgeMillis() {
            return System.currentTimeMillis() - this.stateChangedAtMillis;
        }
    }

    /**
     * Null and air count as empty; two empties match, one empty and one item do not; otherwise
     * ItemStack.equals decides.
     */
    private boolean sameItem(final ItemStack first, final ItemStack second) {
        final boolean firstEmpty = first == null || first.getType().isAir();
        final boolean secondEmpty = second == null || second.getType().isAir();
        if (firstEmpty || secondEmpty) {
            return firstEmpty == secondEmpty;
        }

        return first.equals(second);
    }

    /**
     * Null throwables and null or blank messages become "Unknown error".
     */
    private String errorMessage(final Throwable throwable) {
        final String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.isBlank() ? "Unknown error" : message;
    }

    /**
     * Reads the current settings on each call, so a reload switches logging on or off at once.
     */
    private void debug(final String message) {
        if (this.settings.debugInventorySessions()) {
            this.plugin.getLogger().info("[AxoVaults][InventorySession] " + message);
        }
    }


    /**
     * Adds an EDIT entry with the editor's UUID and name, trimmed to the configured maximum;
     * failures are only logged.
     */
    private void recordHistory(final Player editor, final VaultData vault) {
        if (!this.settings.historyEnabled()) return;

        final VaultHistoryEntry entry = new VaultHistoryEntry(
                System.currentTimeMillis(),
                editor.getUniqueId(),
                "EDIT",
                editor.getName()
        );
        try {
            vault.addHistory(entry, this.settings.historyMaxEntries());
        } catch (final Exception ex) {
            this.plugin.getLogger().warning("[AxoVaults] Failed to record history: " + ex.getMessage());
        }
    }

    /**
     * Locked overrides favorite: a vault that is both shows the locked material and lore; missing
     * vaults use the default material.
     */
    private ItemStack vaultListItem(final Player player, final int number, final VaultData vault) {
        Material material = this.settings.vaultItemMaterial();
        List<Component> lore = new ArrayList<>();

        if (vault != null) {
            // A null vault (not created yet) keeps the default material and no lore.
            if (vault.locked()) {
                material = this.settings.lockedVaultItemMaterial();
                lore.add(this.languages.gui(player, "locked", Map.of()));
            } else if (vault.favorite()) {
                material = this.settings.favoriteVaultItemMaterial();
                lore.add(this.languages.gui(player, "favorite", Map.of()));
            }
        }

        return this.named(
                material,
                this.languages.gui(player, "vault-list-item", Map.of("number", String.valueOf(number))),
                lore
        );
    }


    /**
     * Falls back to a chest when the configured material is not a usable item.
     */
    private ItemStack named(final Material material, final Component name, final List<Component> lore) {
        final ItemStack item = new ItemStack(this.itemMaterial(material, Material.CHEST));
        final ItemMeta meta = item.getItemMeta();
        // Empty lore is skipped so items without lore keep the default.
        if (meta != null) {
            meta.customName(name);
            if (!lore.isEmpty()) {
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Lore labels here are fixed English text, not language keys.
     */
    private ItemStack historyItem(final VaultHistoryEntry entry) {
        final List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Editor: " + entry.editorName()));
        lore.add(Component.text("Action: " + entry.action()));
        // Epoch millis are formatted with HISTORY_TIME in the system zone.
        lore.add(Component.text("Date: " + HISTORY_TIME.format(Instant.ofEpochMilli(entry.timestamp()))));

        return this.named(this.settings.historyEntryMaterial(), Component.text("History Entry"), lore);
    }

    /**
     * Null, air or non-item materials cannot be placed as stacks, so the fallback is used.
     */
    private Material itemMaterial(final Material material, final Material fallback) {
        if (material == null || material.isAir() || !material.isItem()) {
            return fallback;
        }

        return material;
    }

    /**
     * Writes one item without throwing; a null inventory is ignored.
     */
    private void setItemSafe(final Inventory inventory, final int slot, final ItemStack item) {
        if (inventory == null) {
            return;
        }

        final int size = inventory.getSize();
        // Example: slot 27 in a 27-slot inventory is out of range and is logged and skipped.
        if (slot < 0 || slot >= size) {
            this.plugin.getLogger().warning("[AxoVaults] Tried to set item at invalid slot " + slot + " for inventory size " + size + ". Item skipped.");
            return;
        }

        // Exceptions from setItem are logged so one bad item does not stop the rest of the menu
        // being built.
        try {
            inventory.setItem(slot, item);
        } catch (Exception ex) {
            this.plugin.getLogger().warning("[AxoVaults] Exception while setting item at slot " + slot + ": " + ex.getMessage());
        }
    }


}
