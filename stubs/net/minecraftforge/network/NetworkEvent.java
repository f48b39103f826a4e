// Stand-in for Forge's NetworkEvent: its Context is handed to a message's consumer with the direction
// and the sending player (server side). Work queued with enqueueWork runs
// on the receiving side right after the consumer returns (see NetworkRegistry.receive).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final List<Runnable> work = new ArrayList<>();
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The player who sent the message, on the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /**
         * Queued work runs on this thread right after the consumer returns, not on the game's main
         * thread as in Forge.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            work.add(() -> {
                runnable.run();
                done.complete(null);
            });
            return done;
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        /** Host: runs the queued work, including work queued while it runs. */
        public void runWork() {
            for (int i = 0; i < work.size(); i++) work.get(i).run();
            work.clear();
        }
    }
}
