/*
 * Stores vaults and per-player settings as YAML files under the plugin's data folder. Each vault
 * lives in a subdirectory named after its owner's UUID, and each player's settings live in a
 * single file. Every public operation hands its file work to the scheduler's async supply or run
 * methods and returns the resulting future, so I/O failures reach callers as futures completed
 * with a StorageException. Vaults are written with their items as Base64 byte blobs. When reading,
 * the byte form is preferred, and per-slot and per-key item sections are used only if no byte form
 * is present.
 */
package org.bralevan.axovaults.storage.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultConstants;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.storage.StorageException;
import org.bralevan.axovaults.storage.VaultStorage;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlVaultStorage implements VaultStorage {

    /**
     * Holds one subdirectory per owner UUID, which contains that owner's vault files.
     */
    private final File vaultRoot;
    /**
     * Flat directory holding one "<uuid>.yml" file per player.
     */
    private final File playerRoot;
    private final FoliaScheduler scheduler;

    /**
     * Creates both directories up front. The mkdirs results are ignored here, and the write paths
     * call mkdirs again before saving.
     */
    public YamlVaultStorage(JavaPlugin plugin, FoliaScheduler scheduler) {
        this.vaultRoot = new File(plugin.getDataFolder(), "vaults");
        this.playerRoot = new File(plugin.getDataFolder(), "players");
        this.scheduler = scheduler;
        //noinspection ResultOfMethodCallIgnored
        vaultRoot.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        playerRoot.mkdirs();
    }

    @Override
    public CompletableFuture<Optional<VaultData>> loadVault(VaultKey key) {
        // A missing file yields an empty Optional. Corrupt encoded items make readVault throw,
        // which fails the returned future.
        return scheduler.supplyAsync(() -> {
            File file = fileFor(key);
            if (!file.exists()) {
                return Optional.empty();
            }
            return Optional.of(readVault(file, key));
        });
    }

    @Override
    public CompletableFuture<List<VaultData>> loadVaults(UUID owner) {
        return scheduler.supplyAsync(() -> {
            File directory = new File(vaultRoot, owner.toString());
            // listFiles returns null when the directory is missing or unreadable, and this is
            // treated the same as an owner with no vaults.
            File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
            if (files == null || files.length == 0) {
                return List.of();
            }
            List<VaultData> vaults = new ArrayList<>();
            for (File file : files) {
                // Names that do not parse to a positive number are skipped. For example,
                // "notes.yml" gives -1 and "0.yml" gives 0. The key built here is only a fallback,
                // because owner and number stored inside the file win.
                int number = numberFrom(file.getName());
                if (number > 0) {
                    vaults.add(readVault(file, new VaultKey(owner, number)));
                }
            }
            // Sorts by the number read from each file's contents, not by the file name.
            vaults.sort(Comparator.comparingInt(VaultData::number));
            return List.copyOf(vaults);
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(VaultData vault) {
        // The snapshot is taken on the calling thread, before the write is scheduled, and only the
        // snapshot is handed to the background task.
        VaultData snapshot = vault.snapshot();
        return scheduler.runAsync(() -> writeVault(snapshot));
    }

    @Override
    public CompletableFuture<Void> deleteVault(VaultKey key) {
        return scheduler.runAsync(() -> {
            try {
                // A vault that was never saved is not an error, since deleteIfExists simply
                // returns.
                Files.deleteIfExists(fileFor(key).toPath());
            } catch (IOException exception) {
                throw new StorageException("Unable to delete vault " + key, exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> purgePlayer(UUID owner) {
        return scheduler.runAsync(() -> {
            File directory = new File(vaultRoot, owner.toString());
            if (!directory.exists()) {
                return;
            }
            try (Stream<Path> paths = Files.walk(directory.toPath())) {
                // Reverse ordering places every file and subdirectory ahead of its parent, for
                // example ".../owner/1.yml" before ".../owner", so each directory is empty by the
                // time it is deleted. An IOException stops the loop and leaves the remaining paths
                // in place.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException exception) {
                throw new StorageException("Unable to purge vaults for " + owner, exception);
            }
        });
    }

    @Override
    public CompletableFuture<PlayerSettings> loadPlayerSettings(UUID playerId) {
        return scheduler.supplyAsync(() -> {
            File file = new File(playerRoot, playerId + ".yml");
            if (!file.exists()) {
                // A player with no file gets settings with a null language.
                return new PlayerSettings(playerId, null);
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            return new PlayerSettings(playerId, config.getString("language"));
        });
    }

    @Override
    public CompletableFuture<Void> savePlayerSettings(PlayerSettings settings) {
        return scheduler.runAsync(() -> {
            File file = new File(playerRoot, settings.playerId() + ".yml");
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            // A fresh configuration means an absent language produces a file without the key,
            // which loadPlayerSettings reads back as null.
            YamlConfiguration config = new YamlConfiguration();
            settings.language().ifPresent(language -> config.set("language", language));
            try {
                config.save(file);
            } catch (IOException exception) {
                throw new StorageException("Unable to save player settings " + settings.playerId(), exception);
            }
        });
    }

    @Override
    public void close() {
        // File-backed storage has no background resources.
    }

    private VaultData readVault(File file, VaultKey fallbackKey) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Values stored in the file take precedence over the key. The number is clamped to at
        // least 1, so a stored 0 or -4 becomes 1.
        UUID owner = parseUuid(config.getString("owner")).orElse(fallbackKey.owner());
        int number = Math.max(1, config.getInt("number", fallbackKey.number()));
        // A missing size defaults to 54 before being passed through normalizeSize.
        int size = VaultConstants.normalizeSize(config.getInt("size", 54));
        String displayName = config.getString("name", "Vault #" + number);
        String category = config.getString("category", "default");
        boolean locked = config.getBoolean("locked", false);
        boolean favorite = config.getBoolean("favorite", false);

        // The "icon" key is read only when icon-data is absent or blank. A corrupt icon-data
        // throws instead of falling back.
        ItemStack icon = readItemBytes(config.getString("icon-data"))
                .orElseGet(() -> config.getItemStack("icon"));
        // A missing or air icon is replaced with a chest so there is always something to display.
        if (icon == null || icon.getType().isAir()) {
            icon = new ItemStack(Material.CHEST);
        }

        ItemStack[] contents = new ItemStack[size];
        Optional<ItemStack[]> serializedContents = readItemArrayBytes(config.getString("contents-data"));
        if (serializedContents.isPresent()) {
            ItemStack[] stored = serializedContents.get();
            // Copies the overlap only. For example, 54 stored items into a size of 27 keeps slots
            // 0–26, while 27 stored items into a size of 54 leaves slots 27–53 null.
            System.arraycopy(stored, 0, contents, 0, Math.min(stored.length, contents.length));
        } else {
            ConfigurationSection contentsSection = config.getConfigurationSection("contents");
            if (contentsSection != null) {
                for (String key : contentsSection.getKeys(false)) {
                    int slot = numberFrom(key);
                    // Slot keys that are non-numeric (which give -1) or fall outside the
                    // normalized size are dropped.
                    if (slot >= 0 && slot < size) {
                        contents[slot] = contentsSection.getItemStack(key);
                    }
                }
            }
        }

        Map<UUID, ShareMode> shares = new HashMap<>();
        ConfigurationSection sharesSection = config.getConfigurationSection("shares");
        if (sharesSection != null) {
            for (String key : sharesSection.getKeys(false)) {
                // Entries are kept only when the key is a valid UUID and the mode parses. A
                // missing value is treated as the string "READ_ONLY".
                parseUuid(key).ifPresent(uuid -> ShareMode.parse(sharesSection.getString(key, "READ_ONLY"))
                        .ifPresent(mode -> shares.put(uuid, mode)));
            }
        }

        ArrayDeque<VaultHistoryEntry> history = new ArrayDeque<>();
        ConfigurationSection historySection = config.getConfigurationSection("history");
        if (historySection != null) {
            // Sorting numerically keeps "10" after "9", matching the indices writeVault assigns.
            // Non-numeric keys map to -1 and sort first, and keys that are not sections are
            // skipped.
            historySection.getKeys(false).stream()
                    .sorted(Comparator.comparingInt(YamlVaultStorage::numberFrom))
                    .forEach(key -> {
                        ConfigurationSection section = historySection.getConfigurationSection(key);
                        if (section != null) {
                            history.add(new VaultHistoryEntry(
                                    section.getLong("time"),
                                    parseUuid(section.getString("actor")).orElse(null),
                                    section.getString("action", "unknown"),
                                    section.getString("detail", "")
                            ));
                        }
                    });
        }

        return new VaultData(
                owner, number, size, displayName, category, locked, favorite, icon, contents, shares, history,
                config.getLong("revision", 0L),
                config.getLong("updated-at", System.currentTimeMillis())
        );
    }

    private void writeVault(VaultData vault) {
        File file = fileFor(new VaultKey(vault.owner(), vault.number()));
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        // Building a new configuration on every save means shares or history entries removed from
        // the vault do not linger in the file.
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", 2);
        config.set("owner", vault.owner().toString());
        config.set("number", vault.number());
        config.set("size", vault.size());
        config.set("name", vault.displayName());
        config.set("category", vault.category());
        config.set("locked", vault.locked());
        config.set("favorite", vault.favorite());
        // Only the byte form is written, never the "icon" or "contents" keys, so files saved here
        // always take the byte path in readVault.
        config.set("icon-data", Base64.getEncoder().encodeToString(vault.icon().serializeAsBytes()));
        config.set("revision", vault.revision());
        config.set("updated-at", vault.updatedAtMillis());

        ItemStack[] contents = vault.contents();
        config.set(
                "contents-data",
                Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(contents))
        );

        for (Map.Entry<UUID, ShareMode> entry : vault.shares().entrySet()) {
            config.set("shares." + entry.getKey(), entry.getValue().name());
        }

        List<VaultHistoryEntry> history = vault.history();
        // Indices run from 0 to size−1 in list order, and readVault restores that order through
        // its numeric sort.
        for (int index = 0; index < history.size(); index++) {
            VaultHistoryEntry entry = history.get(index);
            String path = "history." + index;
            config.set(path + ".time", entry.timestampMillis());
            // Setting null removes the key, and readVault turns a missing actor back into null.
            config.set(path + ".actor", entry.actor() == null ? null : entry.actor().toString());
            config.set(path + ".action", entry.action());
            config.set(path + ".detail", entry.detail());
        }

        try {
            config.save(file);
        } catch (IOException exception) {
            throw new StorageException(
                    "Unable to save vault " + vault.owner() + "#" + vault.number(),
                    exception
            );
        }
    }

    private File fileFor(VaultKey key) {
        // The path is vaultRoot/<owner UUID>/<key.fileName()>. loadVaults only picks up names that
        // end in ".yml" and parse to a positive number.
        return new File(new File(vaultRoot, key.owner().toString()), key.fileName());
    }

    private static int numberFrom(String raw) {
        // Strips one ".yml" suffix before parsing. For example, "12.yml" gives 12, a plain slot or
        // history key "7" gives 7, and "abc" gives -1.
        String value = raw.endsWith(".yml") ? raw.substring(0, raw.length() - 4) : raw;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Null, blank or malformed text gives an empty Optional instead of an exception.
     */
    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * A blank value gives empty so the caller can fall back. A bad Base64 string or an item that
     * fails to deserialize becomes a StorageException.
     */
    private static Optional<ItemStack> readItemBytes(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded)));
        } catch (RuntimeException exception) {
            throw new StorageException("Stored item bytes failed integrity validation.", exception);
        }
    }

    /**
     * Same rules as readItemBytes, applied to a whole item array. The array's length may differ
     * from the vault size, which readVault handles by copying the overlap.
     */
    private static Optional<ItemStack[]> readItemArrayBytes(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(encoded)));
        } catch (RuntimeException exception) {
            throw new StorageException("Stored vault item bytes failed integrity validation.", exception);
        }
    }
}
