/*
 * Bounded in-memory cache of VaultData keyed by owner and vault number, which can be switched off.
 * A LinkedHashMap in access order evicts the least recently used entry once the size passes
 * maxSize, while get also drops entries idle longer than the expiry. Every public method is
 * synchronized on the cache because the map reorders itself even on reads.
 */
package org.bralevan.axovaults.cache;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultKey;

public final class VaultCache {
    private final boolean enabled;
    private final int maxSize;
    private final long expireAfterMillis;
    private final LinkedHashMap<VaultKey, CacheEntry> entries;

    public VaultCache(boolean enabled, int maxSize, Duration expireAfter) {
        this.enabled = enabled;
        // Clamped so a zero or negative setting still caches one entry; a 0 ms expiry likewise
        // becomes 1 ms.
        this.maxSize = Math.max(1, maxSize);
        this.expireAfterMillis = Math.max(1L, expireAfter.toMillis());
        // Access-ordered map that drops the least recently used entry once maxSize is exceeded
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<VaultKey, CacheEntry> eldest) {
                return size() > VaultCache.this.maxSize;
            }
        };
    }

    public synchronized Optional<VaultData> get(VaultKey key) {
        if (!enabled) {
            return Optional.empty();
        }
        CacheEntry entry = entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        // Measures idle time, not age: with a 60000 ms expiry, an entry last read 60001 ms ago is
        // removed and reported missing.
        if (System.currentTimeMillis() - entry.lastAccessMillis > expireAfterMillis) {
            entries.remove(key);
            return Optional.empty();
        }
        entry.lastAccessMillis = System.currentTimeMillis();
        return Optional.of(entry.vault);
    }

    public synchronized void put(VaultData vault) {
        if (!enabled) {
            return;
        }
        // Replaces any earlier entry for the same key and resets its idle timer.
        entries.put(new VaultKey(vault.owner(), vault.number()), new CacheEntry(vault));
    }

    public synchronized void invalidate(VaultKey key) {
        entries.remove(key);
    }

    public synchronized void invalidateOwner(UUID owner) {
        entries.keySet().removeIf(key -> key.owner().equals(owner));
    }

    public synchronized void clear() {
        entries.clear();
    }

    private static final class CacheEntry {
        private final VaultData vault;
        private long lastAccessMillis = System.currentTimeMillis();

        private CacheEntry(VaultData vault) {
            this.vault = vault;
        }
    }
}
