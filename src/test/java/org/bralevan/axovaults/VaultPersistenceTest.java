/*
 * With no config.yml written, an opped player puts two stacks in vault 1, the server restarts in
 * the same folder, and both stacks must show again; the shown text doubles as the assertion
 * message.
 */
package org.bralevan.axovaults;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultPersistenceTest {

    @Test
    void stacksPutInAVaultAreThereAfterARestart(@TempDir Path dir) throws Exception {
        try (ServerHarness server = new ServerHarness(dir).start()) {
            server.run("join Steve op", "cmd Steve av 1", "put Steve 0 DIAMOND 5", "put Steve 1 EMERALD 3", "close Steve");
            server.restart();
            String shown = server.run("join Steve op", "cmd Steve av 1", "show Steve");
            assertTrue(shown.contains("0: DIAMOND x5"), shown);
            assertTrue(shown.contains("1: EMERALD x3"), shown);
        }
    }
}
