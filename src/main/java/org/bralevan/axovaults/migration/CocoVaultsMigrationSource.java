/*
 * Turns one data folder of per-player YAML files into ImportedVault records for the importer.
 * available() checks that <root>/data is a directory, and scan() runs the same readVaults() pass
 * and reports only its totals, so a scan and an import read the files identically. readVaults()
 * walks the .yml files sorted by name, skips files whose base name is not a UUID, and turns each
 * top-level section whose name starts with "vault" into a number, a display name and a contents
 * array. Item and failure counts travel through a shared two-int array that readContents
 * increments, and notes are deduplicated and capped at eight at the end.
 */
package org.bralevan.axovaults.migration;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Reads CocoVaults data from <root>/data, one YAML file per player named by UUID. Each top-level
 * "vault<N>" section has an optional name and size, and contents that are either an SNBT string or
 * a section of slot to serialized item.
 */
public final class CocoVaultsMigrationSource implements MigrationSource {
    /**
     * Slot cap of six rows of nine; the SNBT contents array and every ImportedVault's size use
     * this value.
     */
    private static final int MAX_SIZE = 54;

    /**
     * May be null, in which case available() is false.
     */
    private final File rootDirectory;

    public CocoVaultsMigrationSource(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @Override
    public MigrationPlugin plugin() {
        return MigrationPlugin.COCO_VAULTS;
    }

    @Override
    public boolean available() {
        return rootDirectory != null && new File(rootDirectory, "data").isDirectory();
    }

    @Override
    public File rootDirectory() {
        return rootDirectory;
    }

    @Override
    public MigrationScanResult scan() {
        // A missing folder yields zero counts instead of an error.
        if (!available()) {
            return MigrationScanResult.unavailable(plugin());
        }
        MigrationImportData data = readVaults();
        // The vault count is the number of records built, so skipped sections are not counted;
        // players counts distinct UUID file names, including files without a valid vault section.
        return new MigrationScanResult(plugin(), true, "CocoVaults", data.players(), data.vaults().size(), data.items(), data.failedItems(), data.notes());
    }

    @Override
    public MigrationImportData readVaults() {
        List<ImportedVault> vaults = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Set<UUID> players = new HashSet<>();
        // counters[0] is items read and counters[1] failed items; an array lets readContents and
        // the shared PlayerVaultsMigrationSource helper both increment them.
        int[] counters = new int[2];
        // listFiles returns null when the folder is missing or unreadable, which is handled below.
        File[] files = new File(rootDirectory, "data").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return new MigrationImportData(plugin(), List.of(), 0, 0, 0, List.of("No CocoVaults files found."));
        }
        // listFiles gives no order guarantee, so sorting by name makes vault and note order
        // repeatable.
        for (File file : List.of(files).stream().sorted(Comparator.comparing(File::getName)).toList()) {
            // Drops the four characters of ".yml", e.g. "<uuid>.yml" becomes "<uuid>".
            Optional<UUID> owner = PlayerVaultsMigrationSource.parseUuid(file.getName().substring(0, file.getName().length() - 4));
            if (owner.isEmpty()) {
                notes.add("Ignored CocoVaults file with non-UUID name: " + file.getName());
                continue;
            }
            players.add(owner.get());
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Top-level keys only, so the nested name, size and contents keys are never taken for
            // vaults.
            for (String sectionName : config.getKeys(false)) {
                // The prefix test ignores case, so "Vault3" passes too; other top-level keys are
                // skipped without a note.
                if (!sectionName.toLowerCase(Locale.ROOT).startsWith("vault")) {
                    continue;
                }
                int vaultNumber = PlayerVaultsMigrationSource.parseVaultNumber(sectionName);
                ConfigurationSection section = config.getConfigurationSection(sectionName);
                // A name giving a number below 1, or a plain value where a section is expected, is
                // noted and skipped.
                if (vaultNumber < 1 || section == null) {
                    notes.add("Ignored invalid CocoVaults section " + sectionName + " in " + file.getName());
                    continue;
                }
                // Clamps into 0..54 with 54 when absent: 27 stays 27, 90 becomes 54, -5 becomes 0.
                // Only the SNBT conversion uses this size.
                int size = Math.max(0, Math.min(MAX_SIZE, section.getInt("size", MAX_SIZE)));
                ItemStack[] contents = readContents(section, size, notes, counters);
                // A section named vault2 without a name becomes "Vault #2".
                String name = section.getString("name", "Vault #" + vaultNumber);
                vaults.add(new ImportedVault(owner.get(), vaultNumber, MAX_SIZE, name, contents));
            }
        }
        // Deduplicating and keeping the first eight notes keeps the report short when one problem
        // repeats across many files.
        return new MigrationImportData(plugin(), List.copyOf(vaults), players.size(), counters[0], counters[1], notes.stream().distinct().limit(8).toList());
    }

    /**
     * counters[0] counts items read and counters[1] entries that failed to convert; an SNBT payload
     * that cannot be converted counts as one failure.
     */
    private static ItemStack[] readContents(ConfigurationSection section, int size, List<String> notes, int[] counters) {
        // Every return path hands back this full 54-slot array, with null for empty slots, unless
        // the section form is used.
        ItemStack[] contents = new ItemStack[MAX_SIZE];
        if (section.isString("contents")) {
            String snbt = section.getString("contents", "").trim();
            // Text not starting with '{' cannot be an SNBT compound, so the whole vault counts as
            // one failure and stays empty.
            if (!snbt.startsWith("{")) {
                counters[1]++;
                return contents;
            }
            OptionalCocoNbtConverter.Result result = OptionalCocoNbtConverter.convert(snbt, size, MAX_SIZE);
            // The converter may attach a note whether or not it produced items.
            result.note().ifPresent(notes::add);
            if (result.items().isEmpty()) {
                counters[1]++;
                return contents;
            }
            ItemStack[] converted = result.items().get();
            // Copies non-null slots only, each counting as one item; a longer converted array is
            // cut at 54.
            for (int slot = 0; slot < converted.length && slot < MAX_SIZE; slot++) {
                if (converted[slot] != null) {
                    contents[slot] = converted[slot];
                    counters[0]++;
                }
            }
            return contents;
        }
        ConfigurationSection items = section.getConfigurationSection("contents");
        // With no contents key at all the vault is empty and nothing counts as failed.
        return items == null ? contents : PlayerVaultsMigrationSource.readContents(items, notes, counters);
    }
}
