/*
 * Stores each player's PlayerData as one JSON text row in a single SQL table, keyed by the player
 * id string, with the save time in updated_at. Each operation opens its own connection, runs its
 * statements and closes it, so shutdown has nothing to release. Subclasses supply the driver
 * class, the JDBC URL and the column type for the JSON text, and init must run once to load the
 * driver and create the table. SQL errors come back as StorageException naming the table and
 * player.
 */
package org.bralevan.axovaults.storage.backend;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.storage.StorageException;

public abstract class JdbcStorageBackend implements StorageBackend {

    private final String driverClass;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final String table;
    private final Logger logger;
    private final PlayerDataCodec codec = new PlayerDataCodec(false);

    protected JdbcStorageBackend(String driverClass, String jdbcUrl, String username, String password, String table, Logger logger) {
        this.driverClass = driverClass;
        this.jdbcUrl = jdbcUrl;
        // Null credentials become empty strings so connection can test them with isBlank without
        // null checks.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        // The table name is checked here because it is concatenated into every SQL statement
        // rather than bound as a parameter.
        this.table = sanitizeTable(table);
        this.logger = logger;
    }

    @Override
    public void init() {
        try {
            // Loads the driver class so DriverManager can find it; a missing driver is reported as
            // a StorageException.
            Class.forName(driverClass);
            try (Connection connection = connection(); Statement statement = connection.createStatement()) {
                // IF NOT EXISTS lets init run again on an existing table without error, and leaves
                // that table's columns as they are.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "player_id VARCHAR(36) PRIMARY KEY,"
                        + "data " + textType() + " NOT NULL,"
                        + "updated_at BIGINT NOT NULL)");
            }
            logger.info("Initialized JDBC storage table " + table + " using " + jdbcUrl);
        } catch (ClassNotFoundException | SQLException exception) {
            throw new StorageException("Unable to initialize JDBC storage " + jdbcUrl, exception);
        }
    }

    @Override
    public void shutdown() {
        // Short-lived connections are closed after every operation.
    }

    @Override
    public void save(UUID playerId, PlayerData data) {
        try (Connection connection = connection()) {
            // Auto-commit is off so the update and any fallback insert done by upsert are
            // committed together.
            connection.setAutoCommit(false);
            upsert(connection, playerId, codec.toJson(data));
            connection.commit();
        } catch (SQLException exception) {
            throw new StorageException("Unable to save player data in " + table + " for " + playerId, exception);
        }
    }

    @Override
    public PlayerData load(UUID playerId) {
        String sql = "SELECT data FROM " + table + " WHERE player_id = ?";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    // A player with no row loads as empty data rather than as an error.
                    return PlayerData.empty(playerId);
                }
                return codec.fromJson(playerId, result.getString("data"));
            }
        } catch (SQLException exception) {
            throw new StorageException("Unable to load player data from " + table + " for " + playerId, exception);
        }
    }

    @Override
    public void delete(UUID playerId) {
        String sql = "DELETE FROM " + table + " WHERE player_id = ?";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new StorageException("Unable to delete player data from " + table + " for " + playerId, exception);
        }
    }

    @Override
    public boolean exists(UUID playerId) {
        String sql = "SELECT 1 FROM " + table + " WHERE player_id = ?";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        } catch (SQLException exception) {
            throw new StorageException("Unable to check player data in " + table + " for " + playerId, exception);
        }
    }

    @Override
    public void saveAll(Map<UUID, PlayerData> data) {
        try (Connection connection = connection()) {
            // All entries share one transaction, committed once after the last upsert; an
            // SQLException on any entry skips the commit.
            connection.setAutoCommit(false);
            for (Map.Entry<UUID, PlayerData> entry : data.entrySet()) {
                upsert(connection, entry.getKey(), codec.toJson(entry.getValue()));
            }
            connection.commit();
        } catch (SQLException exception) {
            throw new StorageException("Unable to batch save player data in " + table, exception);
        }
    }

    @Override
    public Map<UUID, PlayerData> loadAll() {
        // LinkedHashMap keeps players in the order the result set returned them.
        Map<UUID, PlayerData> data = new LinkedHashMap<>();
        String sql = "SELECT player_id, data FROM " + table;
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                UUID playerId = UUID.fromString(result.getString("player_id"));
                data.put(playerId, codec.fromJson(playerId, result.getString("data")));
            }
            return data;
        } catch (SQLException exception) {
            throw new StorageException("Unable to load all player data from " + table, exception);
        }
    }

    /**
     * Column type for the JSON text; H2 overrides it with CLOB, MySQL and MariaDB with LONGTEXT.
     */
    protected String textType() {
        return "TEXT";
    }

    protected Connection connection() throws SQLException {
        // When both credentials are blank, no user or password is sent and the URL alone is used;
        // otherwise both go as connection properties, even if only one of them is set.
        if (username.isBlank() && password.isBlank()) {
            return DriverManager.getConnection(jdbcUrl);
        }
        Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    private void upsert(Connection connection, UUID playerId, String json) throws SQLException {
        // One timestamp is taken so the update and the insert fallback write the same updated_at.
        long updatedAt = System.currentTimeMillis();
        String updateSql = "UPDATE " + table + " SET data = ?, updated_at = ? WHERE player_id = ?";
        try (PreparedStatement update = connection.prepareStatement(updateSql)) {
            update.setString(1, json);
            update.setLong(2, updatedAt);
            update.setString(3, playerId.toString());
            // The update runs first: if a row matched, the player already exists and no insert is
            // needed.
            if (update.executeUpdate() > 0) {
                return;
            }
        }

        String insertSql = "INSERT INTO " + table + " (player_id, data, updated_at) VALUES (?, ?, ?)";
        try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
            insert.setString(1, playerId.toString());
            insert.setString(2, json);
            insert.setLong(3, updatedAt);
            insert.executeUpdate();
        } catch (SQLException insertFailure) {
            try (PreparedStatement update = connection.prepareStatement(updateSql)) {
                update.setString(1, json);
                update.setLong(2, updatedAt);
                update.setString(3, playerId.toString());
                // No row to update means the insert failed for another reason than a duplicate
                // key, so its error stands.
                if (update.executeUpdate() == 0) {
                    throw insertFailure;
                }
            }
        }
    }

    private static String sanitizeTable(String raw) {
        // Null or blank falls back to axovaults_players; any other name is trimmed, so " vaults "
        // becomes "vaults".
        String table = raw == null || raw.isBlank() ? "axovaults_players" : raw.trim();
        // Only ASCII letters, digits and underscores pass, so names such as "my-table" or "a.b"
        // are rejected with a StorageException.
        if (!table.matches("[A-Za-z0-9_]+")) {
            throw new StorageException("Invalid SQL table name: " + raw);
        }
        return table;
    }
}
