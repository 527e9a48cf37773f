/*
 * Two access levels that a vault share can grant, plus lenient parsing of user text into one of
 * them.
 */
package org.bralevan.axovaults.api;

import java.util.Locale;
import java.util.Optional;

public enum ShareMode {
    READ_ONLY,
    FULL_ACCESS;

    public static Optional<ShareMode> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        // Uppercased with the root locale and dashes turned to underscores, so "read-only" matches
        // READ_ONLY.
        String normalized = value.toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "READ", "READONLY", "READ_ONLY", "VIEW" -> Optional.of(READ_ONLY);
            case "FULL", "WRITE", "FULL_ACCESS", "ACCESS" -> Optional.of(FULL_ACCESS);
            default -> Optional.empty();
        };
    }
}
