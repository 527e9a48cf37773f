/*
 * Builds the list of command aliases from the plugin configuration. Names from commands.aliases
 * and from the older aliases key are merged, lowercased, checked against a small character set and
 * deduplicated in first-seen order. If nothing survives, DEFAULT_ALIASES is returned instead.
 */
package org.bralevan.axovaults.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class AliasLoader {
    public static final List<String> DEFAULT_ALIASES = List.of(
            "axovaults",
            "av",
            "vault",
            "vaults",
            "pv",
            "backpack",
            "playervault"
    );

    private final JavaPlugin plugin;

    public AliasLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public List<String> loadAliases() {
        FileConfiguration cfg = plugin.getConfig();
        List<String> raw = new ArrayList<>(cfg.getStringList("commands.aliases"));
        raw.addAll(loadLegacyAliases());
        if (raw.isEmpty()) {
            return defaultAliases();
        }

        List<String> normalized = new ArrayList<>();
        for (String alias : raw) {
            String name = normalize(alias);
            // Drops invalid names, the name axovault and repeats; names are already lowercased, so
            // contains also catches duplicates that differ only in case.
            if (name == null || name.equalsIgnoreCase("axovault") || normalized.contains(name)) {
                continue;
            }
            normalized.add(name);
        }
        return normalized.isEmpty() ? defaultAliases() : normalized;
    }

    private List<String> defaultAliases() {
        return DEFAULT_ALIASES;
    }

    /**
     * The legacy aliases key may be a list, a single string, or a section whose keys are aliases
     * and whose values add more; any other shape gives an empty list.
     */
    private List<String> loadLegacyAliases() {
        FileConfiguration cfg = plugin.getConfig();
        List<String> aliases = new ArrayList<>();
        if (cfg.isList("aliases")) {
            aliases.addAll(cfg.getStringList("aliases"));
            return aliases;
        }
        if (cfg.isString("aliases")) {
            aliases.add(cfg.getString("aliases"));
            return aliases;
        }

        ConfigurationSection section = cfg.getConfigurationSection("aliases");
        if (section == null) {
            return aliases;
        }

        // For example, a section with key pv mapped to the list [bp, chest] yields pv, bp, chest.
        for (String key : section.getKeys(false)) {
            aliases.add(key);
            if (section.isList(key)) {
                aliases.addAll(section.getStringList(key));
            } else if (section.isString(key)) {
                aliases.add(section.getString(key));
            }
        }
        return aliases;
    }

    private String normalize(String raw) {
        if (raw == null) {
            return null;
        }
        // Trimmed after lowercasing, so " PV " becomes "pv"; inner spaces or any character outside
        // a-z, 0-9, underscore and dash reject the name.
        String normalized = raw.toLowerCase(Locale.ROOT).trim();
        if (normalized.isBlank()) {
            return null;
        }
        if (normalized.contains(" ")) {
            return null;
        }
        if (!normalized.matches("[a-z0-9_-]+")) {
            return null;
        }
        return normalized;
    }
}
