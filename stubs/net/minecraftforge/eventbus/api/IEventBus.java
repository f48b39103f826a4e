// Stand-in for Forge's IEventBus: register classes (static @SubscribeEvent methods) or objects
// (instance methods), add lambda listeners, and post events to them. See EventBus for the work.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Delivers the event; true when it ended canceled. */
    boolean post(Event event);
}
