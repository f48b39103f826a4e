// Stand-in for Forge's ModLifecycleEvent: a loading-stage event on the mod bus. Work handed to
// enqueueWork is queued and run by the host, in order, after the event has been posted.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class ModLifecycleEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Host: runs the queued work, in the order it was queued. */
    public void runEnqueuedWork() {
        List<Runnable> now = new ArrayList<>(work);
        work.clear();
        for (Runnable r : now) r.run();
    }
}
