package org.bralevan.axovaults.storage.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bralevan.axovaults.storage.StorageException;

/**
 * File helpers shared by the file backends; failures surface as StorageException.
 */
public final class FileStorageUtil {
    private FileStorageUtil() {
    }

    /**
     * Writes a sibling .tmp file and moves it over the target, so readers never see a partly
     * written file; a filesystem without atomic moves gets a plain replacing move.
     */
    public static void writeAtomically(File file, String content) {
        File parent = file.getAbsoluteFile().getParentFile();
        // If the directories cannot be created, writeString below throws, and the caller gets a
        // StorageException.
        parent.mkdirs();
        // The temp file sits beside the target, so the move stays on one filesystem, as an atomic
        // move requires.
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            Files.writeString(temp.toPath(), content, StandardCharsets.UTF_8);
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new StorageException("Unable to write " + file.getAbsolutePath(), exception);
        }
    }

    /**
     * Deletes children before their parents; a missing file or directory is not an error.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            // In reverse order a child path sorts before its parent, so each directory is already
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            throw new StorageException("Unable to delete " + file.getAbsolutePath(), exception);
        }
    }
}
