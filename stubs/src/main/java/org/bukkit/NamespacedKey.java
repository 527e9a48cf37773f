/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit;

import java.util.Locale;

public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "ns:key" or a bare key in the minecraft namespace; null when either part is empty. */
    public static NamespacedKey fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Characters are not checked here, unlike Paper, where a key with invalid characters gives
        // null.
        String value = raw.toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon < 0) {
            return minecraft(value);
        }
        String namespace = value.substring(0, colon);
        String key = value.substring(colon + 1);
        return namespace.isEmpty() || key.isEmpty() ? null : new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
