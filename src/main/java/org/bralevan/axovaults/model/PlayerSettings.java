/*
 * Holds a player's optional language, where a null or blank value reads as absent. The volatile
 * field makes a change through the setter visible to other threads.
 */
package org.bralevan.axovaults.model;

import java.util.Optional;
import java.util.UUID;

public final class PlayerSettings {
    private final UUID playerId;
    private volatile String language;

    public PlayerSettings(UUID playerId, String language) {
        this.playerId = playerId;
        this.language = language;
    }

    public UUID playerId() {
        return playerId;
    }

    public Optional<String> language() {
        return Optional.ofNullable(language).filter(value -> !value.isBlank());
    }

    public void language(String language) {
        this.language = language;
    }
}
