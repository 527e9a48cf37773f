/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit;

/** Where a sound is played; the stand-in has no world, so it carries nothing. */
public final class Location {
}
