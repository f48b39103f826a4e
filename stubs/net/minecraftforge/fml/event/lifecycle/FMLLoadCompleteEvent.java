// Stand-in for Forge's FMLLoadCompleteEvent: the load complete: the last loading stage. Posted on the mod bus by the host.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ModLifecycleEvent {
}
