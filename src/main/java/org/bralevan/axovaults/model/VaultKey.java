/*
 * Identifies a vault by owner and number, rejecting a null owner or a number below 1. fileName
 * gives the number with a .yml suffix, such as 3.yml.
 */
package org.bralevan.axovaults.model;

import java.util.UUID;

public record VaultKey(UUID owner, int number) {
    public VaultKey {
        if (owner == null) {
            throw new IllegalArgumentException("owner cannot be null");
        }
        if (number < 1) {
            throw new IllegalArgumentException("vault number must be positive");
        }
    }

    public String fileName() {
        return number + ".yml";
    }
}
