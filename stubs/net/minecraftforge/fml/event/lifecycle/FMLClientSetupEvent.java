// Stand-in for Forge's FMLClientSetupEvent: the client setup: the client's own setup, on the client only. Posted on the mod bus by the host.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ModLifecycleEvent {
}
