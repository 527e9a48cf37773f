/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit;

public interface Registry<T> {
    Registry<Sound> SOUNDS = Sound::byKey;

    T get(NamespacedKey key);
}
