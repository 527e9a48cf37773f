/*
 * Converts a player's data to and from one JSON document with Gson, by going through the private
 * mirror classes StoredPlayer, StoredVault and StoredHistory instead of the model types. toJson
 * copies the model into these mirrors through storeVault, and item stacks are stored as Base64
 * text of their byte serialization. fromJson parses into the mirrors and rebuilds each vault
 * through readVault, which fills defaults for missing or unusable values. Any runtime exception
 * thrown while decoding is rethrown as a StorageException that names the fallback player id.
 */
package org.bralevan.axovaults.storage.backend;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axovaults.api.ShareMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.bralevan.axovaults.model.PlayerData;
import org.bralevan.axovaults.model.PlayerSettings;
import org.bralevan.axovaults.model.VaultConstants;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultHistoryEntry;
import org.bralevan.axovaults.storage.StorageException;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class PlayerDataCodec {
    private final Gson gson;

    public PlayerDataCodec(boolean prettyPrint) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        this.gson = builder.create();
    }

    public String toJson(PlayerData data) {
        StoredPlayer stored = new StoredPlayer();
        // The version is always written as 1, and fromJson does not read it back.
        stored.version = 1;
        stored.playerId = data.playerId().toString();
        // An empty language becomes null, and Gson leaves null fields out of the output by
        // default, so the key is omitted.
        stored.language = data.settings().language().orElse(null);
        // Sorting by vault number gives the same JSON for the same vaults whatever order the model
        // holds them in.
        stored.vaults = data.vaults().stream()
                .sorted(Comparator.comparingInt(VaultData::number))
                .map(this::storeVault)
                .toList();
        return gson.toJson(stored);
    }

    public PlayerData fromJson(UUID fallbackPlayerId, String json) {
        // Null or blank input never reaches Gson and yields empty data for the fallback id.
        if (json == null || json.isBlank()) {
            return PlayerData.empty(fallbackPlayerId);
        }
        try {
            StoredPlayer stored = gson.fromJson(json, StoredPlayer.class);
            // Gson returns null for input such as the JSON literal null, which is treated like a
            // missing document.
            if (stored == null) {
                return PlayerData.empty(fallbackPlayerId);
            }
            // The id stored in the JSON wins, and the fallback is used only when that id is
            // missing, blank or not a valid UUID.
            UUID playerId = parseUuid(stored.playerId, fallbackPlayerId);
            List<VaultData> vaults = new ArrayList<>();
            // The field defaults to an empty list, but an explicit "vaults": null in the JSON sets
            // it to null, so it is checked here.
            if (stored.vaults != null) {
                for (StoredVault vault : stored.vaults) {
                    vaults.add(readVault(playerId, vault));
                }
            }
            return new PlayerData(playerId, vaults, new PlayerSettings(playerId, stored.language));
        } catch (RuntimeException exception) {
            throw new StorageException("Unable to decode stored player data for " + fallbackPlayerId, exception);
        }
    }

    /**
     * Shares are copied into a LinkedHashMap in UUID order and history keeps its iteration order,
     * so the written JSON is stable for equal data.
     */
    private StoredVault storeVault(VaultData vault) {
        StoredVault stored = new StoredVault();
        stored.number = vault.number();
        stored.size = vault.size();
        stored.name = vault.displayName();
        stored.category = vault.category();
        stored.locked = vault.locked();
        stored.favorite = vault.favorite();
        stored.icon = encodeItem(vault.icon());
        stored.contents = encodeItems(vault.contents());
        stored.revision = vault.revision();
        stored.updatedAtMillis = vault.updatedAtMillis();
        stored.shares = new LinkedHashMap<>();
        vault.shares().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> stored.shares.put(entry.getKey().toString(), entry.getValue().name()));
        stored.history = vault.history().stream()
                .map(entry -> {
                    StoredHistory history = new StoredHistory();
                    history.time = entry.timestampMillis();
                    history.actor = entry.actor() == null ? null : entry.actor().toString();
                    history.action = entry.action();
                    history.detail = entry.detail();
                    return history;
                })
                .toList();
        return stored;
    }

    private VaultData readVault(UUID owner, StoredVault stored) {
        // A vault number below 1 is clamped, so a stored 0 or -3 reads back as vault 1, and a null
        // entry also becomes vault 1.
        int number = Math.max(1, stored == null ? 1 : stored.number);
        // A size of zero or less becomes 54 before normalizeSize is applied.
        int size = VaultConstants.normalizeSize(stored == null || stored.size <= 0 ? 54 : stored.size);
        ItemStack icon = decodeItem(stored == null ? null : stored.icon);
        // A missing, blank or air icon falls back to a chest, so a decoded vault always has a
        // visible icon.
        if (icon == null || icon.getType().isAir()) {
            icon = new ItemStack(Material.CHEST);
        }
        ItemStack[] contents = decodeItems(stored == null ? null : stored.contents, size);
        Map<UUID, ShareMode> shares = new HashMap<>();
        if (stored != null && stored.shares != null) {
            for (Map.Entry<String, String> entry : stored.shares.entrySet()) {
                // A share whose key is not a UUID is skipped, as is one whose mode ShareMode.parse
                // does not recognise.
                try {
                    UUID target = UUID.fromString(entry.getKey());
                    ShareMode.parse(entry.getValue()).ifPresent(mode -> shares.put(target, mode));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        ArrayDeque<VaultHistoryEntry> history = new ArrayDeque<>();
        if (stored != null && stored.history != null) {
            for (StoredHistory entry : stored.history) {
                // A blank actor reads as null, but a non-blank actor that is not a UUID throws,
                // and fromJson wraps that in a StorageException.
                history.add(new VaultHistoryEntry(
                        entry.time,
                        entry.actor == null || entry.actor.isBlank() ? null : UUID.fromString(entry.actor),
                        entry.action == null ? "unknown" : entry.action,
                        entry.detail == null ? "" : entry.detail
                ));
            }
        }
        return new VaultData(
                owner,
                number,
                size,
                stored == null ? "Vault #" + number : stored.name,
                stored == null ? "default" : stored.category,
                stored != null && stored.locked,
                stored != null && stored.favorite,
                icon,
                contents,
                shares,
                history,
                stored == null ? 0L : stored.revision,
                stored == null || stored.updatedAtMillis <= 0L ? System.currentTimeMillis() : stored.updatedAtMillis
        );
    }

    /**
     * Null or air is written as an empty string, and decodeItem turns that back into null.
     */
    private static String encodeItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "";
        }
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private static ItemStack decodeItem(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded));
    }

    private static String encodeItems(ItemStack[] items) {
        return Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(items));
    }

    /**
     * The result always has exactly size slots: with size 54 and 60 decoded items only the first
     * 54 are kept, and with 10 decoded items the remaining 44 slots stay null.
     */
    private static ItemStack[] decodeItems(String encoded, int size) {
        ItemStack[] contents = new ItemStack[size];
        if (encoded == null || encoded.isBlank()) {
            return contents;
        }
        ItemStack[] decoded = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(encoded));
        System.arraycopy(decoded, 0, contents, 0, Math.min(decoded.length, contents.length));
        return contents;
    }

    /**
     * Falls back instead of throwing, so a bad stored player id never makes the whole document
     * fail.
     */
    private static UUID parseUuid(String raw, UUID fallback) {
        try {
            return raw == null || raw.isBlank() ? fallback : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Gson maps these field names directly to JSON keys, and the initialisers act as defaults when
     * a key is absent.
     */
    private static final class StoredPlayer {
        private int version;
        private String playerId;
        private String language;
        private List<StoredVault> vaults = List.of();
    }

    private static final class StoredVault {
        private int number;
        private int size;
        private String name;
        private String category;
        private boolean locked;
        private boolean favorite;
        private String icon;
        private String contents;
        private Map<String, String> shares = Map.of();
        private List<StoredHistory> history = List.of();
        private long revision;
        private long updatedAtMillis;
    }

    private static final class StoredHistory {
        private long time;
        private String actor;
        private String action;
        private String detail;
    }
}
