/*
 * Stores each player's PlayerData in a MongoDB collection as one document whose _id is the player
 * UUID string, with the JSON text in data and the save time in updatedAt. init opens the client
 * and collection and must run before any other method, since those fields stay null until then;
 * shutdown closes the client. Driver RuntimeExceptions are rethrown as StorageException naming the
 * operation and the player.
 */
package org.bralevan.axovaults.storage.backend;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.storage.StorageException;
import org.bson.Document;

public final class MongoStorageBackend implements StorageBackend {

    private final String uri;
    private final String database;
    private final String collectionName;
    private final Logger logger;
    private final PlayerDataCodec codec = new PlayerDataCodec(false);
    /**
     * Set only by init and shared by every operation until shutdown.
     */
    private MongoClient client;
    private MongoCollection<Document> collection;

    public MongoStorageBackend(String uri, String database, String collectionName, Logger logger) {
        this.uri = uri;
        this.database = database;
        this.collectionName = collectionName;
        this.logger = logger;
    }

    @Override
    public void init() {
        try {
            client = MongoClients.create(uri);
            collection = client.getDatabase(database).getCollection(collectionName);
            // An ascending index on updatedAt, built in the background; createIndex does nothing
            // when the same index already exists, so init can run again.
            collection.createIndex(Indexes.ascending("updatedAt"), new IndexOptions().background(true));
            logger.info("Initialized MongoDB storage " + database + "." + collectionName);
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to initialize MongoDB storage " + uri, exception);
        }
    }

    @Override
    public void shutdown() {
        // Null when init never ran or failed before creating the client, in which case shutdown
        // does nothing.
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void save(UUID playerId, PlayerData data) {
        try {
            // With upsert on, one call replaces the whole document matched by _id or inserts it
            // when none exists.
            collection.replaceOne(
                    Filters.eq("_id", playerId.toString()),
                    document(playerId, data),
                    new ReplaceOptions().upsert(true)
            );
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to save MongoDB player data for " + playerId, exception);
        }
    }

    @Override
    public PlayerData load(UUID playerId) {
        try {
            Document document = collection.find(Filters.eq("_id", playerId.toString())).first();
            // No document means the player has never been saved, so empty data is returned.
            if (document == null) {
                return PlayerData.empty(playerId);
            }
            return codec.fromJson(playerId, document.getString("data"));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to load MongoDB player data for " + playerId, exception);
        }
    }

    @Override
    public void delete(UUID playerId) {
        try {
            collection.deleteOne(Filters.eq("_id", playerId.toString()));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to delete MongoDB player data for " + playerId, exception);
        }
    }

    @Override
    public boolean exists(UUID playerId) {
        try {
            return collection.find(Filters.eq("_id", playerId.toString())).first() != null;
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to check MongoDB player data for " + playerId, exception);
        }
    }

    @Override
    public void saveAll(Map<UUID, PlayerData> data) {
        // Each player is a separate upsert with no shared transaction, so a failure leaves earlier
        // players saved.
        data.forEach(this::save);
    }

    @Override
    public Map<UUID, PlayerData> loadAll() {
        Map<UUID, PlayerData> data = new LinkedHashMap<>();
        try {
            // find() with no filter walks every document in the collection, in the order the
            // server returns them.
            for (Document document : collection.find()) {
                UUID playerId = UUID.fromString(document.getString("_id"));
                data.put(playerId, codec.fromJson(playerId, document.getString("data")));
            }
            return data;
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to load all MongoDB player data", exception);
        }
    }

    /**
     * updatedAt is the time the document is built, in milliseconds since the epoch.
     */
    private Document document(UUID playerId, PlayerData data) {
        return new Document("_id", playerId.toString())
                .append("data", codec.toJson(data))
                .append("updatedAt", System.currentTimeMillis());
    }
}
