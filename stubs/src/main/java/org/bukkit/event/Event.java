/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.event;

import org.jetbrains.annotations.NotNull;

public abstract class Event {
    public abstract @NotNull HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
