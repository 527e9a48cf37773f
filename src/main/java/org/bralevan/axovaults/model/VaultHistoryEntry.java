/*
 * Immutable record of one vault action: its time in epoch milliseconds, the actor, the action and
 * a free-form detail.
 */
package org.bralevan.axovaults.model;

import java.time.Instant;
import java.util.UUID;

public record VaultHistoryEntry(long timestampMillis, UUID actor, String action, String detail) {
    public static VaultHistoryEntry now(UUID actor, String action, String detail) {
        return new VaultHistoryEntry(Instant.now().toEpochMilli(), actor, action, detail);
    }

    public long timestamp() {
        return timestampMillis;
    }

    public String editorName() {
        // Uses the actor's UUID text when there is one, otherwise the detail, otherwise an empty
        // string.
        return actor != null ? actor.toString() : (detail == null ? "" : detail);
    }
}
