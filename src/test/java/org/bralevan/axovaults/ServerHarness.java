/*
 * Gives each test a server folder whose plugins/AxoVaults.jar is packed from target/classes, runs
 * a StandInServer in it, and collects everything the server prints into one in-memory buffer.
 * Tests write config files, call start, send console lines through run and read the output back.
 * run returns only the bytes added during its own lines, while all returns the whole buffer. The
 * buffer outlives stop and restart, so all covers every start of the harness. close stops the
 * server, so try-with-resources shuts it down even when an assertion fails.
 */
package org.bralevan.axovaults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * Runs the stand-in server in a folder of its own with the plug-in's compiled classes and
 * resources packed as plugins/AxoVaults.jar, and collects what the server prints.
 */
final class ServerHarness implements AutoCloseable {
    /**
     * Every path given to write, read and dataFolder is resolved against this folder.
     */
    final File root;
    /**
     * Shared by every server this harness starts, so output from before a restart stays in it; run
     * cuts its result out of it by offset.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null before the first start and after stop; stop checks this, so calling it twice does
     * nothing.
     */
    private StandInServer server;

    ServerHarness(Path root) throws IOException {
        this.root = root.toFile();
        File plugins = new File(this.root, "plugins");
        plugins.mkdirs();
        // The path is relative to the working directory, so tests must run from the project root
        // after the classes are compiled; the jar is packed only once, when the harness is built.
        packPlugin(new File("target/classes").toPath(), new File(plugins, "AxoVaults.jar"));
    }

    File dataFolder() {
        return new File(root, "plugins/AxoVaults");
    }

    /** Writes a file below the data folder before the plug-in reads it. */
    void write(String path, String content) throws IOException {
        // The path is taken from the server root, not the data folder, so callers pass paths such
        // as plugins/AxoVaults/config.yml.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(root, path).toPath(), StandardCharsets.UTF_8);
    }

    /** Starts the server and waits until the plug-in has settled. */
    ServerHarness start() {
        startWithoutWaiting();
        server.settle(5_000L);
        return this;
    }

    ServerHarness startWithoutWaiting() {
        // Autoflush makes each println reach the buffer as soon as it is printed, so run sees it
        // when it reads the buffer.
        server = new StandInServer(root, new PrintStream(tee(), true, StandardCharsets.UTF_8));
        server.start();
        return this;
    }

    /** Runs console lines and returns what the server printed meanwhile. */
    String run(String... lines) {
        // Example: if 300 bytes were printed before this call, from is 300 and the result holds
        // only the bytes from 300 on.
        int from = output.size();
        for (String line : lines) {
            server.handle(line);
        }
        // Output printed after the last line returns, for example by work running on another
        // thread, is not in this result, but all still sees it later.
        byte[] bytes = output.toByteArray();
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
    }

    String all() {
        return output.toString(StandardCharsets.UTF_8);
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    ServerHarness restart() {
        stop();
        return start();
    }

    @Override
    public void close() {
        stop();
    }

    private OutputStream tee() {
        // Server threads may print at the same time; the synchronized write keeps their bytes from
        // interleaving in this stream.
        return new OutputStream() {
            @Override
            public synchronized void write(int b) {
                output.write(b);
                // Read for each byte, so running with -Dserver.echo=true also copies the output to
                // the console.
                if (Boolean.getBoolean("server.echo")) {
                    System.out.write(b);
                }
            }
        };
    }

    private static void packPlugin(Path classes, File jar) throws IOException {
        // Both the jar stream and the Files.walk stream are closed here; no manifest and no
        // directory entries are written, only files.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath())); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names need '/' separators; for example a Windows path
                // org\bralevan\X.class becomes org/bralevan/X.class, and plugin.yml stays at the
                // jar root.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }
}
