/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.plugin;

/** What plugin.yml declares. */
public record PluginDescriptionFile(String getName, String getMain, String getVersion) {
}
