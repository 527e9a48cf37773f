/*
 * Defines the contract each backend implements: call init before use and shutdown to release
 * resources, with per-player operations keyed by UUID and bulk save and load. close delegates to
 * shutdown, so a backend works in try-with-resources.
 */
package org.bralevan.axovaults.storage.backend;

import java.util.Map;
import java.util.UUID;

import org.bralevan.axovaults.model.PlayerData;

public interface StorageBackend extends AutoCloseable {
    void init();

    void shutdown();

    void save(UUID playerId, PlayerData data);

    PlayerData load(UUID playerId);

    void delete(UUID playerId);

    boolean exists(UUID playerId);

    void saveAll(Map<UUID, PlayerData> data);

    Map<UUID, PlayerData> loadAll();

    @Override
    default void close() {
        shutdown();
    }
}
