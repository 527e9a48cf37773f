package org.bralevan.axovaults.storage;

/**
 * Unchecked failure of a storage backend or codec.
 */
public class StorageException extends RuntimeException {
    /**
     * Unchecked, so it passes through interfaces and lambdas that declare no checked exceptions.
     */
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
