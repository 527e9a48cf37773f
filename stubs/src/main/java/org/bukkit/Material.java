/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit;

import java.util.Locale;

/** A small set of materials: air, blocks that are not items, and items with their stack sizes. */
public enum Material {
    /**
     * Only these few materials exist here, so any other name gives null from matchMaterial, even
     * one Paper knows.
     */
    AIR(false, 0),
    WATER(false, 0),
    STONE, DIRT, COBBLESTONE, OAK_LOG, SAND, GLASS,
    CHEST, ENDER_CHEST, BARREL,
    RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, NETHER_STAR, PAPER, BOOK, ARROW, BARRIER, BREAD, APPLE,
    ENDER_PEARL(true, 16),
    DIAMOND_SWORD(true, 1),
    DIAMOND_PICKAXE(true, 1);

    private final boolean item;
    private final int maxStackSize;

    Material() {
        this(true, 64);
    }

    Material(boolean item, int maxStackSize) {
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "DIAMOND", "diamond" and "minecraft:diamond"; null for anything else. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String value = name.trim().toUpperCase(Locale.ROOT);
        if (value.startsWith("MINECRAFT:")) {
            value = value.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(value.replace(' ', '_'));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
