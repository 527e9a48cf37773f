/*
 * Size limits for vault inventories, counted in slots that make up rows of nine.
 */
package org.bralevan.axovaults.model;

public final class VaultConstants {
    public static final int MIN_SIZE = 9;
    public static final int MAX_SIZE = 54;
    public static final int FIXED_SIZE = 54;
    public static final int[] VALID_SIZES = {9, 18, 27, 36, 45, 54};

    private VaultConstants() {
    }

    /**
     * Clamps the value to the range 9 to 54, then rounds down to a whole row: 50 becomes 45, 0
     * becomes 9 and 100 becomes 54.
     */
    public static int normalizeSize(int raw) {
        int size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, raw));
        return Math.max(MIN_SIZE, (size / 9) * 9);
    }
}
