/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base of a jar plug-in. getConfig() reads config.yml from the data folder and, as Paper does,
 * takes the jar's config.yml as its defaults: contains() and the getters without a default see a
 * key that only the jar holds, and saving writes the folder's own keys alone.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;
    private final List<Registration<?>> lifecycleHandlers = new ArrayList<>();

    /** Called by the stand-in server before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                logger.severe("Could not read the default config.yml: " + exception.getMessage());
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** A resource of the plug-in's jar, or null. */
    public InputStream getResource(String name) {
        try {
            ClassLoader loader = getClass().getClassLoader();
            URL url = loader instanceof URLClassLoader jar ? jar.findResource(name) : null;
            url = url == null ? loader.getResource(name) : url;
            return url == null ? null : url.openStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Paper rejects a null or empty name with IllegalArgumentException and turns backslashes into
     * slashes; this stub makes neither check, so a null name fails in new File with a
     * NullPointerException instead.
     */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " because it already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + name + ": " + exception.getMessage());
        }
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return new LifecycleEventManager<>() {
            @Override
            public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
                lifecycleHandlers.add(new Registration<>(type, handler));
            }
        };
    }

    /** Runs the handlers registered for this lifecycle event type. */
    @SuppressWarnings("unchecked")
    public final <E> void fireLifecycleEvent(LifecycleEventType<E> type, E event) {
        for (Registration<?> registration : lifecycleHandlers) {
            if (registration.type() == type) {
                ((LifecycleEventHandler<E>) registration.handler()).run(event);
            }
        }
    }

    private record Registration<E>(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
    }
}
