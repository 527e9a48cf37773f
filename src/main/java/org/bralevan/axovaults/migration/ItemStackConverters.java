package org.bralevan.axovaults.migration;

import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Decodes items stored by other vault plugins as Base64 of ItemStack.serializeAsBytes().
 */
final class ItemStackConverters {
    private ItemStackConverters() {
    }

    /**
     * Blank input is an empty slot; input that does not decode is empty too and leaves a note.
     */
    static Optional<ItemStack> fromSerializedString(String raw, List<String> notes) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            // Surrounding whitespace is trimmed before decoding. Invalid Base64 makes the decoder
            // throw IllegalArgumentException, which is caught below.
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(raw.trim()));
            // A stack that decodes to air is treated as an empty slot, not as a failure.
            return item == null || item.isEmpty() ? Optional.empty() : Optional.of(item);
        } catch (RuntimeException exception) {
            notes.add("Could not decode a serialized item: " + exception.getMessage());
            return Optional.empty();
        }
    }
}
