/*
 * Stores each player's PlayerData as its own JSON file in one directory, named by the player's
 * UUID. Saves pass the whole JSON to FileStorageUtil.writeAtomically, loads read the file back
 * through the codec, and a missing file loads as empty data. Files are opened per operation, so
 * shutdown does nothing.
 */
package org.bralevan.axovaults.storage.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.storage.StorageException;

public final class JsonStorageBackend implements StorageBackend {

    private final File directory;
    private final PlayerDataCodec codec;

    public JsonStorageBackend(File directory, boolean prettyPrint) {
        this.directory = directory;
        this.codec = new PlayerDataCodec(prettyPrint);
    }

    @Override
    public void init() {
        directory.mkdirs();
    }

    @Override
    public void shutdown() {
        // Files are opened and closed per operation.
    }

    @Override
    public void save(UUID playerId, PlayerData data) {
        FileStorageUtil.writeAtomically(fileFor(playerId), codec.toJson(data));
    }

    @Override
    public PlayerData load(UUID playerId) {
        File file = fileFor(playerId);
        if (!file.isFile()) {
            return PlayerData.empty(playerId);
        }
        try {
            return codec.fromJson(playerId, Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new StorageException("Unable to read JSON storage for " + playerId, exception);
        }
    }

    @Override
    public void delete(UUID playerId) {
        try {
            // Deleting a player with no file succeeds without error.
            Files.deleteIfExists(fileFor(playerId).toPath());
        } catch (IOException exception) {
            throw new StorageException("Unable to delete JSON storage for " + playerId, exception);
        }
    }

    @Override
    public boolean exists(UUID playerId) {
        return fileFor(playerId).isFile();
    }

    @Override
    public void saveAll(Map<UUID, PlayerData> data) {
        // Each player gets its own file write with no shared transaction, so an error stops the
        // loop with earlier players already written.
        data.forEach(this::save);
    }

    @Override
    public Map<UUID, PlayerData> loadAll() {
        Map<UUID, PlayerData> data = new LinkedHashMap<>();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles returns null when the directory is missing or cannot be read, which gives an
        // empty map.
        if (files == null) {
            return data;
        }
        for (File file : files) {
            UUID playerId = uuidFromFile(file);
            // Files whose name before ".json" is not a UUID are skipped.
            if (playerId != null) {
                data.put(playerId, load(playerId));
            }
        }
        return data;
    }

    private File fileFor(UUID playerId) {
        return new File(directory, playerId + ".json");
    }

    private static UUID uuidFromFile(File file) {
        String name = file.getName();
        // Strips the ".json" suffix that the listFiles filter guarantees; for example "notes.json"
        // gives "notes", which fails to parse and returns null.
        String raw = name.substring(0, name.length() - ".json".length());
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
