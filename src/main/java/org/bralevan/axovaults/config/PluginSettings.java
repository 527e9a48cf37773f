/*
 * Turns the plugin's YAML configuration into one immutable settings record. from reads each
 * setting with a built-in default, clamps numbers into usable ranges, and resolves item and sound
 * names through the private helpers, which fall back to a fixed value when a name does not
 * resolve. Lists and the backend set are stored as unmodifiable copies, so the record cannot be
 * changed through them afterwards.
 */
package org.bralevan.axovaults.config;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bralevan.axovaults.model.VaultConstants;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;

public record PluginSettings(
        List<String> aliases,
        String defaultLanguage,
        boolean autoDetectLanguage,
        String fallbackLanguage,
        List<String> fallbackLanguages,
        StorageType storageType,
        Set<StorageType> enabledStorageBackends,
        long batchSaveDelayMillis,
        boolean cacheEnabled,
        int cacheMaxSize,
        Duration cacheExpireAfter,
        int defaultVaultSize,
        int defaultVaultAmount,
        int maxHistoryEntries,
        boolean autoCreateFirstVault,
        int listSize,
        int pageStorageSlots,
        Material vaultItemMaterial,
        Material lockedVaultItemMaterial,
        Material favoriteVaultItemMaterial,
        Material navigationFillMaterial,
        Material previousPageMaterial,
        Material nextPageMaterial,
        Material backMaterial,
        Material historyEntryMaterial,
        boolean commandSoundEnabled,
        Sound commandSound,
        float commandSoundVolume,
        float commandSoundPitch,
        boolean debugInventorySessions
) {
    /**
     * commands.aliases is used when that key exists, otherwise the top-level aliases list. Clamps:
     * batch delay at least 0; cache size, vault amount and history entries at least 1; cache
     * expiry at least one minute; page storage slots between 9 and 45, so 60 gives 45 and 3 gives
     * 9.
     */
    public static PluginSettings from(FileConfiguration config) {
        return new PluginSettings(
                List.copyOf(config.contains("commands.aliases") ? config.getStringList("commands.aliases") : config.getStringList("aliases")),
                config.getString("language.default", "es_ES"),
                config.getBoolean("language.auto-detect-client", true),
                config.getString("language.fallback", "en_US"),
                List.copyOf(config.getStringList("language.fallbacks")),
                StorageType.parse(config.getString("storage.type", "SQLITE")),
                enabledStorageBackends(config),
                Math.max(0L, config.getLong("storage.batch-save-delay-millis", 250L)),
                config.getBoolean("cache.enabled", true),
                Math.max(1, config.getInt("cache.max-size", 5000)),
                Duration.ofMinutes(Math.max(1L, config.getLong("cache.expire-after-minutes", 30L))),
                VaultConstants.normalizeSize(config.getInt("vaults.size", 54)),
                Math.max(1, config.getInt("vaults.default-amount", 1)),
                Math.max(1, config.getInt("vaults.max-history-entries", 200)),
                config.getBoolean("vaults.auto-create-first", true),
                VaultConstants.normalizeSize(config.getInt("gui.list-size", 54)),
                Math.max(9, Math.min(45, config.getInt("gui.page-storage-slots", 45))),
                material(config, "gui.items.vault", Material.ENDER_CHEST),
                material(config, "gui.items.locked-vault", Material.RED_STAINED_GLASS_PANE),
                material(config, "gui.items.favorite-vault", Material.NETHER_STAR),
                material(config, "gui.items.navigation-fill", Material.BLACK_STAINED_GLASS_PANE),
                material(config, "gui.items.previous-page", Material.ARROW),
                material(config, "gui.items.next-page", Material.ARROW),
                material(config, "gui.items.back", Material.BARRIER),
                material(config, "gui.items.history-entry", Material.PAPER),
                config.getBoolean("sounds.command.enabled", true),
                sound(config, "sounds.command.sound", Sound.BLOCK_BARREL_OPEN, "block.barrel.open"),
                clampFloat((float) config.getDouble("sounds.command.volume", 1.0D), 0.0F, 10.0F),
                clampFloat((float) config.getDouble("sounds.command.pitch", 1.0D), 0.5F, 2.0F),
                config.getBoolean("debug.inventory-sessions", false)
        );
    }

    /**
     * True when storage.backends enabled the type; with no backend settings only SQLITE is
     * enabled.
     */
    public boolean storageBackendEnabled(StorageType type) {
        return this.enabledStorageBackends.contains(type);
    }

    public boolean historyEnabled() {
        return this.maxHistoryEntries > 0;
    }

    public int historyMaxEntries() {
        return this.maxHistoryEntries;
    }

    /**
     * Checks each StorageType against storage.backends.<NAME>.enabled, with the enum name as
     * written, e.g. storage.backends.SQLITE.enabled. SQLITE defaults to on and every other type to
     * off, so a config without this section yields just SQLITE.
     */
    private static Set<StorageType> enabledStorageBackends(FileConfiguration config) {
        EnumSet<StorageType> enabled = EnumSet.noneOf(StorageType.class);
        for (StorageType type : StorageType.values()) {
            boolean defaultEnabled = type == StorageType.SQLITE;
            if (config.getBoolean("storage.backends." + type.name() + ".enabled", defaultEnabled)) {
                enabled.add(type);
            }
        }
        return Set.copyOf(enabled);
    }

    /**
     * The name is trimmed and upper-cased before Material.matchMaterial, so " stone " resolves to
     * STONE. An unknown name, air, or a material that is not an item returns the fallback instead.
     */
    private static Material material(FileConfiguration config, String path, Material fallback) {
        String raw = config.getString(path, fallback.name());
        Material material = raw == null ? null : Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        return material != null && !material.isAir() && material.isItem() ? material : fallback;
    }

    /**
     * A missing key yields fallbackKey, which then goes through the same lookup; a blank value or
     * one matching no sound returns the fallback constant.
     */
    private static Sound sound(FileConfiguration config, String path, Sound fallback, String fallbackKey) {
        String raw = config.getString(path, fallbackKey);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        Sound sound = soundByKey(raw);
        return sound == null ? fallback : sound;
    }

    /**
     * A bare name is first looked up as a Sound constant, so "BLOCK_ENDER_CHEST_OPEN" keeps the
     * underscore inside its key; an unknown one is taken as a minecraft key with underscores turned
     * into dots. A dotted or namespaced value is used as written, apart from lower-casing.
     */
    private static Sound soundByKey(String raw) {
        // Everything is lower-cased first so keys match registry form; the constant branch
        // upper-cases again.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        NamespacedKey key;
        if (normalized.contains(":")) {
            // A namespaced value such as minecraft:block.chest.open is parsed whole; a value that
            // cannot be parsed leaves a null key and so a null result.
            key = NamespacedKey.fromString(normalized);
        } else if (normalized.contains(".")) {
            // A dotted value such as block.chest.open gets the minecraft namespace.
            key = NamespacedKey.minecraft(normalized);
        } else {
            try {
                return Sound.valueOf(normalized.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknownName) {
                key = NamespacedKey.minecraft(normalized.replace('_', '.'));
            }
        }
        // A key with no registered sound gives null here, which sound() replaces with the
        // fallback.
        return key == null ? null : Registry.SOUNDS.get(key);
    }

    /**
     * Keeps volume within 0..10 and pitch within 0.5..2, so a configured pitch of 3.0 becomes 2.0.
     */
    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
