/*
 * Keeps each player's data as one Redis string, holding the codec's JSON under the key prefix
 * followed by the player UUID. init creates a JedisPool and checks it with a ping, so init must
 * run before any other call because the pool stays null until then. Each operation borrows a
 * connection in try-with-resources, which returns it to the pool, and rethrows runtime failures as
 * StorageException. loadAll walks the keys with SCAN and reads each one with a separate GET.
 */
package org.bralevan.axovaults.storage.backend;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.storage.StorageException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public final class RedisStorageBackend implements StorageBackend {
    private final URI uri;
    private final String keyPrefix;
    private final Logger logger;
    /**
     * Pretty printing is off, which keeps the stored values compact.
     */
    private final PlayerDataCodec codec = new PlayerDataCodec(false);
    private JedisPool pool;

    public RedisStorageBackend(String uri, String keyPrefix, Logger logger) {
        // A malformed URI fails here in the constructor with an IllegalArgumentException, before
        // init runs.
        this.uri = URI.create(uri);
        this.keyPrefix = keyPrefix == null || keyPrefix.isBlank() ? "axovaults:player:" : keyPrefix;
        this.logger = logger;
    }

    @Override
    public void init() {
        try {
            this.pool = new JedisPool(uri);
            try (Jedis jedis = pool.getResource()) {
                // The ping makes a wrong host or bad credentials fail during init instead of on
                // the first save.
                jedis.ping();
            }
            logger.info("Initialized Redis storage using " + describeUri());
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to initialize Redis storage " + describeUri(), exception);
        }
    }

    @Override
    public void shutdown() {
        if (pool != null) {
            pool.close();
        }
    }

    @Override
    public void save(UUID playerId, PlayerData data) {
        try (Jedis jedis = pool.getResource()) {
            jedis.set(key(playerId), codec.toJson(data));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to save Redis player data for " + playerId, exception);
        }
    }

    @Override
    public PlayerData load(UUID playerId) {
        try (Jedis jedis = pool.getResource()) {
            String json = jedis.get(key(playerId));
            // A missing key gives empty data without calling the codec.
            return json == null ? PlayerData.empty(playerId) : codec.fromJson(playerId, json);
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to load Redis player data for " + playerId, exception);
        }
    }

    @Override
    public void delete(UUID playerId) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key(playerId));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to delete Redis player data for " + playerId, exception);
        }
    }

    @Override
    public boolean exists(UUID playerId) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.exists(key(playerId));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to check Redis player data for " + playerId, exception);
        }
    }

    @Override
    public void saveAll(Map<UUID, PlayerData> data) {
        try (Jedis jedis = pool.getResource()) {
            // The pipeline sends all the SET commands together and sync waits for the replies;
            // they are not wrapped in MULTI, so the writes are not applied as one unit.
            Pipeline pipeline = jedis.pipelined();
            data.forEach((playerId, playerData) -> pipeline.set(key(playerId), codec.toJson(playerData)));
            pipeline.sync();
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to batch save Redis player data", exception);
        }
    }

    @Override
    public Map<UUID, PlayerData> loadAll() {
        Map<UUID, PlayerData> data = new LinkedHashMap<>();
        try (Jedis jedis = pool.getResource()) {
            String cursor = ScanParams.SCAN_POINTER_START;
            // COUNT 500 is only a hint for how many keys each SCAN step examines, and MATCH
            // filters on the prefix.
            ScanParams params = new ScanParams()
                    .match(keyPrefix + "*")
                    .count(500);
            // SCAN is finished when the cursor comes back to the start value, and because it can
            // return a key more than once, put simply overwrites any repeat.
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                cursor = result.getCursor();
                for (String key : result.getResult()) {
                    UUID playerId = uuidFromKey(key);
                    if (playerId == null) {
                        continue;
                    }
                    // A key deleted between SCAN and GET returns null and is skipped.
                    String json = jedis.get(key);
                    if (json != null) {
                        data.put(playerId, codec.fromJson(playerId, json));
                    }
                }
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return data;
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to load all Redis player data", exception);
        }
    }

    private String key(UUID playerId) {
        return keyPrefix + playerId;
    }

    // The URI without its user info, so credentials stay out of messages.
    private String describeUri() {
        if (uri.getUserInfo() == null) {
            return uri.toString();
        }
        String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return uri.getScheme() + "://" + uri.getHost() + port + path;
    }

    private UUID uuidFromKey(String key) {
        // Prefix characters such as '*' act as glob patterns in MATCH, so the literal prefix is
        // checked again here, and keys whose remainder is not a UUID are skipped.
        if (!key.startsWith(keyPrefix)) {
            return null;
        }
        try {
            return UUID.fromString(key.substring(keyPrefix.length()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
