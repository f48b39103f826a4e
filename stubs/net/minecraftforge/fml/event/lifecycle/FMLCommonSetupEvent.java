// Stand-in for Forge's FMLCommonSetupEvent: the common setup: after registration, before the game starts. Posted on the mod bus by the host.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ModLifecycleEvent {
}
