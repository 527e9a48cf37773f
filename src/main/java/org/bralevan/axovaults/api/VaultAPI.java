/*
 * Asynchronous operations on vaults keyed by owner UUID and vault number, where each call returns
 * a CompletableFuture instead of a direct result.
 */
package org.bralevan.axovaults.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface VaultAPI {
    CompletableFuture<Optional<Vault>> getVault(UUID owner, int number);

    CompletableFuture<List<Vault>> getVaults(UUID owner);

    CompletableFuture<Vault> createVault(UUID owner, int number, int size);

    CompletableFuture<Void> deleteVault(UUID owner, int number);

    CompletableFuture<Void> shareVault(UUID owner, int number, UUID target, ShareMode mode);
}
