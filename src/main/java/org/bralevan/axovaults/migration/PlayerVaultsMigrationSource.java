/*
 * Imports vaults from per-player YAML files named by UUID in the uuidvaults subfolder of the root.
 * readVaults walks the files in name order, takes each top-level section whose key starts with
 * "vault", takes its number from the key's digits, and decodes numbered slot entries through
 * ItemStackConverters. scan() performs the same full read and only reports its counts. Item and
 * failure tallies are shared across files through a two-element counter array.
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

import org.bralevan.axovaults.model.VaultConstants;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class PlayerVaultsMigrationSource implements MigrationSource {
    private final File rootDirectory;

    public PlayerVaultsMigrationSource(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    @Override
    public MigrationPlugin plugin() {
        return MigrationPlugin.PLAYER_VAULTS;
    }

    @Override
    public boolean available() {
        // A null root, which source() passes when no folder was found, makes this source
        // unavailable.
        return rootDirectory != null && new File(rootDirectory, "uuidvaults").isDirectory();
    }

    @Override
    public File rootDirectory() {
        return rootDirectory;
    }

    @Override
    public MigrationScanResult scan() {
        if (!available()) {
            return MigrationScanResult.unavailable(plugin());
        }
        MigrationImportData data = readVaults();
        return new MigrationScanResult(plugin(), true, "PlayerVaults", data.players(), data.vaults().size(), data.items(), data.failedItems(), data.notes());
    }

    @Override
    public MigrationImportData readVaults() {
        List<ImportedVault> vaults = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Set<UUID> players = new HashSet<>();
        // Index 0 counts decoded items and index 1 counts non-blank entries that failed to decode;
        // readContents increments both.
        int[] counters = new int[2];
        File directory = new File(rootDirectory, "uuidvaults");
        // listFiles returns null when the uuidvaults folder is missing or not a directory, which
        // is handled just below.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml") && !name.equalsIgnoreCase("backups"));
        if (files == null) {
            return new MigrationImportData(plugin(), List.of(), 0, 0, 0, List.of("No PlayerVaults files found."));
        }
        System.out.println("[AxoVaults] Found " + files.length + " PlayerVaults files to read");
        // Sorting by file name keeps the vault list and the notes in the same order between runs.
        List<File> ordered = List.of(files).stream().sorted(Comparator.comparing(File::getName)).toList();
        for (File file : ordered) {
            Optional<UUID> owner = parseUuid(stripExtension(file.getName()));
            if (owner.isEmpty()) {
                notes.add("Ignored PlayerVaults file with non-UUID name: " + file.getName());
                System.out.println("[AxoVaults] Skipping non-UUID file: " + file.getName());
                continue;
            }
            // A player is counted once the file name parses as a UUID, even if the file holds no
            // vault sections.
            players.add(owner.get());
            System.out.println("[AxoVaults] Reading PlayerVaults file: " + file.getName() + " (owner: " + owner.get() + ")");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String sectionName : config.getKeys(false)) {
                if (!sectionName.toLowerCase(Locale.ROOT).startsWith("vault")) {
                    continue;
                }
                // Numbers below 1 are rejected, so "vault0" and a section named just "vault" are
                // both noted and skipped.
                int vaultNumber = parseVaultNumber(sectionName);
                if (vaultNumber < 1) {
                    notes.add("Ignored invalid PlayerVaults section " + sectionName + " in " + file.getName());
                    System.out.println("[AxoVaults] Invalid vault number in section: " + sectionName);
                    continue;
                }
                ConfigurationSection section = config.getConfigurationSection(sectionName);
                if (section == null) {
                    continue;
                }
                ItemStack[] contents = readContents(section, notes, counters);
                vaults.add(new ImportedVault(owner.get(), vaultNumber, contents.length, "Vault #" + vaultNumber, contents));
                System.out.println("[AxoVaults] Loaded vault #" + vaultNumber + " for " + owner.get() + " with " + countItems(contents) + " items");
            }
        }
        System.out.println("[AxoVaults] Migration data: " + vaults.size() + " vaults, " + players.size() + " players, " + counters[0] + " items, " + counters[1] + " failed items");
        // At most eight distinct notes are kept, so the same warning repeated across many files
        // collapses into one.
        return new MigrationImportData(plugin(), List.copyOf(vaults), players.size(), counters[0], counters[1], compactNotes(notes));
    }

    private static int countItems(ItemStack[] contents) {
        int count = 0;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keys that are not integers and slots outside the array are skipped without counting as
     * failures; a blank or missing value that yields no item is not counted as a failure either.
     */
    static ItemStack[] readContents(ConfigurationSection section, List<String> notes, int[] counters) {
        // Force 54 slots for migrated vaults
        ItemStack[] contents = new ItemStack[VaultConstants.FIXED_SIZE];
        for (String key : section.getKeys(false)) {
            int slot;
            try {
                slot = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (slot < 0 || slot >= contents.length) {
                continue;
            }
            String raw = section.getString(key);
            // The converter is handed the shared notes list along with the raw string.
            Optional<ItemStack> item = ItemStackConverters.fromSerializedString(raw, notes);
            if (item.isPresent()) {
                contents[slot] = item.get();
                counters[0]++;
            } else if (raw != null && !raw.isBlank()) {
                counters[1]++;
            }
        }
        return contents;
    }

    static int normalizeVaultSize(int raw) {
        return VaultConstants.FIXED_SIZE; // All migrated vaults use the 54-slot size
    }

    static Optional<UUID> parseUuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    static int parseVaultNumber(String sectionName) {
        // Joins every digit in the key, so "vault12" gives 12 and "vault1b2" also gives 12; a
        // digit string too large for int gives -1.
        String digits = sectionName.replaceAll("\\D+", "");
        if (digits.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so ".yml" stays as is and later fails
        // the UUID parse.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static List<String> compactNotes(List<String> notes) {
        return notes.stream().distinct().limit(8).toList();
    }
}
