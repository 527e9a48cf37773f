package org.bralevan.axovaults.migration;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Vault plugins whose data folder under plugins/ can be imported.
 */
public enum MigrationPlugin {
    PLAYER_VAULTS("PlayerVaults", List.of("PlayerVaults")),
    COCO_VAULTS("CocoVaults", List.of("CocoVaults"));

    private final String displayName;
    private final List<String> directoryCandidates;

    MigrationPlugin(String displayName, List<String> directoryCandidates) {
        this.displayName = displayName;
        this.directoryCandidates = directoryCandidates;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Folder names under plugins/, tried in this order.
     */
    public List<String> directoryCandidates() {
        return directoryCandidates;
    }

    /**
     * Accepts the command names ("playervaults", "cocovaults"), the display names and the enum
     * names, ignoring case, dashes and underscores.
     */
    public static Optional<MigrationPlugin> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Case, underscores and dashes are dropped before comparing, and only the display names
        // are compared. For example, "PLAYER_VAULTS" and "player-vaults" both become
        // "playervaults", which matches PlayerVaults.
        String normalized = raw.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").trim();
        for (MigrationPlugin plugin : values()) {
            if (plugin.displayName.toLowerCase(Locale.ROOT).equals(normalized)) {
                return Optional.of(plugin);
            }
        }
        return Optional.empty();
    }
}
