/*
 * Holds a single shared VaultAPI in an atomic reference so it can be looked up, and get stays
 * empty until register runs.
 */
package org.bralevan.axovaults.api;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class AxoVaultsProvider {
    private static final AtomicReference<VaultAPI> API = new AtomicReference<>();

    private AxoVaultsProvider() {
    }

    public static Optional<VaultAPI> get() {
        return Optional.ofNullable(API.get());
    }

    public static void register(VaultAPI vaultAPI) {
        API.set(vaultAPI);
    }

    public static void unregister(VaultAPI vaultAPI) {
        // Clears only when this exact instance is still registered, so a newer registration
        // survives.
        API.compareAndSet(vaultAPI, null);
    }
}
