/*
 * Part of the stand-ins, not MongoDB: no MongoDB server can be had here, so this starts the served
 * mongo-java-server (memory backend) on 127.0.0.1 for runs of the stand-in server.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoLauncher {
    private MongoLauncher() {
    }

    /** Port 27017 unless another is given; runs until the process is ended. Data lives in memory. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("[mongo] In-memory MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
