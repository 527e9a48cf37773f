package org.bralevan.axovaults;

import static org.bralevan.axovaults.PlayerCommandsTest.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bralevan.axovaults.api.AxoVaultsProvider;
import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.config.StorageType;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.storage.dependency.DependencyLoader;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Jobs 25-29: the nine backends, driver loading, automatic migration, fallback and /av migrate backend. */
class StorageTest {
    /**
     * These follow Bukkit's offline-mode rule of naming a UUID from "OfflinePlayer:" plus the
     * name; the asserts on vault and shares rely on them being the ids of the players joined as
     * Steve and Alex.
     */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes());
    /**
     * Differs from one JVM run to the next but is the same for every test in a run.
     */
    private static final String RUN = Long.toHexString(System.nanoTime());
    /**
     * Set once in servers(); storage reads mongoUri to build the MONGODB settings.
     */
    private static MongoServer mongo;
    private static String mongoUri;

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system choose a free port; the port actually bound is read back for the
        // URI.
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        mongoUri = "mongodb://127.0.0.1:" + address.getPort();
        // Connects without a database so it can create axovaults_test; IF NOT EXISTS lets repeated
        // runs pass. The MYSQL and MARIADB settings both name this database.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            connection.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS axovaults_test");
        }
        // PostgreSQL has no CREATE DATABASE IF NOT EXISTS, so the catalogue is checked first.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             ResultSet exists = connection.createStatement().executeQuery("SELECT 1 FROM pg_database WHERE datname = 'axovaults_test'")) {
            if (!exists.next()) {
                connection.createStatement().executeUpdate("CREATE DATABASE axovaults_test");
            }
        }
    }

    @AfterAll
    static void stopMongo() {
        mongo.shutdownNow();
    }

    /** The storage section for one backend, pointed at this machine's servers. */
    static String storage(StorageType type, String extra) {
        // The switch expression has no default, so a new StorageType constant stops compilation
        // until it gets a case here.
        String settings = switch (type) {
            // File-based backends need no connection settings.
            case YAML, JSON, SQLITE, H2 -> "";
            // MYSQL and MARIADB share one database, so the type name keeps their tables apart; for
            // MARIADB with RUN "1a2b" the table is vaults_mariadb_1a2b.
            case MYSQL, MARIADB -> "      host: 127.0.0.1\n      database: axovaults_test\n      table: vaults_" + type.name().toLowerCase() + "_" + RUN + "\n";
            case POSTGRESQL -> "      host: 127.0.0.1\n      database: axovaults_test\n      table: vaults_" + RUN + "\n";
            // The quotes keep the trailing ':' part of the YAML value.
            case REDIS -> "      uri: redis://127.0.0.1:6379/0\n      key-prefix: 'axovaults-test:" + RUN + ":'\n";
            case MONGODB -> "      uri: " + mongoUri + "\n      database: axovaults_" + RUN + "\n";
        };
        // extra goes between type and backends and must be indented two spaces. For SQLITE with
        // empty extra the result is "storage:\n  type: SQLITE\n  backends:\n    SQLITE:\n
        // enabled: true\n". Callers append further backend blocks after this at four spaces.
        return "storage:\n  type: " + type + "\n" + extra + "  backends:\n    " + type + ":\n      enabled: true\n" + settings;
    }

    static VaultData vault(UUID owner, int number) throws Exception {
        // Blocks on the future and throws if the API is not registered or the vault is absent.
        return (VaultData) AxoVaultsProvider.get().orElseThrow().getVault(owner, number).get().orElseThrow();
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void aVaultWithItemsNameShareAndHistoryComesBackAfterARestart(StorageType type) throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", storage(type, ""));
            contains(server.start().all(), "Storage: " + type);
            server.run("join Alex", "join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve",
                    "cmd Steve av rename 1 Loot", "cmd Steve av share 1 Alex full_access");
            // Same folder and same output buffer, so the next run returns only the output from
            // after the restart.
            server.restart();
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "sees 'Vault #1 (1/2)'", "0: DIAMOND x5");
            VaultData vault = vault(STEVE, 1);
            assertEquals("Loot", vault.displayName());
            assertEquals(Map.of(ALEX, ShareMode.FULL_ACCESS), vault.shares());
            // Oldest action last: opening vault 1 creates it, the put is the EDIT, then the rename
            // and the share.
            assertEquals(List.of("share", "rename", "EDIT", "create"), vault.history().stream().map(VaultHistoryEntry::action).toList());
        }
    }

    @Test
    void aNewPlayerTheDatabaseRefusesIsReportedAsNotSaved() throws Exception {
        String table = "vaults_narrow_" + RUN;
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/axovaults_test", "root", "")) {
            // The data column holds only 20 characters, so the test expects saving Steve's vault
            // to fail; the config is pointed at this table by replacing its table line.
            connection.createStatement().executeUpdate("CREATE TABLE " + table + " (player_id VARCHAR(36) PRIMARY KEY, data VARCHAR(20) NOT NULL, updated_at BIGINT NOT NULL)");
        }
        try (ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.MARIADB, "").replace("table: vaults_mariadb_" + RUN, "table: " + table));
            server.start().run("join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve", "wait");
            // The bracketed prefix marks a message shown to Steve himself, besides the logged
            // error.
            contains(server.all(), "Unable to save player data in " + table, "[Steve] [AxoVaults] Operation failed");
        }
    }

    @Test
    void aDriverJarInLibsIsLoadedWithoutDownloadAndABadOneIsRefused() throws Exception {
        // Taken from the local Maven repository; Files.copy below throws if that jar is not there.
        File h2 = new File(System.getProperty("user.home"), ".m2/repository/com/h2database/h2/2.2.224/h2-2.2.224.jar");
        // The default ProxySelector is shared by the whole JVM, so it is put back in finally.
        ProxySelector original = ProxySelector.getDefault();
        // The socket is bound but never answers; its port serves as the proxy below.
        try (ServerHarness server = new ServerHarness(dir).start(); ServerSocket closed = new ServerSocket(0)) {
            JavaPlugin plugin = (JavaPlugin) Bukkit.getPluginManager().getPlugin("AxoVaults");
            File jar = new File(server.dataFolder(), "libs/h2-2.2.224.jar");
            Files.copy(h2.toPath(), jar.toPath());
            // The jar already in libs must be found and loaded, and the log must show no download.
            assertTrue(new DependencyLoader(plugin, new FoliaScheduler(plugin)).ensure(StorageType.H2, plugin.getLogger()).get());
            contains(server.all(), "Dependencia encontrada: h2-2.2.224.jar", "Dependencia cargada correctamente: h2-2.2.224.jar");
            assertFalse(server.all().contains("Descargando"));

            // Any download goes through a proxy that does not answer, so the test stays offline.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException exception) {
                }
            });
            // The copy is replaced with other bytes, so its SHA-256 no longer matches; the
            // download that follows fails through the silent proxy, and the bad file must be
            // removed.
            Files.writeString(jar.toPath(), "not the driver");
            assertFalse(new DependencyLoader(plugin, new FoliaScheduler(plugin)).ensure(StorageType.H2, plugin.getLogger()).get());
            contains(server.all(), "Checksum SHA-256 invalido para h2-2.2.224.jar", "Error al descargar dependencia");
            assertFalse(jar.exists());
        } finally {
            ProxySelector.setDefault(original);
        }
    }

    @Test
    void switchingStorageTypeBringsThePreviousAndLocalDataAlong() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.JSON, ""));
            server.start().run("join Alex", "cmd Alex av 1", "put Alex 0 EMERALD 2", "close Alex");
            server.stop();
            // Removes the record of JSON as the active storage before the switch to SQLITE.
            Files.delete(new File(server.dataFolder(), "storage-state.yml").toPath());
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.SQLITE, ""));
            server.start().run("join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve");
            server.stop();
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.H2, ""));
            // players changed=2 means both players arrive in H2: Steve from SQLITE and Alex from
            // the JSON run.
            contains(server.start().all(), "Automatic storage migration SQLITE -> H2: players changed=2", "Storage: H2");
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "0: DIAMOND x5");
            contains(server.run("join Alex", "cmd Alex av 1", "show Alex"), "0: EMERALD x2");
            // After the migration the state file names the new active backend.
            contains(server.read("plugins/AxoVaults/storage-state.yml"), "active-storage: H2");
        }
    }

    @Test
    void aRequiredSourceThatFailsStopsTheStart() throws Exception {
        try (ServerHarness server = new ServerHarness(dir); ServerSocket closed = new ServerSocket(0)) {
            // The state file claims REDIS was active while the config asks for SQLITE, so the
            // start must migrate from REDIS.
            server.write("plugins/AxoVaults/storage-state.yml", "active-storage: REDIS\n");
            // The REDIS block is appended under backends and points at a port that never answers
            // as Redis, so the migration source fails.
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.SQLITE, "") + "    REDIS:\n      enabled: true\n      uri: redis://127.0.0.1:" + closed.getLocalPort() + "/0\n");
            String start = server.start().all();
            contains(start, "Automatic storage migration from REDIS to SQLITE failed", "Deshabilitando plugin.");
            // Once the start has failed, console commands get only the disabled notice.
            contains(server.run("cmd console av"), "AxoVaults is disabled");
        }
    }

    @Test
    void aBackendThatFailsToStartFallsBackToSqlite() throws Exception {
        int port;
        // The socket is closed right away, so nothing is expected to be listening on its port and
        // PostgreSQL cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try (ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.POSTGRESQL, "  auto-migrate: false\n").replace("host: 127.0.0.1", "host: 127.0.0.1\n      port: " + port));
            contains(server.start().all(), "Failed to initialize POSTGRESQL backend", "Falling back to SQLITE storage.", "Storage: SQLITE");
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "sees 'Vault #1 (1/2)'");
        }
    }

    @Test
    void migrateBackendMergesWithoutOverwritingTheTarget() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.JSON, "  auto-migrate: false\n"));
            server.start().run("join Steve op", "cmd Steve av 1", "put Steve 0 EMERALD 2", "close Steve");
            server.stop();
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.SQLITE, "  auto-migrate: false\n"));
            // The same player ends up with different data: EMERALD in JSON vault 1, and in SQLITE
            // DIAMOND in vault 1 and GOLD_INGOT in vault 2.
            server.start().run("join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "close Steve", "cmd Steve av 2", "put Steve 0 GOLD_INGOT 3", "close Steve");
            // Only the invalid name is rejected here, and the reply lists every accepted backend.
            contains(server.run("cmd console av migrate backend sqlite nosql"), "[console] Invalid storage backend. Valid values: YAML, JSON, SQLITE, H2, MYSQL, MARIADB, POSTGRESQL, REDIS, MONGODB");
            contains(server.run("cmd console av migrate backend SQLITE JSON", "wait"), "[console] Storage migration completed successfully!");
            server.stop();
            server.write("plugins/AxoVaults/config.yml", storage(StorageType.JSON, "  auto-migrate: false\n"));
            server.start();
            // JSON vault 1 keeps its EMERALD instead of SQLITE's DIAMOND, while vault 2, missing
            // in JSON, is copied over.
            contains(server.run("join Steve op", "cmd Steve av 1", "show Steve"), "0: EMERALD x2");
            contains(server.run("close Steve", "cmd Steve av 2", "show Steve"), "0: GOLD_INGOT x3");
        }
    }
}
