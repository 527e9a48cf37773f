/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit;

import java.util.Locale;

/** A few sounds; each key is its name in lower case with underscores as dots. */
public enum Sound {
    BLOCK_BARREL_OPEN,
    BLOCK_BARREL_CLOSE,
    BLOCK_CHEST_OPEN,
    BLOCK_CHEST_CLOSE,
    UI_BUTTON_CLICK;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT).replace('_', '.'));
    }

    static Sound byKey(NamespacedKey key) {
        for (Sound sound : values()) {
            if (sound.getKey().equals(key)) {
                return sound;
            }
        }
        return null;
    }
}
