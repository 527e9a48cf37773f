/*
 * Runs two kinds of migration: importing vaults from another vault plugin's files, and copying
 * player data from one storage backend into another. Plugin import goes through source(), which
 * builds a MigrationSource rooted in a folder beside this plugin's data folder; start() reads its
 * vaults, turns each into a VaultData and saves them per owner through VaultService. Backend
 * migration first makes sure both backends' drivers can be loaded, then builds both backends from
 * config, merges source data into target data and writes only changed players. scan, start and
 * migrateBackend hand their work to scheduler.supplyAsync and return futures.
 */
package org.bralevan.axovaults.migration;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bralevan.axovaults.config.StorageType;
import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.model.VaultConstants;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.service.VaultService;
import org.bralevan.axovaults.storage.backend.H2StorageBackend;
import org.bralevan.axovaults.storage.backend.JsonStorageBackend;
import org.bralevan.axovaults.storage.backend.MariaDbStorageBackend;
import org.bralevan.axovaults.storage.backend.MongoStorageBackend;
import org.bralevan.axovaults.storage.backend.MySqlStorageBackend;
import org.bralevan.axovaults.storage.backend.PostgreSqlStorageBackend;
import org.bralevan.axovaults.storage.backend.RedisStorageBackend;
import org.bralevan.axovaults.storage.backend.SqliteStorageBackend;
import org.bralevan.axovaults.storage.backend.StorageBackend;
import org.bralevan.axovaults.storage.backend.YamlStorageBackend;
import org.bralevan.axovaults.storage.dependency.DependencyLoader;
import org.bralevan.axovaults.storage.dependency.StorageDependency;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class MigrationService {
    private final JavaPlugin plugin;
    private final VaultService vaultService;
    private final FoliaScheduler scheduler;

    public MigrationService(JavaPlugin plugin, VaultService vaultService, FoliaScheduler scheduler) {
        this.plugin = plugin;
        this.vaultService = vaultService;
        this.scheduler = scheduler;
    }

    /**
     * Builds a fresh source on every call and runs its scan through supplyAsync; nothing is saved
     * here.
     */
    public CompletableFuture<MigrationScanResult> scan(MigrationPlugin migrationPlugin) {
        return scheduler.supplyAsync(() -> source(migrationPlugin).scan());
    }

    /**
     * The read runs through supplyAsync, then the composed stage starts one save per owner, so the
     * returned future completes only after every save settles. An empty read reports success false
     * with zero vaults, so "nothing found" and a failed save share the same success flag and
     * differ only in the logs and notes.
     */
    public CompletableFuture<MigrationStartResult> start(MigrationPlugin migrationPlugin) {
        return scheduler.supplyAsync(() -> {
            plugin.getLogger().info("[AxoVaults] Starting migration from " + migrationPlugin.displayName());
            return source(migrationPlugin).readVaults();
        }).thenCompose(data -> {
            if (data.vaults().isEmpty()) {
                plugin.getLogger().warning("[AxoVaults] No vaults found to migrate from " + migrationPlugin.displayName());
                return CompletableFuture.completedFuture(new MigrationStartResult(migrationPlugin, false, data.players(), 0, data.items(), data.failedItems(), data.notes()));
            }
            plugin.getLogger().info("[AxoVaults] Migrating " + data.vaults().size() + " vaults from " + data.players() + " players with " + data.items() + " items from " + migrationPlugin.displayName());
            // Groups into a LinkedHashMap so owners are saved in the order they first appear in
            // the source list; each owner gets one saveVaults call with all of its vaults, e.g.
            // three vaults for one UUID become one call with a three-element list.
            Map<UUID, List<ImportedVault>> byOwner = data.vaults().stream()
                    .collect(Collectors.groupingBy(ImportedVault::owner, LinkedHashMap::new, Collectors.toList()));
            List<CompletableFuture<Void>> saves = byOwner.entrySet().stream()
                    .map(entry -> {
                        // Conversion happens here, per owner, so each vault's own log line from
                        // toVaultData appears before that owner's save starts.
                        List<VaultData> vaults = entry.getValue().stream().map(imported -> toVaultData(imported, migrationPlugin)).toList();
                        return vaultService.saveVaults(entry.getKey(), vaults)
                                .thenRun(() -> plugin.getLogger().info("[AxoVaults] Saved " + vaults.size() + " migrated vault(s) for " + entry.getKey() + " to storage: " + vaults.stream().map(vault -> "#" + vault.number()).collect(Collectors.joining(", "))));
                    })
                    .toList();
            // allOf fails if any single owner's save fails; exceptionally then reports zero
            // migrated vaults for the whole run, although saves for other owners may already have
            // completed.
            return CompletableFuture.allOf(saves.toArray(CompletableFuture[]::new))
                    .<MigrationStartResult>thenApply(ignored -> {
                        plugin.getLogger().info("[AxoVaults] ✓ Migration completed successfully: " + data.vaults().size() + " vaults migrated");
                        return new MigrationStartResult(migrationPlugin, true, data.players(), data.vaults().size(), data.items(), data.failedItems(), data.notes());
                    })
                    .exceptionally(ex -> {
                        plugin.getLogger().severe("[AxoVaults] ✗ Migration failed: " + ex.getMessage());
                        ex.printStackTrace();
                        return new MigrationStartResult(migrationPlugin, false, data.players(), 0, data.items(), data.failedItems(), data.notes());
                    });
        });
    }

    /**
     * The source dependency is checked before the target one, so a missing source driver ends the
     * run without trying to load the target's; the copy starts only when both report ready.
     */
    public CompletableFuture<Boolean> migrateBackend(StorageType from, StorageType to) {
        return ensureBackendDependency(from).thenCompose(sourceReady -> {
            if (!sourceReady) {
                plugin.getLogger().severe("Cannot migrate from " + from + ": storage dependency is unavailable.");
                return CompletableFuture.completedFuture(false);
            }
            return ensureBackendDependency(to).thenCompose(targetReady -> {
                if (!targetReady) {
                    plugin.getLogger().severe("Cannot migrate to " + to + ": storage dependency is unavailable.");
                    return CompletableFuture.completedFuture(false);
                }
                return runBackendMigration(from, to);
            });
        });
    }

    /**
     * Both backends are created before the try, so the finally that shuts them down covers init,
     * both loads, the merge and the save. The target is loaded too so the merge can compare
     * against what it already holds; saveAll gets only the players StorageDataMerger reports as
     * changed and is skipped when nothing changed. Any exception inside the try is logged and
     * yields false.
     */
    private CompletableFuture<Boolean> runBackendMigration(StorageType from, StorageType to) {
        return scheduler.supplyAsync(() -> {
            Logger logger = plugin.getLogger();
            logger.info("Starting storage migration from " + from + " to " + to);
            StorageBackend sourceBackend = instantiateBackend(from);
            StorageBackend targetBackend = instantiateBackend(to);
            try {
                sourceBackend.init();
                targetBackend.init();

                Map<UUID, PlayerData> data = sourceBackend.loadAll();
                logger.info("Loaded " + data.size() + " players from " + from);
                Map<UUID, PlayerData> targetData = targetBackend.loadAll();
                StorageDataMerger.Result merge = StorageDataMerger.merge(targetData, data);
                if (merge.changed()) {
                    targetBackend.saveAll(merge.changedPlayers());
                }
                logger.info("Saved data successfully to " + to
                        + ". Changed players: " + merge.playersChanged()
                        + ", imported/recovered vaults: " + merge.vaultsImported()
                        + ", replaced empty vaults: " + merge.emptyVaultsReplaced()
                        + ", skipped existing vaults: " + merge.vaultsSkipped());
                return true;
            } catch (Exception e) {
                logger.severe("Migration from " + from + " to " + to + " failed: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                sourceBackend.shutdown();
                targetBackend.shutdown();
            }
        });
    }

    /**
     * A type with no registered dependency needs no driver and counts as ready; otherwise the
     * driver class is probed first, and DependencyLoader is asked to fetch it only when that probe
     * fails.
     */
    private CompletableFuture<Boolean> ensureBackendDependency(StorageType type) {
        StorageDependency dependency = StorageDependency.forStorageType(type);
        if (dependency == null || driverAvailable(dependency)) {
            return CompletableFuture.completedFuture(true);
        }
        return new DependencyLoader(plugin, scheduler).ensure(type, plugin.getLogger());
    }

    private boolean driverAvailable(StorageDependency dependency) {
        try {
            // Passing false for initialize checks that the driver class is visible to the plugin's
            // class loader without running its static initializer.
            Class.forName(dependency.driverClass(), false, plugin.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Settings come from storage.backends.<TYPE> using the enum constant name, e.g.
     * storage.backends.MYSQL. Each value falls back to the same default whether the whole section
     * or just that key is missing; file paths resolve inside the plugin's data folder. The switch
     * expression has no default, so a new StorageType constant needs a case here to compile.
     */
    private StorageBackend instantiateBackend(StorageType type) {
        ConfigurationSection config = plugin.getConfig().getConfigurationSection("storage.backends." + type.name());
        return switch (type) {
            case YAML -> new YamlStorageBackend(
                    new File(plugin.getDataFolder(), config != null ? config.getString("vault-directory", "vaults") : "vaults"),
                    new File(plugin.getDataFolder(), config != null ? config.getString("player-directory", "players") : "players")
            );
            case JSON -> new JsonStorageBackend(
                    new File(plugin.getDataFolder(), config != null ? config.getString("directory", "json") : "json"),
                    config == null || config.getBoolean("pretty-print", true)
            );
            case SQLITE -> {
                File file = new File(plugin.getDataFolder(), config != null ? config.getString("file", "axovaults.db") : "axovaults.db");
                String table = config != null ? config.getString("table", "axovaults_players") : "axovaults_players";
                yield new SqliteStorageBackend(file, table, plugin.getLogger());
            }
            case MYSQL -> new MySqlStorageBackend(
                    config != null ? config.getString("host", "localhost") : "localhost",
                    config != null ? config.getInt("port", 3306) : 3306,
                    config != null ? config.getString("database", "axovaults") : "axovaults",
                    config != null ? config.getString("username", "root") : "root",
                    config != null ? config.getString("password", "") : "",
                    config != null ? config.getString("table", "axovaults_players") : "axovaults_players",
                    config != null ? config.getString("parameters", "useSSL=false&characterEncoding=utf8") : "useSSL=false&characterEncoding=utf8",
                    plugin.getLogger()
            );
            case MARIADB -> new MariaDbStorageBackend(
                    config != null ? config.getString("host", "localhost") : "localhost",
                    config != null ? config.getInt("port", 3306) : 3306,
                    config != null ? config.getString("database", "axovaults") : "axovaults",
                    config != null ? config.getString("username", "root") : "root",
                    config != null ? config.getString("password", "") : "",
                    config != null ? config.getString("table", "axovaults_players") : "axovaults_players",
                    config != null ? config.getString("parameters", "useSSL=false") : "useSSL=false",
                    plugin.getLogger()
            );
            case POSTGRESQL -> new PostgreSqlStorageBackend(
                    config != null ? config.getString("host", "localhost") : "localhost",
                    config != null ? config.getInt("port", 5432) : 5432,
                    config != null ? config.getString("database", "axovaults") : "axovaults",
                    config != null ? config.getString("username", "postgres") : "postgres",
                    config != null ? config.getString("password", "") : "",
                    config != null ? config.getString("table", "axovaults_players") : "axovaults_players",
                    config != null ? config.getString("parameters", "") : "",
                    plugin.getLogger()
            );
            case REDIS -> new RedisStorageBackend(
                    config != null ? config.getString("uri", "redis://localhost:6379/0") : "redis://localhost:6379/0",
                    config != null ? config.getString("key-prefix", "axovaults:player:") : "axovaults:player:",
                    plugin.getLogger()
            );
            case MONGODB -> new MongoStorageBackend(
                    config != null ? config.getString("uri", "mongodb://localhost:27017") : "mongodb://localhost:27017",
                    config != null ? config.getString("database", "axovaults") : "axovaults",
                    config != null ? config.getString("collection", "player_data") : "player_data",
                    plugin.getLogger()
            );
            case H2 -> new H2StorageBackend(
                    new File(plugin.getDataFolder(), config != null ? config.getString("file", "h2/axovaults") : "h2/axovaults"),
                    config != null ? config.getString("username", "sa") : "sa",
                    config != null ? config.getString("password", "") : "",
                    config != null ? config.getString("table", "axovaults_players") : "axovaults_players",
                    plugin.getLogger()
            );
        };
    }

    /**
     * The source folder is searched for beside this plugin's data folder, in the shared plugins
     * directory. When no candidate folder exists the root is null and is passed on as null,
     * leaving the source's available() to report it.
     */
    public MigrationSource source(MigrationPlugin migrationPlugin) {
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        File root = findSourceRoot(pluginsDirectory, migrationPlugin).orElse(null);
        return switch (migrationPlugin) {
            case PLAYER_VAULTS -> new PlayerVaultsMigrationSource(root);
            case COCO_VAULTS -> new CocoVaultsMigrationSource(root);
        };
    }

    /**
     * Every migrated vault gets VaultConstants.FIXED_SIZE slots whatever the source held: contents
     * are copied up to that size, so if FIXED_SIZE is 54 a 27-slot import fills slots 0 to 26 and
     * leaves the rest null, while imported slots past the fixed size are dropped.
     */
    private VaultData toVaultData(ImportedVault imported, MigrationPlugin source) {
        int size = VaultConstants.FIXED_SIZE;
        ItemStack[] contents = new ItemStack[size];
        System.arraycopy(imported.contents(), 0, contents, 0, Math.min(imported.contents().length, contents.length));
        // Counts only non-null, non-air stacks, and the count is used only in the log line below.
        int itemCount = 0;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                itemCount++;
            }
        }
        VaultData vault = new VaultData(
                imported.owner(),
                imported.number(),
                size,
                imported.displayName(),
                "migrated",
                false,
                false,
                new ItemStack(Material.CHEST),
                contents,
                new HashMap<>(),
                new ArrayDeque<>(),
                0L,
                System.currentTimeMillis()
        );
        // Records the import in the vault's history as an entry for the owner that names the
        // source plugin.
        vault.addHistory(VaultHistoryEntry.now(imported.owner(), "migrate", "Imported from " + source.displayName()), 200);
        plugin.getLogger().info("[AxoVaults] ✓ Migrated vault #" + imported.number() + " for " + imported.owner() + ": " + itemCount + " items in " + contents.length + " slots from " + source.displayName() + ".");
        return vault;
    }

    /**
     * Returns the first name from directoryCandidates() that exists as a directory under the
     * plugins folder, so candidate order decides which folder wins when several exist; a missing
     * or non-directory plugins folder yields empty.
     */
    private static Optional<File> findSourceRoot(File pluginsDirectory, MigrationPlugin migrationPlugin) {
        if (pluginsDirectory == null || !pluginsDirectory.isDirectory()) {
            return Optional.empty();
        }
        for (String candidate : migrationPlugin.directoryCandidates()) {
            File directory = new File(pluginsDirectory, candidate);
            if (directory.isDirectory()) {
                return Optional.of(directory);
            }
        }
        return Optional.empty();
    }
}
