/*
 * Writes data files in the layout of the two supported import sources, then drives the migrate
 * commands from the console and checks the Spanish scan and import reports and the imported items
 * in the GUI. One test covers each source format and one covers a missing folder and an unknown
 * source name; the harness is started only after the files exist so the sources see them.
 */
package org.bralevan.axovaults;

import static org.bralevan.axovaults.PlayerCommandsTest.contains;

import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 23-24: imports from the PlayerVaults and CocoVaults data folders. */
class ImportTest {
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());

    @TempDir
    Path dir;

    /**
     * Base64 of serializeAsBytes, the stored form the import decoder reads back.
     */
    static String item(Material material, int amount) {
        return Base64.getEncoder().encodeToString(new ItemStack(material, amount).serializeAsBytes());
    }

    @Test
    void playerVaultsScanCountsAndStartImportsForTheOwner() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // Two vaults hold two valid items and one undecodable entry, giving items 2 and
            // failures 1 in the scan.
            server.write("plugins/PlayerVaults/uuidvaults/" + STEVE + ".yml",
                    "vault1:\n  '0': " + item(Material.DIAMOND, 5) + "\n  '1': not-an-item\nvault3:\n  '4': " + item(Material.EMERALD, 2) + "\n");
            // A non-UUID file name is noted and skipped, so players stays 1.
            server.write("plugins/PlayerVaults/uuidvaults/notes.yml", "vault1: {}\n");
            server.start();
            contains(server.run("cmd console av migrate playervaults scan"), "Jugadores: 1, cofres: 2, objetos: 2, objetos fallidos: 1",
                    "Nota: Ignored PlayerVaults file with non-UUID name: notes.yml", "Nota: Could not decode a serialized item");
            // The source name is matched ignoring case, so the display-name spelling works through
            // admin migrate too.
            contains(server.run("cmd console av admin migrate PlayerVaults start"), "Migración desde PlayerVaults completada.");
            contains(server.run("join Steve op", "cmd Steve av 3", "show Steve"), "4: EMERALD x2");
            contains(server.run("close Steve", "cmd Steve av 1", "show Steve"), "0: DIAMOND x5");
        }
    }

    @Test
    void cocoVaultsImportsSnbtAndSerializedContents() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // An SNBT vault with two items and a section vault with one give items 3; the SNBT
            // keys slots both as slot_0 and as a quoted number.
            server.write("plugins/CocoVaults/data/" + STEVE + ".yml",
                    "vault1:\n  name: Ores\n  size: 27\n  contents: '{length:27,slot_0:{id:\"minecraft:diamond\",count:3b},\"5\":{id:\"minecraft:gold_ingot\",count:7}}'\n"
                            + "vault2:\n  contents:\n    '8': " + item(Material.PAPER, 4) + "\n");
            server.start();
            contains(server.run("cmd console av migrate cocovaults scan"), "Jugadores: 1, cofres: 2, objetos: 3, objetos fallidos: 0");
            contains(server.run("cmd console av migrate cocovaults start"), "Migración desde CocoVaults completada.");
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "0: DIAMOND x3", "5: GOLD_INGOT x7");
            contains(server.run("close Steve", "cmd Steve av 2", "show Steve"), "8: PAPER x4");
        }
    }

    @Test
    void aMissingDataFolderOrUnknownSourceIsReported() throws Exception {
        try (ServerHarness server = new ServerHarness(dir).start()) {
            // A missing folder on scan, an empty start and an unknown name each get their own
            // message, and the unknown name lists the valid sources.
            contains(server.run("join Steve op", "cmd Steve av migrate playervaults scan", "cmd Steve av migrate cocovaults start", "cmd Steve av migrate vaultz scan"),
                    "No PlayerVaults data folder was found (source missing).", "Nothing migrated from CocoVaults.",
                    "Unknown migration source: vaultz", "Available sources: playervaults, cocovaults");
        }
    }
}
