// Stand-in for Forge's InputEvent: raw input on the client (Forge bus). Key is posted on each key press or release.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
    }
}
