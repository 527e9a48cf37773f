/*
 * Loads the language YAML files from the plugin's lang folder and turns message and GUI keys into
 * Adventure components through MiniMessage. The map starts empty, so reload must run before
 * lookups return real text; it swaps in new settings, copies bundled files that are absent, and
 * re-reads every file with its jar copy as defaults. Each lookup picks a language for the sender,
 * reads the key there, then tries the fallback languages and en_US, and fills escaped
 * {placeholder} values before parsing.
 */
package org.bralevan.axovaults.language;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axovaults.config.PluginSettings;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageService {
    /**
     * Copied out of the jar on reload only when absent; any other .yml file in the folder is
     * loaded as well.
     */
    private static final Set<String> BUNDLED = Set.of("en_US", "es_ES", "ru_RU");
    private final JavaPlugin plugin; private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * settings is volatile and replaced by reload, so lookups read the latest language options.
     */
    private final Map<String, YamlConfiguration> languages = new ConcurrentHashMap<>(); private volatile PluginSettings settings;

    public LanguageService(JavaPlugin plugin, PluginSettings settings) { this.plugin = plugin; this.settings = settings; }

    public void reload(PluginSettings settings) {
        this.settings = settings;
        File languageDir = new File(plugin.getDataFolder(), "lang"); if (!languageDir.exists()) languageDir.mkdirs();
        for (String bundled : BUNDLED) {
            File target = new File(languageDir, bundled + ".yml"); if (!target.exists()) plugin.saveResource("lang/" + bundled + ".yml", false);
        }
        // Clearing before re-reading means a file removed from disk stops being served; if
        // listFiles returns null the map stays empty.
        languages.clear(); File[] files = languageDir.listFiles((dir, name) -> name.endsWith(".yml")); if (files == null) return;
        for (File file : files) {
            // The code is the file name minus its four-character .yml suffix, e.g. ru_RU.yml gives
            // ru_RU.
            String code = file.getName().substring(0, file.getName().length() - 4); YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
            try (InputStream resource = plugin.getResource("lang/" + code + ".yml")) {
                // Jar defaults let getString return the bundled text for keys a stored file lacks;
                // files with no bundled counterpart get no defaults.
                if (resource != null) loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8)));
            } catch (Exception exception) { plugin.getLogger().warning("Unable to load language defaults for " + code + ": " + exception.getMessage()); }
            languages.put(code, loaded);
        }
    }

    public void send(CommandSender sender, String key) { send(sender, key, Map.of()); }
    public void send(CommandSender sender, String key, Map<String, String> placeholders) { sender.sendMessage(component(sender, key, placeholders)); }

    public Component component(CommandSender sender, String key, Map<String, String> placeholders) {
        YamlConfiguration language = languageFor(sender); String prefix = language.getString("prefix", ""); String raw = language.getString("messages." + key);
        // A missing key becomes a visible red notice. The prefix always comes from the sender's
        // chosen language, even when the text comes from a fallback.
        if (raw == null) raw = findInFallbacks(key); if (raw == null) raw = "<red>Missing language key: " + key + "</red>";
        return miniMessage.deserialize(apply(prefix + raw, placeholders));
    }

    /**
     * Same search as component but under gui., with key aliases and no prefix.
     */
    public Component gui(CommandSender sender, String key, Map<String, String> placeholders) {
        YamlConfiguration language = languageFor(sender); String raw = findGuiValue(language, key);
        if (raw == null) raw = findGuiInFallbacks(key); if (raw == null) raw = "<red>Missing GUI key: " + key + "</red>";
        return miniMessage.deserialize(apply(raw, placeholders));
    }

    private YamlConfiguration languageFor(CommandSender sender) {
        // Auto-detection applies only to players; console and other senders use the default
        // language.
        String code = settings.defaultLanguage(); if (settings.autoDetectLanguage() && sender instanceof Player player) code = detect(player.locale());
        YamlConfiguration language = languages.get(code); if (language != null) return language;
        YamlConfiguration fb = languages.get(settings.fallbackLanguage()); if (fb != null) return fb;
        for (String fallback : settings.fallbackLanguages()) { YamlConfiguration candidate = languages.get(fallback); if (candidate != null) return candidate; }
        // When nothing is loaded, an empty configuration makes every key miss, so callers fall
        // through to the missing-key text.
        return languages.getOrDefault("en_US", new YamlConfiguration());
    }

    private String detect(Locale locale) {
        // A loaded exact match such as es_ES wins; otherwise only the language part counts, so
        // es_MX maps to es_ES, ru_UA to ru_RU and anything else to en_US, whether or not that file
        // is loaded.
        if (locale == null) return settings.defaultLanguage(); String exact = locale.toString(); if (languages.containsKey(exact)) return exact;
        return switch (locale.getLanguage().toLowerCase(Locale.ROOT)) { case "es" -> "es_ES"; case "ru" -> "ru_RU"; default -> "en_US"; };
    }

    private String findInFallbacks(String key) {
        // Order: the fallback language, then the fallbacks list in order, then en_US.
        YamlConfiguration fb = languages.get(settings.fallbackLanguage()); if (fb != null) { String value = fb.getString("messages." + key); if (value != null) return value; }
        for (String fallback : settings.fallbackLanguages()) {
            YamlConfiguration candidate = languages.get(fallback); if (candidate == null) continue; String value = candidate.getString("messages." + key); if (value != null) return value;
        }
        YamlConfiguration en = languages.get("en_US"); return en == null ? null : en.getString("messages." + key);
    }

    private String findGuiInFallbacks(String key) {
        YamlConfiguration fb = languages.get(settings.fallbackLanguage()); if (fb != null) { String value = findGuiValue(fb, key); if (value != null) return value; }
        for (String fallback : settings.fallbackLanguages()) { YamlConfiguration candidate = languages.get(fallback); if (candidate == null) continue; String value = findGuiValue(candidate, key); if (value != null) return value; }
        YamlConfiguration en = languages.get("en_US"); return en == null ? null : findGuiValue(en, key);
    }

    private String findGuiValue(YamlConfiguration language, String key) {
        String value = language.getString("gui." + key); if (value != null) return value;
        for (String alias : guiAliases(key)) { value = language.getString("gui." + alias); if (value != null) return value; }
        return null;
    }

    /**
     * Pairs list-title with vault-list-title and list-item with vault-list-item in both
     * directions, so a file using either name is found.
     */
    private Set<String> guiAliases(String key) {
        return switch (key) { case "list-title" -> Set.of("vault-list-title"); case "vault-list-title" -> Set.of("list-title"); case "list-item" -> Set.of("vault-list-item"); case "vault-list-item" -> Set.of("list-item"); default -> Set.of(); };
    }

    private String apply(String raw, Map<String, String> placeholders) {
        // Values pass through escapeTags, so a value like <red>x shows as literal text rather than
        // colour; null values become empty, and a placeholder absent from the map, such as {page},
        // stays as written.
        Map<String, String> merged = new HashMap<>(placeholders); String result = raw;
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue(); result = result.replace("{" + entry.getKey() + "}", miniMessage.escapeTags(value));
        }
        return result;
    }
}
