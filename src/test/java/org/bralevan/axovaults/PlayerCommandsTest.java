/*
 * Runs the player-facing commands and the vault GUI against a fresh server per test, typed as
 * harness script lines. Before each test an operator and a player holding only the share
 * permission join; after it the server is closed. Checks cover list navigation and history,
 * paging, shift-click stacking, read-only views, rename, lock, favorite, category, delete, sharing
 * modes, tab completion and error replies, and several tests restart the server to prove edits
 * were written to storage.
 */
package org.bralevan.axovaults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.bralevan.axovaults.api.AxoVaultsProvider;
import org.bralevan.axovaults.api.Vault;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3-17: the player commands and the vault GUI, typed into the stand-in server. */
class PlayerCommandsTest {
    /**
     * Offline-mode UUID of the operator, matched against the editor shown in history lore.
     */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());

    @TempDir
    Path dir;
    ServerHarness server;

    /**
     * Every test starts from a new server with the operator and the share-only player online.
     */
    @BeforeEach
    void start() throws Exception {
        server = new ServerHarness(dir).start();
        server.run("join Steve op", "join Alex axovaults.share");
    }

    /**
     * Runs even when a test fails, so the server never outlives its temp directory.
     */
    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Substring match, so expected text may be part of a line; a failure prints the whole output.
     * Other test classes reuse it.
     */
    static void contains(String output, String... expected) {
        for (String line : expected) {
            assertTrue(output.contains(line), "missing '" + line + "' in:\n" + output);
        }
    }

    /**
     * Reads through the API, blocking on the future, and fails when the vault does not exist.
     */
    Vault vault(UUID owner, int number) throws Exception {
        return AxoVaultsProvider.get().orElseThrow().getVault(owner, number).get().orElseThrow();
    }

    @Test
    void listOpensTheClickedVaultAndEditsAreRecordedNewestFirst() {
        String list = server.run("cmd Steve av", "show Steve");
        // Vault #2 sits in list slot 1, which the next click opens.
        contains(list, "(sound minecraft:block.barrel.open)", "sees 'Your vaults'", "1: ENDER_CHEST x1 'Vault #2'");
        contains(server.run("click Steve 1", "show Steve"), "sees 'Vault #2 (1/2)'");
        server.run("put Steve 0 DIAMOND 5", "close Steve");
        String history = server.run("cmd Steve av history 2", "show Steve");
        // Newest first: the edit is at slot 0 above the creation at slot 1.
        contains(history, "0: PAPER x1 'History Entry' lore: Editor: " + STEVE + " | Action: EDIT",
                "1: PAPER x1 'History Entry' lore: Editor: " + STEVE + " | Action: create");
        // Slot 8 of the history view returns to the list.
        contains(server.run("click Steve 8", "show Steve"), "sees 'Your vaults'");
        // A restart proves the edit reached storage rather than only memory.
        server.restart();
        contains(server.run("join Steve op", "cmd Steve av menu", "click Steve 1", "show Steve"), "0: DIAMOND x5");
    }

    @Test
    void pagesKeepTheirEditsAndBackSavesToTheList() {
        // Slot 50 turns to page 2, where slot 45 becomes Previous page.
        server.run("cmd Steve av 1", "put Steve 2 DIAMOND 1", "click Steve 50");
        contains(server.run("show Steve"), "sees 'Vault #1 (2/2)'", "45: ARROW x1 'Previous page'");
        server.run("put Steve 8 EMERALD 2", "click Steve 45");
        // Slot 53 returns to the list, saving both pages.
        contains(server.run("click Steve 53", "show Steve"), "sees 'Your vaults'");
        server.restart();
        server.run("join Steve op", "cmd Steve av 1");
        contains(server.run("show Steve"), "2: DIAMOND x1");
        contains(server.run("click Steve 50", "show Steve"), "8: EMERALD x2");
        // Page 2 accepts slot 8 but refuses slot 9.
        contains(server.run("put Steve 9 DIAMOND 1"), "Drag onto slot 9 was cancelled");
    }

    @Test
    void shiftClickFromTheInventoryFillsStacksThenTheFirstEmptyStorageSlot() {
        // Slot 0 holds 60 diamonds before the inventory stack of 64 is shift-clicked.
        server.run("give Steve DIAMOND 64", "give Steve EMERALD 10", "cmd Steve av 1", "put Steve 0 DIAMOND 60");
        String moved = server.run("click Steve 81 shift", "show Steve");
        // Shift-click tops slot 0 up by 4 to 64 and puts the remaining 60 in the first empty slot.
        contains(moved, "0: DIAMOND x64", "1: DIAMOND x60");
        server.run("click Steve 82 shift");
        String shown = server.run("show Steve");
        contains(shown, "2: EMERALD x10");
        // Both inventory stacks moved completely, so the player's own slots 0 and 1 are empty.
        assertFalse(shown.contains("own 1 "), shown);
        assertFalse(shown.contains("own 0 "), shown);
    }

    @Test
    void previewRefusesEditsAndSavesNothing() {
        // Only the drag message is checked; the click is expected to be refused too.
        contains(server.run("cmd Steve av view 1", "put Steve 0 DIAMOND 5", "click Steve 0"), "Drag onto slot 0 was cancelled");
        server.run("close Steve", "give Steve DIAMOND 3", "cmd Steve av preview 1");
        // Preview also blocks shift-clicks from the inventory.
        contains(server.run("click Steve 81 shift"), "Click on slot 81 was cancelled");
        server.run("close Steve", "cmd Steve av 1");
        // Nothing placed during view or preview reached the stored vault.
        assertFalse(server.run("show Steve").contains("[show]   0: DIAMOND"));
    }

    @Test
    void renameLockFavoriteCategoryAndDelete() throws Exception {
        // The share-only player lacks the rename permission.
        contains(server.run("cmd Alex av rename 1 Mine"), "[Alex] [AxoVaults] You do not have permission to do that.");
        contains(server.run("cmd Steve av rename 1 My Stuff"), "Vault renamed to My Stuff.");
        // wait lets the queued write finish before the API reads it.
        server.run("cmd Steve av category 1 ores and gems", "wait");
        Vault renamed = vault(STEVE, 1);
        assertEquals("My Stuff", renamed.displayName());
        assertEquals("ores and gems", renamed.category());

        contains(server.run("cmd Steve av lock 1"), "Vault locked: true.");
        contains(server.run("cmd Steve av 1"), "Vault #1 is locked.");
        // Admin open ignores the lock.
        contains(server.run("cmd Steve av admin open Steve 1", "show Steve"), "sees 'Steve - Vault #1 (1/2)'");
        server.run("close Steve");
        contains(server.run("cmd Steve av lock 1 false", "cmd Steve av favorite 1"), "Vault locked: false.", "Vault favorite: true.");
        // Favorites show as a nether star.
        contains(server.run("cmd Steve av", "show Steve"), "0: NETHER_STAR x1 'Vault #1' lore: Favorite");
        server.run("close Steve");
        // Locked shows a red pane even though the vault is still a favorite, so the lock display
        // takes precedence.
        contains(server.run("cmd Steve av lock 1", "cmd Steve av", "show Steve"), "0: RED_STAINED_GLASS_PANE x1 'Vault #1' lore: Locked");
        server.run("close Steve");

        // remove deletes the vault as well.
        contains(server.run("cmd Steve av remove 1", "wait"), "Vault #1 deleted.");
        assertTrue(AxoVaultsProvider.get().orElseThrow().getVault(STEVE, 1).get().isEmpty());
    }

    @Test
    void sharedVaultsOpenForTheTargetOnlyWhileShared() {
        server.run("cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve");
        // Sharing without a mode gives READ_ONLY.
        contains(server.run("cmd Steve av share 1 Alex"), "Vault shared with Alex (READ_ONLY).");
        // A read-only share opens but refuses the drop.
        contains(server.run("cmd Alex av shared Steve", "put Alex 1 DIAMOND 1"), "Drag onto slot 1 was cancelled");
        server.run("close Alex");
        contains(server.run("cmd Steve av share 1 Alex full_access"), "Vault shared with Alex (FULL_ACCESS).");
        // With FULL_ACCESS the target's edit is saved into the owner's vault.
        server.run("cmd Alex av shared Steve 1", "put Alex 1 EMERALD 1", "close Alex");
        contains(server.run("cmd Steve av 1", "show Steve"), "1: EMERALD x1");
        server.run("close Steve");
        contains(server.run("cmd Steve av unshare 1 Alex"), "Vault no longer shared with Alex.");
        // After unshare the same open is refused.
        contains(server.run("cmd Alex av shared Steve 1"), "[Alex] [AxoVaults] You cannot open that vault.");
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayRun() {
        // The operator sees every subcommand, including admin, migrate and reload.
        contains(server.run("tab Steve av "), "[tab] list, rename, delete, lock, favorite, share, unshare, shared, admin, migrate, reload");
        String alex = server.run("tab Alex av ", "tab Alex av admin ", "tab Alex av lock ", "tab Alex av share 1 Steve f");
        // The share-only player gets only player subcommands, nothing under admin, vault 1 for
        // lock, and full_access as the mode matching "f".
        contains(alex, "[tab] list, rename, delete, lock, favorite, share, unshare, shared\n", "[tab] \n", "[tab] 1\n", "[tab] full_access\n");
        // Backend names are filtered by prefix ignoring case and listed in StorageType's declared
        // order.
        contains(server.run("tab Steve av migrate backend m"), "[tab] MYSQL, MARIADB, MONGODB");
    }

    @Test
    void mistakesAPlayerCanMake() {
        // Rejoining without arguments drops the share permission, so the share attempt below is
        // refused.
        server.run("quit Alex", "join Alex");
        // The console may not open vaults and gets the Spanish reply.
        contains(server.run("cmd console av 1"), "[console] [AxoVaults] Solo los jugadores pueden usar este comando.");
        contains(server.run("cmd Steve av lock x"), "[Steve] [AxoVaults] That is not a valid number.");
        contains(server.run("cmd Steve av share 1 Nobody"), "Player Nobody has never been seen on this server.");
        // Unknown subcommands and missing arguments both fall back to the usage line.
        contains(server.run("cmd Steve av frobnicate"), "[Steve] [AxoVaults] Usage: /av");
        contains(server.run("cmd Steve av rename 1"), "[Steve] [AxoVaults] Usage: /av");
        contains(server.run("cmd Alex av share 1 Steve"), "[Alex] [AxoVaults] You do not have permission to do that.");
        contains(server.run("cmd Alex av 2"), "[Alex] [AxoVaults] You cannot open that vault.");
        contains(server.run("cmd Alex av admin list Steve"), "[Alex] [AxoVaults] You do not have permission to do that.");
    }
}
