/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

/** A command taking its arguments as split words. */
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }
}
