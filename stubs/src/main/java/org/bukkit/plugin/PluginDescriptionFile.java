/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.plugin;

import java.util.List;

/** What plugin.yml declares; getDepend is empty when it names no dependency. */
public record PluginDescriptionFile(String getName, String getMain, String getVersion, List<String> getDepend) {
}
