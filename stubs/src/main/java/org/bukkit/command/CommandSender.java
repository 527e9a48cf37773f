/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(Component message);

    /** Legacy text; section-sign colour codes are not shown. */
    void sendMessage(String message);

    String getName();
}
