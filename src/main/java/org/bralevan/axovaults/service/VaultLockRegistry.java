/*
 * Records which viewer holds each vault key in a concurrent map. tryLock succeeds only when no one
 * holds the key, and unlock releases only if the given viewer is the holder. forceUnlock and clear
 * release regardless of holder.
 */
package org.bralevan.axovaults.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axovaults.model.VaultKey;

public final class VaultLockRegistry {
    private final Map<VaultKey, UUID> locks = new ConcurrentHashMap<>();

    public boolean tryLock(VaultKey key, UUID viewer) {
        return locks.putIfAbsent(key, viewer) == null;
    }

    public void unlock(VaultKey key, UUID viewer) {
        locks.remove(key, viewer);
    }

    public UUID owner(VaultKey key) {
        return locks.get(key);
    }

    public void forceUnlock(VaultKey key) {
        locks.remove(key);
    }

    public boolean locked(VaultKey key) {
        return locks.containsKey(key);
    }

    public void clear() {
        locks.clear();
    }
}
