/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

/** The registrar of the COMMANDS lifecycle event. */
public interface Commands {
    /** Returns the labels that were registered: the label and every alias not already taken. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand command);
}
