package com.zalletor.client;

import com.zalletor.core.runtime.AnimationRuntimeManager;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the live in-game runtime: unless the game is paused, advances every player's
 * animation one tick, then sweeps any leaked render swaps.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public class ClientAnimationHandler {

    /**
     * 20 ticks per second gives 0.05 seconds per tick.
     */
    private static final float SECONDS_PER_TICK = 0.05f;

    public static float secondsIntoTick() {
        // The partial tick runs 0 to 1, so this yields 0 to 0.05 s. For example, 0.5 gives 0.025
        // s.
        return Minecraft.m_91087_().getPartialTick() * SECONDS_PER_TICK;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so everything advances once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        // While paused, neither the movement sensor nor the animations advance.
        if (!Minecraft.m_91087_().m_91104_()) {
            MovementSensor.tick(Minecraft.m_91087_());
            AnimationRuntimeManager.getInstance().tick(SECONDS_PER_TICK);
        }

        // Restore any player the renderer left holding articulated models. Runs even on a paused
        // frame, and independently of RenderPlayerEvent.Post, which a cancelling mod or an
        // exception can skip.
        ArticulatedRenderSwap.sweep();
    }

}
