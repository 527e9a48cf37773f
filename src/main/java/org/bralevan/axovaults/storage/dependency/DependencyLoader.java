/*
 * Makes the driver jars for a storage type available at runtime, keeping them in a libs folder
 * under the plugin's data folder. ensure looks up the dependency for the storage type and, when
 * there is one, runs ensureArtifacts through the scheduler. Each artifact is reused if its SHA-256
 * matches; otherwise it is downloaded to a temporary file, verified and moved into place. The jars
 * are then added to the plugin's class loader, and success means the driver class resolves from
 * that loader, while the shared loaded set stops a jar from being added twice.
 */
package org.bralevan.axovaults.storage.dependency;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bralevan.axovaults.config.StorageType;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Carga dependencias en disco desde la carpeta libs del plugin. Si faltan los jars, los descarga y verifica su SHA-256.
 */
public final class DependencyLoader {
    private final JavaPlugin plugin;
    private final FoliaScheduler scheduler;
    private final File libsDir;
    /**
     * Holds the absolute paths of jars already added. It is synchronized because ensureArtifacts
     * runs through scheduler.supplyAsync, and several calls may overlap.
     */
    private final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());

    public DependencyLoader(JavaPlugin plugin, FoliaScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.libsDir = new File(plugin.getDataFolder(), "libs");
        if (!libsDir.exists()) libsDir.mkdirs();
    }

    /**
     * Asegura que las dependencias necesarias para el StorageType estén cargadas. Se ejecuta en background si es necesario.
     */
    public CompletableFuture<Boolean> ensure(StorageType type, Logger logger) {
        StorageDependency dep = StorageDependency.forStorageType(type);
        // A null dependency means the backend needs no external jars, so the future completes with
        // true at once.
        if (dep == null) {
            logger.info("Dependencia no requerida para backend: " + type);
            return CompletableFuture.completedFuture(true);
        }

        // Download, checksum and load failures are handled inside ensureArtifacts, so the future
        // completes with false rather than exceptionally.
        return scheduler.supplyAsync(() -> ensureArtifacts(dep, logger));
    }

    private boolean ensureArtifacts(StorageDependency dep, Logger logger) {
        List<File> jars = new ArrayList<>();
        for (StorageDependency.Artifact artifact : dep.artifacts()) {
            File jarFile = new File(libsDir, artifact.fileName());
            if (jarFile.exists()) {
                logger.info("Dependencia encontrada: " + jarFile.getName());
                // A jar with a wrong checksum is deleted so that the existence check below
                // downloads it again. If the deletion fails, the whole dependency is reported as
                // failed.
                if (!verifyChecksum(jarFile, artifact, logger)) {
                    logger.warning("Checksum invalido para " + jarFile.getName() + "; se descargara nuevamente.");
                    if (!jarFile.delete()) {
                        logger.severe("No se pudo eliminar dependencia invalida: " + jarFile.getAbsolutePath());
                        return false;
                    }
                }
            }
            // Reached both for jars that were never present and for jars just deleted as invalid.
            if (!jarFile.exists()) {
                logger.info("Descargando dependencia: " + artifact.artifact() + " desde " + artifact.mavenUrl());
                try {
                    if (!downloadToFile(artifact.mavenUrl(), jarFile, artifact, logger)) {
                        logger.severe("Error al descargar dependencia: " + artifact.artifact());
                        return false;
                    }
                } catch (Exception ex) {
                    logger.severe("Error al descargar dependencia " + artifact.artifact() + ": " + ex.getMessage());
                    return false;
                }
            }
            // Only jars that passed verification, or that arrived through a verified download,
            // reach this list. Any failure returns before a single jar is loaded.
            jars.add(jarFile);
        }

        // Load all jars and check for driver presence
        return loadJarsAndVerify(jars, dep, logger);
    }

    private boolean downloadToFile(String url, File destination, StorageDependency.Artifact artifact, Logger logger) throws Exception {
        // The download goes to a sibling ".tmp" file, so the real file name only ever holds bytes
        // that passed the checksum. A leftover file from an earlier attempt is removed first.
        File tmp = new File(destination.getAbsolutePath() + ".tmp");
        if (tmp.exists()) tmp.delete();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 seconds to connect and 15 seconds per read, so a stalled server fails the call
        // instead of blocking the worker indefinitely.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "AxoVaults-DependencyLoader/1.0");

        // getInputStream throws on an HTTP error status, and ensureArtifacts catches that and
        // reports a failed download.
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        }

        if (!verifyChecksum(tmp, artifact, logger)) {
            Files.deleteIfExists(tmp.toPath());
            return false;
        }
        // REPLACE_EXISTING together with ATOMIC_MOVE installs the verified jar in one step. A
        // filesystem without atomic moves makes this throw, which ensureArtifacts also catches.
        Files.move(tmp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
    }

    private boolean verifyChecksum(File file, StorageDependency.Artifact artifact, Logger logger) {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // HexFormat.of produces lowercase hex, so the case-insensitive comparison also accepts
            // an expected digest written in uppercase.
            String actual = HexFormat.of().formatHex(digest.digest());
            boolean valid = artifact.sha256().equalsIgnoreCase(actual);
            if (!valid) {
                logger.severe("Checksum SHA-256 invalido para " + file.getName()
                        + ". Esperado=" + artifact.sha256() + " actual=" + actual);
            }
            return valid;
        } catch (Exception exception) {
            // An unreadable file or an unavailable algorithm counts as a mismatch instead of
            // propagating.
            logger.severe("No se pudo verificar checksum de " + file.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    private boolean loadJarsAndVerify(List<File> jarFiles, StorageDependency dep, Logger logger) {
        try {
            List<URL> urls = new ArrayList<>();
            for (File jarFile : jarFiles) {
                // Skips jars added by an earlier call so that the same URL is not appended to the
                // loader again.
                if (loaded.contains(jarFile.getAbsolutePath())) {
                    logger.info("Dependencia ya cargada: " + jarFile.getName());
                    continue;
                }
                urls.add(jarFile.toURI().toURL());
            }

            if (!urls.isEmpty()) {
                // Try to add URLs to the plugin's class loader. Use best-effort workarounds.
                addJarsToClassLoader(urls);
                // Records every jar in the list, including any skipped above, once the add step
                // returns without throwing.
                for (File jarFile : jarFiles) {
                    loaded.add(jarFile.getAbsolutePath());
                    logger.info("Dependencia cargada correctamente: " + jarFile.getName());
                }
            }

            // now verify driver class
            try {
                // The driver class must be resolvable (and initialized) from the plugin's loader,
                // where the storage backends load it, for the dependency to count as ready. The
                // context loader set as a fallback by addJarsToClassLoader serves one worker
                // thread only, so it does not count.
                Class.forName(dep.driverClass(), true, plugin.getClass().getClassLoader());
            } catch (ClassNotFoundException ex) {
                logger.severe("Dependencia cargada pero no se encontró la clase del driver: " + dep.driverClass());
                return false;
            }
            return true;
        } catch (Throwable t) {
            logger.severe("Error al cargar dependencia: " + t.getMessage());
            return false;
        }
    }

    private void addJarsToClassLoader(List<URL> urls) throws Exception {
        // Best effort: add the URLs to the plugin classloader through a reflective addURL method if one exists
        ClassLoader cl = plugin.getClass().getClassLoader();
        try {
            Method method = null;
            // addURL may be declared on any superclass (URLClassLoader declares it as protected),
            // so getDeclaredMethod is tried on each class up the chain, and the first match wins.
            for (Class<?> clazz = cl.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    method = clazz.getDeclaredMethod("addURL", URL.class);
                    break;
                } catch (NoSuchMethodException ignored) { }
            }
            if (method != null) {
                // A failure in setAccessible or invoke, such as one caused by module access rules,
                // is swallowed, and the context-loader route below is taken instead.
                method.setAccessible(true);
                for (URL url : urls) method.invoke(cl, url);
                return;
            }
        } catch (Throwable ignored) { }

        // As a last resort create a new URLClassLoader with the jars and use it as the context loader.
        URLClassLoader newLoader = new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
        // The new loader delegates to the current context loader and changes only the calling
        // thread, which is why loadJarsAndVerify does not count it toward success.
        Thread.currentThread().setContextClassLoader(newLoader);
    }
}
