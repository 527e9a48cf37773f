/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package io.papermc.paper.plugin.lifecycle.event.types;

/** Identifies a lifecycle event; E is the event handed to its handlers. */
public final class LifecycleEventType<E> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
