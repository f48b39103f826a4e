// Stand-in for Forge's ClientPlayerNetworkEvent: the client's player leaving a world/server (Forge bus).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
