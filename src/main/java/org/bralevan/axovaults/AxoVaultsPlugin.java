/*
 * Bootstraps the vault plugin on a Paper/Folia server. It first upgrades older config.yml layouts,
 * then loads settings and languages and registers the command at once. Next it asynchronously
 * makes sure the chosen storage driver is present and merges data from other known backends into
 * the chosen one. Only after that does it build storage and services on the global scheduler.
 * Until the services exist, the command wrapper answers with a "still starting" message, and a
 * failed startup falls back once to SQLITE or else disables the plugin. A storage-state.yml marker
 * remembers which storage was prepared last, so a later start knows where older data lives.
 */
package org.bralevan.axovaults;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bralevan.axovaults.api.AxoVaultsProvider;
import org.bralevan.axovaults.cache.VaultCache;
import org.bralevan.axovaults.command.AliasLoader;
import org.bralevan.axovaults.command.AxoVaultsCommand;
import org.bralevan.axovaults.config.PluginSettings;
import org.bralevan.axovaults.config.StorageType;
import org.bralevan.axovaults.gui.VaultGuiController;
import org.bralevan.axovaults.language.LanguageService;
import org.bralevan.axovaults.migration.MigrationService;
import org.bralevan.axovaults.migration.StorageDataMerger;
import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.permission.PermissionResolver;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.service.VaultLockRegistry;
import org.bralevan.axovaults.service.VaultService;
import org.bralevan.axovaults.storage.VaultStorage;
import org.bralevan.axovaults.storage.backend.BackendVaultStorage;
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
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoVaultsPlugin extends JavaPlugin
{
    /**
     * Replaced on every reload; services receive the new instance through their own settings or
     * reload calls rather than reading this field.
     */
    private PluginSettings settings;
    private FoliaScheduler scheduler;
    private LanguageService languages;
    private VaultStorage storage;
    private VaultService vaultService;
    private VaultLockRegistry locks;
    private PermissionResolver permissions;
    private VaultGuiController gui;
    private MigrationService migrationService;
    /**
     * Stays null until initializeStorageAndServices finishes wiring services; the Paper dispatcher
     * reads it on every call to detect that startup is still running.
     */
    private AxoVaultsCommand command;
    /**
     * The backend that was actually created, which can differ from settings.storageType() after a
     * disabled, unimplemented or failed backend falls back to SQLITE.
     */
    private StorageType activeStorageType;

    /**
     * Carga configuracion, comandos y storage.
     */
    @Override
    public void onEnable()
    {
        saveDefaultConfig();
        // The config migrations must run before PluginSettings.from so the parsed settings see the
        // upgraded keys instead of the legacy ones.
        migrateCommandConfig();
        migrateLanguageConfig();
        migrateSoundConfig();
        migrateStorageConfig();
        this.settings = PluginSettings.from(getConfig());
        this.scheduler = new FoliaScheduler(this);
        this.languages = new LanguageService(this, this.settings);
        this.languages.reload(this.settings);
        // Registered before storage is ready because Paper collects commands in a lifecycle event;
        // the dispatcher covers the gap while command is still null.
        registerPaperCommand();

        DependencyLoader loader = new DependencyLoader(this, this.scheduler);
        // May already differ from the configured type, since disabled or unimplemented backends
        // are swapped for SQLITE here.
        StorageType requested = resolveStorageType(this.settings);
        // The future can complete on an async thread, which is why the service setup below is
        // handed back to the global scheduler.
        prepareStorageForStartup(loader, requested).thenAccept(ready ->
        {
            if (!ready)
            {
                disableOnGlobal("No se pudo preparar o migrar el almacenamiento " + requested + " de forma segura. Deshabilitando plugin.");
                return;
            }
            // allowFallback is true only on this first attempt, so a failing backend may fall back
            // to SQLITE once but never loop.
            this.scheduler.runGlobal(() -> initializeStorageAndServices(requested, true));
        });
    }

    /**
     * Guarda vaults pendientes y cierra storage.
     */
    @Override
    public void onDisable()
    {
        // Unregistered before flushing, so other plugins stop obtaining the service while its
        // pending saves are being written.
        AxoVaultsProvider.unregister(this.vaultService);
        if (this.vaultService != null)
        {
            try
            {
                // Waits at most five seconds; a timeout or any failure of the flush is only
                // logged, and shutdown goes on to close storage regardless.
                this.vaultService.flushSaves().get(5, TimeUnit.SECONDS);
            }
            catch (Exception exception)
            {
                getLogger().warning("Timed out while flushing vault saves: " + exception.getMessage());
            }
        }
        if (this.storage != null)
        {
            // Closed after the flush because the flush writes through this storage.
            this.storage.close();
        }
        if (this.locks != null)
        {
            this.locks.clear();
        }
        if (this.scheduler != null)
        {
            this.scheduler.cancelAll();
        }
    }

    /**
     * Recarga config, mensajes, GUI y permisos.
     */
    public void reloadAxoVaults(CommandSender sender)
    {
        // Storage is not rebuilt here, so a changed storage type only takes effect on restart; the
        // check below just warns about it.
        reloadConfig();
        this.settings = PluginSettings.from(getConfig());
        this.languages.reload(this.settings);
        // Expects vaultService, gui and permissions to be assigned; the command that calls this
        // method is created only after them in initializeStorageAndServices.
        this.vaultService.settings(this.settings);
        this.gui.reload(this.settings);
        this.permissions.defaults(this.settings.defaultVaultAmount(), this.settings.defaultVaultSize());
        if (this.command != null)
        {
            this.command.settings(this.settings);
        }

        if (!this.settings.storageType().implemented())
        {
            this.languages.send(sender, "backend-unavailable");
        }

        this.languages.send(sender, "reloaded");
        // Aliases are registered once in the COMMANDS lifecycle event, so new aliases from the
        // reloaded config need a restart.
        this.languages.send(sender, "aliases-restart");
    }

    /**
     * Resuelve el storage activo segun config y soporte real.
     */
    private StorageType resolveStorageType(PluginSettings settings)
    {
        // The disabled check runs before the implemented check; for example, a disabled MONGODB
        // becomes SQLITE before its implementation is even looked at.
        StorageType selected = settings.storageType();
        if (!settings.storageBackendEnabled(selected))
        {
            getLogger().warning("Storage backend " + selected + " is disabled in config.yml; falling back to SQLITE.");
            selected = StorageType.SQLITE;
        }
        if (!selected.implemented())
        {
            getLogger().warning("Storage backend " + selected + " is not fully implemented; falling back to SQLITE.");
            selected = StorageType.SQLITE;
        }
        return selected;
    }

    /**
     * Asegura dependencias de storage solo si el driver no viene incluido.
     */
    private CompletableFuture<Boolean> ensureStorageDependency(DependencyLoader loader, StorageType type)
    {
        // A null dependency means this storage type needs no extra driver, so it is ready
        // immediately.
        StorageDependency dependency = StorageDependency.forStorageType(type);
        if (dependency == null)
        {
            return CompletableFuture.completedFuture(true);
        }

        // Skips the downloader when the driver class is already reachable from the plugin's own
        // class loader.
        if (driverAvailable(dependency))
        {
            getLogger().info("Dependencia incluida en el plugin: " + dependency.driverClass());
            return CompletableFuture.completedFuture(true);
        }

        return loader.ensure(type, getLogger());
    }

    /**
     * Asegura la dependencia del storage y despues ejecuta la migracion automatica.
     */
    private CompletableFuture<Boolean> prepareStorageForStartup(DependencyLoader loader, StorageType type)
    {
        // A false result from the dependency step short-circuits to false without attempting
        // migration, which makes the caller disable the plugin.
        return ensureStorageDependency(loader, type)
                .thenCompose(ready ->
                {
                    if (!ready)
                    {
                        return CompletableFuture.completedFuture(false);
                    }
                    return runAutomaticStorageMigration(loader, type);
                });
    }

    /**
     * Comprueba si el driver ya viene incluido en el classpath del plugin.
     */
    private boolean driverAvailable(StorageDependency dependency)
    {
        try
        {
            // initialize=false only looks the class up, so the driver's static initializer does
            // not run during this check.
            Class.forName(dependency.driverClass(), false, getClass().getClassLoader());
            return true;
        }
        catch (ClassNotFoundException ignored)
        {
            return false;
        }
    }

    /**
     * Construye el backend seleccionado y lo inicializa.
     */
    private VaultStorage createStorage(StorageType type)
    {
        StorageBackend backend = instantiateBackend(type);
        // init exceptions propagate to initializeStorageAndServices, which decides on the SQLITE
        // fallback.
        backend.init();
        return new BackendVaultStorage(backend, this.scheduler, getLogger());
    }

    /**
     * Migra automaticamente desde storages conocidos antes de inicializar el
     * storage activo. Usa la ultima fuente activa guardada en storage-state.yml y
     * tambien detecta datos locales existentes para evitar perder informacion si
     * cambias el almacenamiento manualmente dentro de config.yml.
     */
    private CompletableFuture<Boolean> runAutomaticStorageMigration(DependencyLoader loader, StorageType targetType)
    {
        // With auto-migrate off the marker is still written, so a later start with migration
        // turned back on knows which storage was active.
        if (!getConfig().getBoolean("storage.auto-migrate", true))
        {
            writeActiveStorageState(targetType);
            return CompletableFuture.completedFuture(true);
        }

        // Building the context opens the target backend and loads all of its players, so it runs
        // off the main thread.
        return this.scheduler.supplyAsync(() -> createAutoStorageMigrationContext(targetType))
                .thenCompose(context -> migrateAutoStorageCandidates(loader, context, 0))
                .thenApply(success ->
                {
                    if (success)
                    {
                        // The marker is written only on success; after a failed run the previous
                        // active storage stays recorded and is retried as a required source next
                        // start.
                        writeActiveStorageState(targetType);
                    }
                    return success;
                })
                .exceptionally(throwable ->
                {
                    getLogger().severe("[AxoVaults] Automatic storage migration failed before startup: " + errorMessage(throwable));
                    return false;
                });
    }

    /**
     * Takes a snapshot of the target's current players and chooses candidates; whether the target
     * is empty decides if every enabled backend is a required source.
     */
    private AutoStorageMigrationContext createAutoStorageMigrationContext(StorageType targetType)
    {
        StorageBackend targetBackend = instantiateBackend(targetType);
        try
        {
            targetBackend.init();
            // Copied into a mutable ordered map because the context later replaces it with merged
            // results.
            Map<UUID, PlayerData> targetData = new LinkedHashMap<>(targetBackend.loadAll());
            List<StorageMigrationCandidate> candidates = automaticStorageMigrationCandidates(targetType, targetData.isEmpty());
            return new AutoStorageMigrationContext(targetType, targetData, candidates);
        }
        finally
        {
            // The target is shut down right after the snapshot; each candidate migration opens its
            // own fresh target backend.
            targetBackend.shutdown();
        }
    }

    /**
     * Processes candidates strictly one after another by recursing on index, so each source merges
     * against the data left by the previous one. For example, with candidates [YAML required,
     * MYSQL optional] and a non-empty target, YAML is merged, then a missing MYSQL driver is
     * skipped and index 2 completes with true.
     */
    private CompletableFuture<Boolean> migrateAutoStorageCandidates(DependencyLoader loader, AutoStorageMigrationContext context, int index)
    {
        if (index >= context.candidates.size())
        {
            return CompletableFuture.completedFuture(true);
        }

        StorageMigrationCandidate candidate = context.candidates.get(index);
        return ensureStorageDependency(loader, candidate.type())
                .thenCompose(ready ->
                {
                    // A source without its driver is skipped only when it is optional and the
                    // target already holds data; otherwise the whole startup migration fails.
                    if (!ready)
                    {
                        getLogger().warning("[AxoVaults] Skipping automatic migration source " + candidate.type() + " because its dependency is unavailable.");
                        if (!candidate.required() && !context.targetData.isEmpty())
                        {
                            return migrateAutoStorageCandidates(loader, context, index + 1);
                        }
                        return CompletableFuture.completedFuture(false);
                    }

                    return this.scheduler.supplyAsync(() -> migrateAutoStorageCandidate(context, candidate))
                            .thenCompose(success -> success ? migrateAutoStorageCandidates(loader, context, index + 1) : CompletableFuture.completedFuture(false));
                });
    }

    private boolean migrateAutoStorageCandidate(AutoStorageMigrationContext context, StorageMigrationCandidate candidate)
    {
        // Fresh backend instances are built per candidate, so no connection is shared between
        // steps or with the final storage.
        StorageBackend sourceBackend = instantiateBackend(candidate.type());
        StorageBackend targetBackend = instantiateBackend(context.targetType);
        try
        {
            sourceBackend.init();
            Map<UUID, PlayerData> sourceData = sourceBackend.loadAll();
            // An empty source counts as success and the target is never initialized for it.
            if (sourceData.isEmpty())
            {
                getLogger().info("[AxoVaults] Automatic storage migration: no data found in " + candidate.type());
                return true;
            }

            targetBackend.init();
            // The merge runs against the accumulated snapshot, not against a fresh read of the
            // target.
            StorageDataMerger.Result merge = StorageDataMerger.merge(context.targetData, sourceData);
            if (merge.changed())
            {
                // Only players the merge changed are written, which leaves untouched target rows
                // alone.
                targetBackend.saveAll(merge.changedPlayers());
                // Updating the snapshot lets the next candidate see what this one imported.
                context.targetData = new LinkedHashMap<>(merge.mergedData());
            }

            getLogger().info("[AxoVaults] Automatic storage migration " + candidate.type() + " -> " + context.targetType
                    + ": players changed=" + merge.playersChanged()
                    + ", vaults imported/recovered=" + merge.vaultsImported()
                    + ", empty vaults replaced=" + merge.emptyVaultsReplaced()
                    + ", existing vaults skipped=" + merge.vaultsSkipped());
            return true;
        }
        catch (Exception exception)
        {
            String message = "[AxoVaults] Automatic storage migration from " + candidate.type() + " to " + context.targetType + " failed: " + errorMessage(exception);
            // Errors are tolerated with only a warning when the source is optional and the target
            // already has data, mirroring the missing-dependency rule above.
            if (!candidate.required() && !context.targetData.isEmpty())
            {
                getLogger().warning(message);
                return true;
            }
            getLogger().severe(message);
            return false;
        }
        finally
        {
            // Both backends are shut down on every path, including the early return for an empty
            // source.
            sourceBackend.shutdown();
            targetBackend.shutdown();
        }
    }

    /**
     * Collects sources in insertion order: the last active storage first, then every other enabled
     * backend, then local file backends whose files exist. For example, previous YAML, target
     * MYSQL with data, SQLITE enabled and its file present gives YAML(required), SQLITE(false,
     * later OR-ed to true).
     */
    private List<StorageMigrationCandidate> automaticStorageMigrationCandidates(StorageType targetType, boolean targetDataEmpty)
    {
        Map<StorageType, Boolean> candidates = new LinkedHashMap<>();

        readLastActiveStorageType()
                .filter(previous -> previous != targetType)
                .ifPresent(previous -> addStorageCandidate(candidates, previous, true));

        for (StorageType type : StorageType.values())
        {
            // Enabled backends are required only when the target is empty, so an empty new storage
            // cannot start without pulling their data.
            if (type == targetType || !this.settings.storageBackendEnabled(type))
            {
                continue;
            }
            addStorageCandidate(candidates, type, targetDataEmpty);
        }

        // Only file-based backends are probed here, because their data can be detected on disk
        // without opening a connection.
        for (StorageType type : List.of(StorageType.YAML, StorageType.JSON, StorageType.SQLITE, StorageType.H2))
        {
            if (type == targetType || !localStorageAppearsPresent(type))
            {
                continue;
            }
            addStorageCandidate(candidates, type, true);
        }

        return candidates.entrySet().stream()
                .map(entry -> new StorageMigrationCandidate(entry.getKey(), entry.getValue()))
                .toList();
    }

    private void addStorageCandidate(Map<StorageType, Boolean> candidates, StorageType type, boolean required)
    {
        // logicalOr makes required sticky: once a type is required, a later optional listing
        // cannot downgrade it, and the type keeps its first position in the map.
        candidates.merge(type, required, Boolean::logicalOr);
    }

    /**
     * Resolves the same paths and defaults that instantiateBackend uses, so detection looks
     * exactly where that backend would read. Network backends fall to the default and report
     * false.
     */
    private boolean localStorageAppearsPresent(StorageType type)
    {
        ConfigurationSection section = getConfig().getConfigurationSection("storage.backends." + type.name());
        return switch (type)
        {
            case YAML ->
                containsFileWithExtension(new File(getDataFolder(), section == null ? "vaults" : section.getString("vault-directory", "vaults")), ".yml")
                        || containsFileWithExtension(new File(getDataFolder(), section == null ? "players" : section.getString("player-directory", "players")), ".yml");
            case JSON ->
                containsFileWithExtension(new File(getDataFolder(), section == null ? "json" : section.getString("directory", "json")), ".json");
            case SQLITE ->
            {
                File file = new File(getDataFolder(), section == null ? "axovaults.db" : section.getString("file", "axovaults.db"));
                // An empty database file is treated as absent, so a freshly created SQLite file
                // does not force a required migration.
                yield file.isFile() && file.length() > 0L;
            }
            case H2 ->
            {
                File file = new File(getDataFolder(), section == null ? "h2/axovaults" : section.getString("file", "h2/axovaults"));
                // Checks the bare path and the .mv.db and .h2.db suffixes the H2 engine appends to
                // its database files.
                yield file.isFile()
                        || new File(file.getPath() + ".mv.db").isFile()
                        || new File(file.getPath() + ".h2.db").isFile();
            }
            default -> false;
        };
    }

    private boolean containsFileWithExtension(File directory, String extension)
    {
        // listFiles yields null for a missing path, a non-directory or an unreadable directory,
        // and each of these is treated as no match.
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null)
        {
            return false;
        }
        for (File file : files)
        {
            // Searches subdirectories depth first and returns on the first matching file; the
            // suffix comparison is case-sensitive.
            if (file.isDirectory())
            {
                if (containsFileWithExtension(file, extension))
                {
                    return true;
                }
                continue;
            }
            if (file.getName().endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }

    private Optional<StorageType> readLastActiveStorageType()
    {
        File file = storageStateFile();
        if (!file.isFile())
        {
            return Optional.empty();
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // parseStrict returns an Optional, so a missing or unparsable active-storage value behaves
        // like having no previous storage.
        return StorageType.parseStrict(config.getString("active-storage"));
    }

    private void writeActiveStorageState(StorageType storageType)
    {
        YamlConfiguration config = new YamlConfiguration();
        config.set("active-storage", storageType.name());
        // Stored as epoch milliseconds for reference only; nothing in this class reads it back.
        config.set("updated-at", System.currentTimeMillis());
        try
        {
            writeTextAtomically(storageStateFile(), config.saveToString());
        }
        catch (IOException exception)
        {
            // A failed marker write is only logged; startup still continues with the storage that
            // was prepared.
            getLogger().warning("[AxoVaults] Could not write storage state marker: " + errorMessage(exception));
        }
    }

    private File storageStateFile()
    {
        return new File(getDataFolder(), "storage-state.yml");
    }

    private void writeTextAtomically(File file, String content) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        // The temp file sits in the same directory as the target so the rename can stay on one
        // file system and be atomic.
        File temp = new File(parent == null ? new File(".") : parent, file.getName() + ".tmp");
        Files.writeString(temp.toPath(), content, StandardCharsets.UTF_8);
        try
        {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException ignored)
        {
            // Falls back to a plain replacing move when an atomic move is refused, so the marker
            // is still written.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Inicializa el backend seleccionado y registra servicios del plugin.
     */
    private void initializeStorageAndServices(StorageType type, boolean allowFallback)
    {
        // Runs on the global scheduler thread; services are built only after storage creation
        // succeeds.
        try
        {
            this.storage = createStorage(type);
            this.activeStorageType = type;
        }
        catch (Exception exception)
        {
            getLogger().severe("Failed to initialize " + type + " backend: " + exception.getMessage());
            // Falls back only when allowed and the failing type is not already SQLITE; the
            // recursive call passes false, so a SQLITE failure disables the plugin.
            if (allowFallback && type != StorageType.SQLITE)
            {
                getLogger().warning("Falling back to SQLITE storage.");
                DependencyLoader loader = new DependencyLoader(this, this.scheduler);
                // The fallback prepares SQLITE like a fresh startup, including its dependency
                // check and automatic migration.
                prepareStorageForStartup(loader, StorageType.SQLITE).thenAccept(ready ->
                {
                    if (!ready)
                    {
                        disableOnGlobal("No se pudo preparar o migrar SQLITE como fallback. Deshabilitando plugin.");
                        return;
                    }
                    this.scheduler.runGlobal(() -> initializeStorageAndServices(StorageType.SQLITE, false));
                });
                return;
            }
            // Disabled directly here because this method already runs on the global thread.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Construction order matters: later services receive vaultService, locks and permissions,
        // and command is assigned only after all of them, so the dispatcher never sees a
        // half-wired command.
        this.vaultService = new VaultService(this,
                this.storage,
                new VaultCache(this.settings.cacheEnabled(), this.settings.cacheMaxSize(), this.settings.cacheExpireAfter()),
                this.settings);
        this.locks = new VaultLockRegistry();
        this.permissions = new PermissionResolver(this.settings.defaultVaultAmount(), this.settings.defaultVaultSize());
        this.gui = new VaultGuiController(this, this.vaultService, this.locks, this.permissions, this.languages, this.scheduler, this.settings);
        this.migrationService = new MigrationService(this, this.vaultService, this.scheduler);
        this.command = new AxoVaultsCommand(this.vaultService,
                this.gui,
                this.permissions,
                this.languages,
                this.scheduler,
                this.migrationService,
                this::reloadAxoVaults,
                this.settings);

        // The GUI controller is registered as a listener only once its dependencies exist.
        getServer().getPluginManager().registerEvents(this.gui, this);
        // Exposed to other plugins last, after every service is wired.
        AxoVaultsProvider.register(this.vaultService);
        printStartupBanner();
    }

    /**
     * Logs at once but schedules the disable on the global scheduler, because callers reach this
     * from async future callbacks.
     */
    private void disableOnGlobal(String message)
    {
        getLogger().severe(message);
        this.scheduler.runGlobal(() -> getServer().getPluginManager().disablePlugin(this));
    }

    private void printStartupBanner()
    {
        // ANSI escape sequences color the console output; the banner is wrapped in them and then
        // reset.
        final String ANSI_PURPLE = "\u001B[35m";
        final String ANSI_RESET = "\u001B[0m";

        final String banner = "    _____                 ____   ____            .__   __          \n"
                + "  /  _  \\ ___  _______   \\   \\ /   /____   __ __|  |_/  |_  ______\n"
                + " /  /_\\  \\  \\/  /  _ \\   \\   Y   /\\__  \\ |  |  \\  |\\   __\\/  ___/\n"
                + "/    |    \\>    <  <_> )   \\     /  / __ \\|  |  /  |_|  |  \\___ \\\n"
                + "\\____|__  /__/\\_ \\____/     \\___/  (____  /____/|____/__| /____  >\n"
                + "        /      /                      /                     /\n";

        final String version = getDescription() != null ? getDescription().getVersion() : "unknown";

        Logger logger = getLogger();
        logger.info("\n" + ANSI_PURPLE + banner + ANSI_RESET);
        logger.info(ANSI_PURPLE + "AxoVaults iniciado correctamente. Versión: "
                + version + " | Storage: "
                + (this.activeStorageType == null ? this.settings.storageType() : this.activeStorageType)
                + ANSI_RESET);
    }

    /**
     * Crea el backend según el tipo de storage indicado.
     */
    private StorageBackend instantiateBackend(StorageType type)
    {
        // Each backend reads its options from storage.backends.<TYPE NAME>; when that section is
        // missing, every option takes the same default as the getString or getInt fallback.
        // Backends are returned without calling init, and callers own init and shutdown.
        ConfigurationSection section = getConfig().getConfigurationSection("storage.backends." + type.name());
        // The switch has no default, so adding a StorageType constant without a case here makes
        // the class fail to compile.
        return switch (type)
        {
            case YAML ->
                new YamlStorageBackend(new File(getDataFolder(), section == null ? "vaults" : section.getString("vault-directory", "vaults")), new File(getDataFolder(), section == null ? "players" : section.getString("player-directory", "players")));
            case JSON ->
                new JsonStorageBackend(new File(getDataFolder(), section == null ? "json" : section.getString("directory", "json")), section == null || section.getBoolean("pretty-print", true));
            case SQLITE ->
            {
                File file = new File(getDataFolder(), section == null ? "axovaults.db" : section.getString("file", "axovaults.db"));
                yield new SqliteStorageBackend(file, section == null ? "axovaults_players" : section.getString("table", "axovaults_players"), getLogger());
            }
            case H2 ->
                new H2StorageBackend(new File(getDataFolder(), section == null ? "h2/axovaults" : section.getString("file", "h2/axovaults")), section == null ? "sa" : section.getString("username", "sa"), section == null ? "" : section.getString("password", ""), section == null ? "axovaults_players" : section.getString("table", "axovaults_players"), getLogger());
            case MYSQL ->
                new MySqlStorageBackend(section == null ? "localhost" : section.getString("host", "localhost"), section == null ? 3306 : section.getInt("port", 3306), section == null ? "axovaults" : section.getString("database", "axovaults"), section == null ? "root" : section.getString("username", "root"), section == null ? "" : section.getString("password", ""), section == null ? "axovaults_players" : section.getString("table", "axovaults_players"), section == null ? "useSSL=false&characterEncoding=utf8" : section.getString("parameters", "useSSL=false&characterEncoding=utf8"), getLogger());
            case MARIADB ->
                new MariaDbStorageBackend(section == null ? "localhost" : section.getString("host", "localhost"), section == null ? 3306 : section.getInt("port", 3306), section == null ? "axovaults" : section.getString("database", "axovaults"), section == null ? "root" : section.getString("username", "root"), section == null ? "" : section.getString("password", ""), section == null ? "axovaults_players" : section.getString("table", "axovaults_players"), section == null ? "useSSL=false" : section.getString("parameters", "useSSL=false"), getLogger());
            case POSTGRESQL ->
                new PostgreSqlStorageBackend(section == null ? "localhost" : section.getString("host", "localhost"), section == null ? 5432 : section.getInt("port", 5432), section == null ? "axovaults" : section.getString("database", "axovaults"), section == null ? "postgres" : section.getString("username", "postgres"), section == null ? "" : section.getString("password", ""), section == null ? "axovaults_players" : section.getString("table", "axovaults_players"), section == null ? "" : section.getString("parameters", ""), getLogger());
            case REDIS ->
                new RedisStorageBackend(section == null ? "redis://localhost:6379/0" : section.getString("uri", "redis://localhost:6379/0"), section == null ? "axovaults:player:" : section.getString("key-prefix", "axovaults:player:"), getLogger());
            case MONGODB ->
                new MongoStorageBackend(section == null ? "mongodb://localhost:27017" : section.getString("uri", "mongodb://localhost:27017"), section == null ? "axovaults" : section.getString("database", "axovaults"), section == null ? "player_data" : section.getString("collection", "player_data"), getLogger());
        };
    }

    /**
     * Registra el comando Paper usando la label oficial y aliases desde config.yml.
     */
    @SuppressWarnings("UnstableApiUsage")
    private void registerPaperCommand()
    {
        // The main label is fixed; only the aliases come from config.
        final String main = "axovault";
        AliasLoader aliasLoader = new AliasLoader(this);
        // Aliases are read once at enable time, which is why reload asks for a restart to apply
        // alias changes.
        List<String> aliases = aliasLoader.loadAliases();

        BasicCommand dispatcher = new BasicCommand()
        {
            @Override
            public void execute(CommandSourceStack source, String[] args)
            {
                // The field is read fresh on each call, so the command starts working as soon as
                // initialization assigns it without registering again.
                AxoVaultsCommand active = command;
                if (active == null)
                {
                    source.getSender().sendMessage(Component.text("AxoVaults is still starting. Try again in a moment."));
                    return;
                }
                // A null argument array is replaced with an empty one so the command never
                // receives null.
                active.execute(source, args == null ? new String[0] : args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args)
            {
                AxoVaultsCommand active = command;
                if (active == null)
                {
                    return List.of();
                }
                return active.suggest(source, args == null ? new String[0] : args);
            }
        };

        // Paper fires COMMANDS when it builds its command tree, so registration happens inside the
        // handler rather than immediately.
        this.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
        {
            Set<String> registered = event.registrar().register(
                    main,
                    "Open and manage AxoVaults vaults.",
                    aliases,
                    dispatcher
            );
            // Logs the labels the registrar reports as registered, alongside the configured
            // aliases logged below.
            getLogger().info("[AxoVaults] Registered command labels: " + String.join(", ", registered));
        });

        getLogger().info("[AxoVaults] Command aliases configured: " + String.join(", ", aliases));
    }

    /**
     * Lowercases with the root locale, trims, and returns null for blank input or anything outside
     * letters, digits, underscore and hyphen. For example, " Vault " becomes "vault" and "my
     * vault" becomes null.
     */
    private String normalizeAlias(String raw)
    {
        if (raw == null)
        {
            return null;
        }

        String normalized = raw.toLowerCase(Locale.ROOT).trim();
        if (normalized.isBlank())
        {
            return null;
        }

        if (normalized.contains(" "))
        {
            return null;
        }

        if (!normalized.matches("[a-z0-9_-]+"))
        {
            return null;
        }

        return normalized;
    }

    private void migrateCommandConfig()
    {
        FileConfiguration cfg = getConfig();
        boolean changed = false;

        // Three cases: a legacy top-level aliases key is normalized into commands.aliases, no
        // alias config gets the defaults, and an existing list is replaced only when it matches
        // the older default list exactly.
        if (!cfg.contains("commands.aliases"))
        {
            if (cfg.contains("aliases"))
            {
                List<String> legacy = new AliasLoader(this).loadAliases();
                List<String> normalized = new ArrayList<>();
                for (String legacyAlias : legacy)
                {
                    String alias = normalizeAlias(legacyAlias);
                    // Drops invalid entries, the main label itself and duplicates, keeping the
                    // first occurrence in order.
                    if (alias == null || alias.equalsIgnoreCase("axovault") || normalized.contains(alias))
                    {
                        continue;
                    }
                    normalized.add(alias);
                }
                cfg.set("commands.aliases", normalized);
            }
            else
            {
                cfg.set("commands.aliases", AliasLoader.DEFAULT_ALIASES);
            }

            changed = true;
            getLogger().info("commands.aliases creados: " + cfg.getStringList("commands.aliases"));
        }
        else
        {
            // List equality is order-sensitive, so any customized or reordered list is left
            // untouched.
            if (cfg.getStringList("commands.aliases").equals(List.of("axovaults", "av", "vault", "vaults")))
            {
                cfg.set("commands.aliases", AliasLoader.DEFAULT_ALIASES);
                changed = true;
                getLogger().info("commands.aliases actualizados con aliases default nuevos: " + cfg.getStringList("commands.aliases"));
            }
        }

        if (changed)
        {
            // Saved only when something changed, so an up-to-date config.yml is not rewritten.
            saveConfig();
            getLogger().info("config.yml migrado/actualizado con la estructura de comandos.");
        }
    }

    private void migrateLanguageConfig()
    {
        FileConfiguration cfg = getConfig();
        boolean changed = false;

        // Legacy keys are renamed only when the new key is absent, so an explicit new value always
        // wins.
        if (cfg.contains("language.fallback-language") && !cfg.contains("language.fallback"))
        {
            cfg.set("language.fallback", cfg.getString("language.fallback-language"));
            cfg.set("language.fallback-language", null);
            changed = true;
        }

        if (cfg.contains("language.auto-detect") && !cfg.contains("language.auto-detect-client"))
        {
            cfg.set("language.auto-detect-client", cfg.getBoolean("language.auto-detect"));
            cfg.set("language.auto-detect", null);
            changed = true;
        }

        // These defaults run after the rename, so a migrated fallback feeds them. For example, a
        // legacy fallback-language of en_US yields fallback en_US, default en_US and fallbacks
        // [en_US].
        if (!cfg.contains("language.default"))
        {
            cfg.set("language.default", cfg.getString("language.fallback", "es_ES"));
            changed = true;
        }

        if (!cfg.contains("language.fallbacks"))
        {
            cfg.set("language.fallbacks", List.of(cfg.getString("language.fallback", "en_US")));
            changed = true;
        }

        if (changed)
        {
            saveConfig();
            getLogger().info("config.yml migrado/actualizado con la estructura de idioma.");
        }
    }

    private void migrateSoundConfig()
    {
        FileConfiguration cfg = getConfig();
        boolean changed = false;

        // Each missing sound key is filled on its own, so partially configured sections keep their
        // existing values; a single save follows.
        if (!cfg.contains("sounds.command.enabled"))
        {
            cfg.set("sounds.command.enabled", true);
            changed = true;
        }
        if (!cfg.contains("sounds.command.sound"))
        {
            cfg.set("sounds.command.sound", "BLOCK_BARREL_OPEN");
            changed = true;
        }
        if (!cfg.contains("sounds.command.volume"))
        {
            cfg.set("sounds.command.volume", 1.0D);
            changed = true;
        }
        if (!cfg.contains("sounds.command.pitch"))
        {
            cfg.set("sounds.command.pitch", 1.0D);
            changed = true;
        }

        if (changed)
        {
            saveConfig();
            getLogger().info("config.yml actualizado con la estructura de sonidos.");
        }
    }

    private void migrateStorageConfig()
    {
        FileConfiguration cfg = getConfig();
        // Writes the key only when absent, so a value the admin set to false is preserved.
        if (!cfg.contains("storage.auto-migrate"))
        {
            cfg.set("storage.auto-migrate", true);
            saveConfig();
            getLogger().info("config.yml actualizado con migracion automatica de almacenamiento.");
        }
    }

    private String errorMessage(Throwable throwable)
    {
        // Unwraps nested CompletionException layers recursively so the log shows the underlying
        // cause's message.
        if (throwable instanceof CompletionException completionException && completionException.getCause() != null)
        {
            return errorMessage(completionException.getCause());
        }
        String message = throwable == null ? null : throwable.getMessage();
        // A null throwable or a null or blank message yields "Unknown error" instead of printing
        // null.
        return message == null || message.isBlank() ? "Unknown error" : message;
    }

    /**
     * required=true makes any failure of this source abort startup; an optional source may fail
     * only while the target already holds data.
     */
    private record StorageMigrationCandidate(StorageType type, boolean required)
    {
    }

    /**
     * Shared state passed through the sequential migration chain; each step starts only after the
     * previous step's future completes, so two steps never touch it at the same time.
     */
    private static final class AutoStorageMigrationContext
    {
        private final StorageType targetType;
        /**
         * Not final because each successful merge replaces it with the merged data for the next
         * candidate.
         */
        private Map<UUID, PlayerData> targetData;
        private final List<StorageMigrationCandidate> candidates;

        private AutoStorageMigrationContext(StorageType targetType, Map<UUID, PlayerData> targetData, List<StorageMigrationCandidate> candidates)
        {
            this.targetType = targetType;
            this.targetData = targetData;
            this.candidates = candidates;
        }
    }
}
