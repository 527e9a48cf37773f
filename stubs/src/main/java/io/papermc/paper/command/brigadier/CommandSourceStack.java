/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
