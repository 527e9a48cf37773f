/*
 * Stores each player's vaults as one YAML file per vault, in a directory named after the player's
 * UUID, and keeps a separate settings file per player under the player root. save writes every
 * vault through writeVault, deletes numbered vault files the data no longer holds, and then writes
 * the settings. load reverses this by listing the directory, parsing each numbered file through
 * readVault and sorting the results by vault number. Items are stored as Base64 of the server's
 * byte serialization, and readVault falls back to older per-slot and plain item sections when the
 * byte fields are absent.
 */
package org.bralevan.axovaults.storage.backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultConstants;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.storage.StorageException;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** YAML backend with atomic writes and byte-serialized items. */
public final class YamlStorageBackend implements StorageBackend {
    private final File vaultRoot;
    /**
     * Holds one settings file per player, named after the UUID with a ".yml" suffix.
     */
    private final File playerRoot;

    public YamlStorageBackend(File vaultRoot, File playerRoot) {
        this.vaultRoot = vaultRoot;
        this.playerRoot = playerRoot;
    }

    @Override public void init() { vaultRoot.mkdirs(); playerRoot.mkdirs(); }
    @Override public void shutdown() { }

    @Override
    public void save(UUID id, PlayerData data) {
        File directory = new File(vaultRoot, id.toString());
        directory.mkdirs();
        // Collects the vault numbers written in this call; any numbered file outside this set is
        // treated as a removed vault.
        Set<Integer> written = new HashSet<>();
        for (VaultData vault : data.vaults()) {
            writeVault(vault);
            written.add(vault.number());
        }
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // A name like "7.yml" gives 7. A name that is not an integer gives -1 and "0.yml"
                // gives 0, so the check below leaves both files in place.
                int number = numberFrom(file.getName());
                if (number > 0 && !written.contains(number)) {
                    try { Files.deleteIfExists(file.toPath()); }
                    catch (IOException exception) { throw new StorageException("Unable to delete stale vault file " + file.getAbsolutePath(), exception); }
                }
            }
        }
        // Settings are written only after every vault file and every stale deletion has succeeded,
        // because a StorageException from either stops the method before this point.
        writePlayerSettings(data.settings());
    }

    @Override
    public PlayerData load(UUID id) {
        List<VaultData> vaults = new ArrayList<>();
        File directory = new File(vaultRoot, id.toString());
        // listFiles returns null when the directory does not exist, so a player with no directory
        // loads with an empty vault list instead of failing.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                int number = numberFrom(file.getName());
                if (number > 0) vaults.add(readVault(file, new VaultKey(id, number)));
            }
        }
        // Directory listing order is unspecified, so the vaults are sorted by number: files 10, 2
        // and 1 load as 1, 2, 10.
        vaults.sort(Comparator.comparingInt(VaultData::number));
        return new PlayerData(id, vaults, readPlayerSettings(id));
    }

    @Override
    public void delete(UUID id) {
        FileStorageUtil.deleteRecursively(new File(vaultRoot, id.toString()));
        try { Files.deleteIfExists(new File(playerRoot, id + ".yml").toPath()); }
        catch (IOException exception) { throw new StorageException("Unable to delete player settings for " + id, exception); }
    }

    @Override
    public boolean exists(UUID id) {
        File directory = new File(vaultRoot, id.toString());
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        // A player counts as existing with at least one vault file or a settings file, which are
        // the two sources loadAll scans.
        return (files != null && files.length > 0) || new File(playerRoot, id + ".yml").isFile();
    }

    @Override public void saveAll(Map<UUID, PlayerData> dataByPlayer) { dataByPlayer.forEach(this::save); }

    @Override
    public Map<UUID, PlayerData> loadAll() {
        Map<UUID, PlayerData> result = new LinkedHashMap<>();
        File[] vaultDirs = vaultRoot.listFiles(File::isDirectory);
        if (vaultDirs != null) for (File dir : vaultDirs) parseUuid(dir.getName()).ifPresent(id -> result.put(id, load(id)));
        File[] playerFiles = playerRoot.listFiles((dir, name) -> name.endsWith(".yml"));
        // putIfAbsent adds players who have only a settings file and skips reloading those already
        // found through a vault directory. The substring removes the ".yml" suffix before parsing.
        if (playerFiles != null) for (File file : playerFiles) parseUuid(file.getName().substring(0, file.getName().length() - 4)).ifPresent(id -> result.putIfAbsent(id, load(id)));
        return result;
    }

    private PlayerSettings readPlayerSettings(UUID id) {
        File file = new File(playerRoot, id + ".yml");
        // A missing file means no stored language, not an error.
        if (!file.exists()) return new PlayerSettings(id, null);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new PlayerSettings(id, yaml.getString("language"));
    }

    private void writePlayerSettings(PlayerSettings settings) {
        File file = new File(playerRoot, settings.playerId() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        // Without a language, the file is still written as an empty document.
        settings.language().ifPresent(language -> yaml.set("language", language));
        FileStorageUtil.writeAtomically(file, yaml.saveToString());
    }

    private VaultData readVault(File file, VaultKey fallbackKey) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        UUID owner = parseUuid(yaml.getString("owner")).orElse(fallbackKey.owner());
        // A missing "number" falls back to the key derived from the file name, and any value below
        // 1 is clamped to 1.
        int number = Math.max(1, yaml.getInt("number", fallbackKey.number()));
        int size = VaultConstants.normalizeSize(yaml.getInt("size", 54));
        String name = yaml.getString("name", "Vault #" + number);
        String category = yaml.getString("category", "default");
        boolean locked = yaml.getBoolean("locked", false);
        boolean favorite = yaml.getBoolean("favorite", false);
        // The byte-encoded icon takes precedence, and the plain "icon" entry is read only when
        // "icon-data" is absent or blank.
        ItemStack icon = readItemBytes(yaml.getString("icon-data")).orElseGet(() -> yaml.getItemStack("icon"));
        // A missing icon or an air icon falls back to a chest.
        if (icon == null || icon.getType().isAir()) icon = new ItemStack(Material.CHEST);
        ItemStack[] contents = new ItemStack[size];
        Optional<ItemStack[]> encodedContents = readItemArrayBytes(yaml.getString("contents-data"));
        if (encodedContents.isPresent()) {
            ItemStack[] stored = encodedContents.get();
            // Stored arrays longer than the normalized size are truncated, and shorter ones leave
            // the trailing slots null. For example, 54 stored items going into a 27-slot vault
            // keep only slots 0 to 26.
            System.arraycopy(stored, 0, contents, 0, Math.min(stored.length, contents.length));
        } else {
            ConfigurationSection contentSection = yaml.getConfigurationSection("contents");
            if (contentSection != null) {
                for (String key : contentSection.getKeys(false)) {
                    // The legacy format keys each slot by its index. A non-numeric key gives -1
                    // and is skipped, as is any index at or beyond size.
                    int slot = numberFrom(key);
                    if (slot >= 0 && slot < size) contents[slot] = contentSection.getItemStack(key);
                }
            }
        }
        Map<UUID, ShareMode> shares = new HashMap<>();
        ConfigurationSection shareSection = yaml.getConfigurationSection("shares");
        // Entries with a non-UUID key, or a mode that ShareMode.parse rejects, are dropped. A
        // missing mode value is read as READ_ONLY.
        if (shareSection != null) for (String key : shareSection.getKeys(false)) parseUuid(key).ifPresent(id -> ShareMode.parse(shareSection.getString(key, "READ_ONLY")).ifPresent(mode -> shares.put(id, mode)));
        ArrayDeque<VaultHistoryEntry> history = new ArrayDeque<>();
        ConfigurationSection historySection = yaml.getConfigurationSection("history");
        // Keys are sorted as integers so that "10" follows "9"; plain string order would put "10"
        // before "2". Non-numeric keys map to -1 and so sort first.
        if (historySection != null) historySection.getKeys(false).stream().sorted(Comparator.comparingInt(YamlStorageBackend::numberFrom)).forEach(key -> {
            ConfigurationSection section = historySection.getConfigurationSection(key);
            // A missing or malformed actor becomes null, which matches writeVault removing the
            // actor key for entries that have none.
            if (section != null) history.add(new VaultHistoryEntry(section.getLong("time"), parseUuid(section.getString("actor")).orElse(null), section.getString("action", "unknown"), section.getString("detail", "")));
        });
        return new VaultData(owner, number, size, name, category, locked, favorite, icon, contents, shares, history, yaml.getLong("revision", 0L), yaml.getLong("updated-at", System.currentTimeMillis()));
    }

    private void writeVault(VaultData vault) {
        File file = fileFor(new VaultKey(vault.owner(), vault.number()));
        YamlConfiguration yaml = new YamlConfiguration();
        // Marks the layout that uses byte-encoded items. Only the byte fields are written, never
        // the legacy "icon" or "contents" sections.
        yaml.set("version", 2);
        yaml.set("owner", vault.owner().toString());
        yaml.set("number", vault.number());
        yaml.set("size", vault.size());
        yaml.set("name", vault.displayName());
        yaml.set("category", vault.category());
        yaml.set("locked", vault.locked());
        yaml.set("favorite", vault.favorite());
        yaml.set("icon-data", Base64.getEncoder().encodeToString(vault.icon().serializeAsBytes()));
        yaml.set("revision", vault.revision());
        yaml.set("updated-at", vault.updatedAtMillis());
        yaml.set("contents-data", Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(vault.contents())));
        // Each share becomes a key under "shares", named by the grantee's UUID, holding the mode's
        // enum name, which readVault parses back.
        for (Map.Entry<UUID, ShareMode> share : vault.shares().entrySet()) yaml.set("shares." + share.getKey(), share.getValue().name());
        List<VaultHistoryEntry> history = vault.history();
        // History is written under consecutive indices 0 to n-1 in list order, which readVault
        // restores through its numeric key sort.
        for (int index = 0; index < history.size(); index++) {
            VaultHistoryEntry entry = history.get(index);
            String path = "history." + index;
            yaml.set(path + ".time", entry.timestampMillis());
            // Setting null removes the key, so entries without an actor store no actor field.
            yaml.set(path + ".actor", entry.actor() == null ? null : entry.actor().toString());
            yaml.set(path + ".action", entry.action());
            yaml.set(path + ".detail", entry.detail());
        }
        FileStorageUtil.writeAtomically(file, yaml.saveToString());
    }

    private File fileFor(VaultKey key) { return new File(new File(vaultRoot, key.owner().toString()), key.fileName()); }

    /**
     * Accepts both file names and bare keys: "12.yml" and "12" both give 12, and anything that is
     * not an integer gives -1.
     */
    private static int numberFrom(String raw) {
        String value = raw.endsWith(".yml") ? raw.substring(0, raw.length() - 4) : raw;
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Null, blank or malformed input gives an empty result instead of throwing, which lets callers
     * skip bad names and values.
     */
    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); } catch (IllegalArgumentException ignored) { return Optional.empty(); }
    }

    private static Optional<ItemStack> readItemBytes(String encoded) {
        if (encoded == null || encoded.isBlank()) return Optional.empty();
        // Bad Base64 or undecodable bytes raise a StorageException instead of falling back, so a
        // corrupted icon fails the whole vault load.
        try { return Optional.of(ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded))); }
        catch (RuntimeException exception) { throw new StorageException("Stored item bytes failed integrity validation.", exception); }
    }

    private static Optional<ItemStack[]> readItemArrayBytes(String encoded) {
        if (encoded == null || encoded.isBlank()) return Optional.empty();
        // Corrupted contents fail the load in the same way, rather than producing an empty vault.
        try { return Optional.of(ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(encoded))); }
        catch (RuntimeException exception) { throw new StorageException("Stored vault item bytes failed integrity validation.", exception); }
    }
}
