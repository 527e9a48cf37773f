package org.bralevan.axovaults.config;

import java.util.Locale;
import java.util.Optional;

/**
 * Storage backends selectable through storage.type; names match case-insensitively.
 */
public enum StorageType {
    YAML,
    JSON,
    SQLITE,
    H2,
    MYSQL,
    MARIADB,
    POSTGRESQL,
    REDIS,
    MONGODB;

    /**
     * Every type has a backend in AxoVaultsPlugin.instantiateBackend.
     */
    public boolean implemented() {
        return true;
    }

    /**
     * Never null: blank or unknown names give SQLITE.
     */
    public static StorageType parse(String raw) {
        // The fallback also covers a null name, so callers need no null check.
        return parseStrict(raw).orElse(SQLITE);
    }

    public static Optional<StorageType> parseStrict(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            // Trimming and upper-casing with Locale.ROOT turn " mysql " into MYSQL under any
            // default locale. Under a Turkish locale, "sqlite" would otherwise not upper-case to
            // SQLITE.
            return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
