/*
 * Turns Bukkit permission nodes into per-player limits: how many vaults a permissible may own, the
 * largest vault size, and whether a given vault number may be opened. Each limit first checks a
 * bypass node. It then scans a fixed list of numbered nodes through highestGranted and falls back
 * to configured defaults, which defaults() can replace at runtime.
 */
package org.bralevan.axovaults.permission;

import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bralevan.axovaults.model.VaultConstants;
import org.bukkit.permissions.Permissible;

public final class PermissionResolver {
    /**
     * Only nodes from 1 to 100 are ever checked, so a node such as axovaults.amount.150 has no
     * effect.
     */
    public static final int[] AMOUNTS = IntStream.rangeClosed(1, 100).toArray();
    public static final int[] SIZES = VaultConstants.VALID_SIZES;
    private volatile int defaultAmount;
    private volatile int defaultSize;

    public PermissionResolver(int defaultAmount, int defaultSize) {
        // Clamped so every player can own at least one vault; for example, 0 or -3 becomes 1.
        this.defaultAmount = Math.max(1, defaultAmount);
        this.defaultSize = VaultConstants.normalizeSize(defaultSize);
    }

    public void defaults(int amount, int size) {
        defaultAmount = Math.max(1, amount);
        defaultSize = VaultConstants.normalizeSize(size);
    }

    public int maxVaults(Permissible permissible) {
        if (permissible.hasPermission("axovaults.admin") || permissible.hasPermission("axovaults.amount.unlimited")) {
            return Integer.MAX_VALUE;
        }
        // The default acts as a floor here: axovaults.amount.3 with a default of 5 still yields 5.
        return highestGranted(permissible::hasPermission, "axovaults.amount.", AMOUNTS, defaultAmount);
    }

    public int maxVaultSize(Permissible permissible) {
        if (permissible.hasPermission("axovaults.admin")) {
            return VaultConstants.MAX_SIZE;
        }
        // With a minimum of 0, any granted size wins outright, even one smaller than defaultSize;
        // the default applies only when no size node matched.
        int highest = highestGranted(permissible::hasPermission, "axovaults.size.", SIZES, 0);
        return highest > 0 ? highest : defaultSize;
    }

    public boolean canOpenVault(Permissible permissible, int number) {
        if (number < 1) {
            return false;
        }
        if (permissible.hasPermission("axovaults.admin")) {
            return true;
        }
        // Numbers above the limit stay openable through a per-number node; with a limit of 3 and
        // axovaults.vault.7, vault 7 opens but vault 5 does not.
        return number <= maxVaults(permissible) || permissible.hasPermission("axovaults.vault." + number);
    }

    /**
     * Tests every value without stopping early, so values need not be sorted; the result is the
     * largest granted value, but never less than minimum.
     */
    public static int highestGranted(Predicate<String> permissionCheck, String prefix, int[] values, int minimum) {
        int highest = minimum;
        for (int value : values) {
            if (permissionCheck.test(prefix + value)) {
                highest = Math.max(highest, value);
            }
        }
        return highest;
    }
}
