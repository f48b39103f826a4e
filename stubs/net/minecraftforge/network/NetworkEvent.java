// Stand-in for Forge's NetworkEvent: its Context is handed to a message's consumer with the direction,
// the connection it came in on and the sending player (server side). Work queued with enqueueWork runs
// on the receiving side right after the consumer returns (see NetworkRegistry.receive).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final Connection connection;
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final List<Runnable> work = new ArrayList<>();
        private boolean packetHandled;

        public Context(Connection connection, NetworkDirection direction, ServerPlayer sender) {
            this.connection = connection;
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        public Connection getNetworkManager() { return connection; }

        /** The player who sent the message, on the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            work.add(() -> {
                runnable.run();
                done.complete(null);
            });
            return done;
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }

        /** Host: runs the queued work, including work queued while it runs. */
        public void runWork() {
            for (int i = 0; i < work.size(); i++) work.get(i).run();
            work.clear();
        }
    }
}
