/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.event;

/**
 * Each event class keeps one of these; the stand-in's plugin manager keeps the registered
 * handlers itself, keyed by event class, so this only marks the event as dispatchable.
 */
public class HandlerList {
}
