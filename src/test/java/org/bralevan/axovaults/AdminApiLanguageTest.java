/*
 * Drives the whole plugin inside ServerHarness through typed script lines such as join, cmd, put
 * and close, then checks the text the harness prints. Covers admin commands against online and
 * offline players, first-start config writing with legacy key migration, the reply while storage
 * is still connecting, reload, the public VaultAPI with its cancellable events, and messages
 * chosen by client locale. Each test gets its own temp directory, so files never leak between
 * tests. Output checks reuse PlayerCommandsTest.contains, which matches substrings rather than
 * whole lines.
 */
package org.bralevan.axovaults;

import static org.bralevan.axovaults.PlayerCommandsTest.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bralevan.axovaults.api.AxoVaultsProvider;
import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.api.VaultAPI;
import org.bralevan.axovaults.api.event.VaultCloseEvent;
import org.bralevan.axovaults.api.event.VaultDeleteEvent;
import org.bralevan.axovaults.api.event.VaultOpenEvent;
import org.bralevan.axovaults.api.event.VaultRenameEvent;
import org.bralevan.axovaults.api.event.VaultSaveEvent;
import org.bralevan.axovaults.api.event.VaultShareEvent;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-2, 18-22 and 30-32: start, admin commands, reload, the public API, events and languages. */
class AdminApiLanguageTest {
    /**
     * Built with the well-known offline-mode form "OfflinePlayer:<name>", so the values match the
     * UUIDs printed in command output.
     */
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes());
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());

    /**
     * Holds the server's plugins folder, so configs and vault files start empty in every test.
     */
    @TempDir
    Path dir;

    @Test
    void adminCommandsReachOnlineAndCachedPlayers() throws Exception {
        try (ServerHarness server = new ServerHarness(dir).start()) {
            // Puts 5 + 7 + 2 = 14 items into three slots of vault #1; close saves them.
            server.run("join Alex", "join Steve op", "cmd Alex av 1", "put Alex 0 DIAMOND 5", "put Alex 1 EMERALD 7", "put Alex 2 PAPER 2", "close Alex");
            contains(server.run("cmd Steve av admin list Alex"), "Vaults of Alex (" + ALEX + "): #1 (3 items)");
            // View mode is read-only, so the drop onto slot 3 is cancelled.
            contains(server.run("cmd Steve av admin view Alex 1", "put Steve 3 DIAMOND 1"), "Drag onto slot 3 was cancelled");
            // The admin title names the owner and page 1 of 2, and the owner's diamonds are
            // visible.
            contains(server.run("show Steve"), "sees 'Alex - Vault #1 (1/2)'", "0: DIAMOND x5");
            // The owner goes offline here, so edit, clear and removeitem below act on a player who
            // is not online.
            server.run("close Steve", "quit Alex");
            // Edit mode accepts the 4 gold ingots, making 14 + 4 = 18 items.
            server.run("cmd Steve av admin edit Alex 1", "put Steve 3 GOLD_INGOT 4", "close Steve");
            // Removing 7 leaves 18 - 7 = 11 items, the number removeitem reports next.
            contains(server.run("cmd Steve av admin clear Alex 1 2"), "Removed 7 item(s) from slot 2 of vault #1 of Alex.");
            // The console reply comes in Spanish while the operator's replies here are English, so
            // the console's language is chosen separately.
            contains(server.run("cmd console av admin removeitem Alex 1 all"), "[console] [AxoVaults] Se quitaron 11 objeto(s) del espacio all");
            // After removing all, a second clear reports nothing left.
            contains(server.run("cmd Steve av admin clear Alex 1 all"), "Nothing to remove in vault #1 of Alex.");
            // Purge removes every vault, so the list that follows shows none.
            contains(server.run("cmd Steve av admin purge Alex", "cmd Steve av admin list Alex"), "All vault data of Alex was deleted.", "(" + ALEX + "): none");
            // An unknown name is refused instead of creating data for it.
            contains(server.run("cmd Steve av admin open Nobody 1"), "Player Nobody has never been seen on this server.");
            contains(server.run("cmd Steve av admin import"), "That feature is not available.");
            // Rejoined without op, the owner is refused admin commands.
            contains(server.run("join Alex", "cmd Alex av admin purge Steve"), "[Alex] [AxoVaults] You do not have permission to do that.");
        }
    }

    @Test
    void enableWritesItsFilesMigratesLegacyKeysAndFlushesOnDisable() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // An old-style config: aliases at the top level, one of them containing a space, and
            // language keys under older names.
            server.write("plugins/AxoVaults/config.yml", "aliases: [Stash, bad alias, av]\nlanguage:\n  fallback-language: ru_RU\n  auto-detect: false\n");
            server.start();
            String config = server.read("plugins/AxoVaults/config.yml");
            // Aliases move under commands.aliases lowercased with the spaced entry dropped,
            // fallback-language becomes both fallback and default, and auto-detect becomes
            // auto-detect-client.
            for (String key : List.of("commands:\n  aliases:\n  - stash\n  - av", "fallback: ru_RU", "default: ru_RU", "auto-detect-client: false")) {
                assertTrue(config.contains(key), key + " in\n" + config);
            }
            // Keys that only the jar's config.yml holds stay out of the file, as on Paper.
            for (String key : List.of("fallback-language", "sounds:", "storage:")) {
                assertFalse(config.contains(key), key + " in\n" + config);
            }
            // All three bundled language files are written out on enable.
            for (String lang : List.of("en_US", "es_ES", "ru_RU")) {
                assertTrue(server.read("plugins/AxoVaults/lang/" + lang + ".yml").contains("messages:"));
            }
            // The migrated stash alias works, and with default ru_RU the loading message is
            // Russian.
            contains(server.run("join Steve op", "cmd Steve stash 1", "close Steve"), "[Steve] [AxoVaults] Загрузка хранилища...");
            server.stop();
            // Saves now wait ten minutes in the queue, so only the flush on disable can write them.
            server.write("plugins/AxoVaults/config.yml", config + "storage:\n  batch-save-delay-millis: 600000\n");
            server.start();
            server.run("join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve");
            // The restart is the disable whose flush persists the queued save; reading the
            // diamonds back proves it ran.
            server.restart();
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "0: DIAMOND x5");
        }
    }

    @Test
    void theCommandAnswersStillStartingUntilStorageIsReady() throws Exception {
        // A socket that listens but never answers keeps the backend from connecting, so storage
        // never becomes ready during the test.
        try (ServerSocket silent = new ServerSocket(0); ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", "storage:\n  type: REDIS\n  backends:\n    REDIS:\n      enabled: true\n      uri: redis://127.0.0.1:" + silent.getLocalPort() + "/0\n");
            // Not waiting lets the command arrive while the plugin is still starting.
            server.startWithoutWaiting();
            contains(server.run("cmd console av"), "[console] AxoVaults is still starting. Try again in a moment.");
        }
    }

    @Test
    void reloadRereadsConfigAndLanguages() throws Exception {
        try (ServerHarness server = new ServerHarness(dir).start()) {
            server.run("join Steve op");
            String english = server.read("plugins/AxoVaults/lang/en_US.yml");
            // The old text must still show before reload, which proves messages are cached until
            // then.
            server.write("plugins/AxoVaults/lang/en_US.yml", english.replace("That is not a valid number.", "Numbers only, please."));
            contains(server.run("cmd Steve av lock x"), "That is not a valid number.");
            contains(server.run("cmd Steve av reload", "cmd Steve av lock x"), "Configuration and languages reloaded.", "Numbers only, please.");
            // Switching the default to English makes the console's reply, Spanish in other tests,
            // come back in English after admin reload.
            server.write("plugins/AxoVaults/config.yml", server.read("plugins/AxoVaults/config.yml").replace("default: es_ES", "default: en_US"));
            contains(server.run("cmd console av admin reload"), "[console] [AxoVaults] Configuration and languages reloaded.");
        }
    }

    @Test
    void anotherPluginUsesTheApiAndHearsTheEvents() throws Exception {
        try (ServerHarness server = new ServerHarness(dir).start()) {
            Recorder recorder = new Recorder();
            // Registered under the plugin's own handle, since the test has no plugin of its own.
            Bukkit.getPluginManager().registerEvents(recorder, Bukkit.getPluginManager().getPlugin("AxoVaults"));
            // Present only while the plugin is enabled; the end of the test checks it becomes
            // empty after stop.
            VaultAPI api = AxoVaultsProvider.get().orElseThrow();
            server.run("join Alex", "join Steve op");

            // API calls return futures; get() blocks so each assertion sees the finished write.
            assertEquals(27, api.createVault(ALEX, 2, 27).get().size());
            api.shareVault(ALEX, 2, UUID.randomUUID(), ShareMode.FULL_ACCESS).get();
            assertEquals(1, api.getVault(ALEX, 2).get().orElseThrow().shares().size());
            assertEquals(List.of(2), api.getVaults(ALEX).get().stream().map(vault -> vault.number()).toList());
            api.deleteVault(ALEX, 2).get();
            // The deleted vault is gone from later reads.
            assertTrue(api.getVault(ALEX, 2).get().isEmpty());

            // These commands raise all six recorded events; wait lets queued saves run before the
            // check.
            server.run("cmd Alex av 1", "put Alex 0 DIAMOND 1", "close Alex", "wait", "cmd Steve av rename 1 Loot", "cmd Steve av share 1 Alex", "cmd Steve av delete 1", "wait");
            assertTrue(recorder.seen.containsAll(List.of("VaultOpenEvent", "VaultCloseEvent", "VaultSaveEvent", "VaultRenameEvent", "VaultShareEvent", "VaultDeleteEvent")), recorder.seen.toString());

            // From here every cancellable event is cancelled, so open, rename, share and delete
            // must all have no effect.
            recorder.cancel = true;
            contains(server.run("cmd Alex av 1"), "[Alex] [AxoVaults] You cannot open that vault.");
            String cancelled = server.run("cmd Steve av rename 2 Nope", "cmd Steve av share 2 Alex", "cmd Steve av delete 2");
            assertFalse(cancelled.contains("renamed") || cancelled.contains("shared with") || cancelled.contains("deleted"), cancelled);
            recorder.cancel = false;
            // The default name, empty share list and the vault still existing show the cancelled
            // rename, share and delete stored nothing.
            assertEquals("Vault #2", api.getVault(STEVE, 2).get().orElseThrow().displayName());
            assertTrue(api.getVault(STEVE, 2).get().orElseThrow().shares().isEmpty());
            server.stop();
            // Stopping the server unregisters the API.
            assertTrue(AxoVaultsProvider.get().isEmpty());
        }
    }

    @Test
    void messagesFollowTheClientLocaleAndFallBack() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // A server-side de_DE file that defines only a prefix and one message.
            server.write("plugins/AxoVaults/lang/de_DE.yml", "prefix: '[AV] '\nmessages:\n  invalid-number: 'Keine gültige Zahl.'\n");
            server.start();
            String output = server.run("join Ana es_ES", "join Ivan ru_RU", "join Kim ko_KR", "join Max de_DE",
                    "cmd Ana av lock x", "cmd Ivan av lock x", "cmd Kim av lock x", "cmd Max av lock x", "cmd Max av 9");
            // ko_KR has no file and falls back to English; the de_DE player gets the custom prefix
            // on every message and English text for the key the file lacks.
            contains(output, "[Ana] [AxoVaults] Ese número no es válido.", "[Ivan] [AxoVaults] Это неверное число.",
                    "[Kim] [AxoVaults] That is not a valid number.", "[Max] [AV] Keine gültige Zahl.", "[Max] [AV] You cannot open that vault.");
        }
    }

    /**
     * Logs the name of each vault event it hears and, while cancel is set, cancels any that are
     * cancellable. The copy-on-write list and volatile flag let the test thread read and set them
     * while events are dispatched elsewhere.
     */
    public static final class Recorder implements Listener {
        final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        volatile boolean cancel;

        private void record(Event event) {
            seen.add(event.getEventName());
            if (cancel && event instanceof Cancellable cancellable) {
                cancellable.setCancelled(true);
            }
        }

        @EventHandler
        public void open(VaultOpenEvent event) {
            record(event);
        }

        @EventHandler
        public void close(VaultCloseEvent event) {
            record(event);
        }

        @EventHandler
        public void rename(VaultRenameEvent event) {
            record(event);
        }

        @EventHandler
        public void share(VaultShareEvent event) {
            record(event);
        }

        @EventHandler
        public void save(VaultSaveEvent event) {
            record(event);
        }

        @EventHandler
        public void delete(VaultDeleteEvent event) {
            record(event);
        }
    }
}
