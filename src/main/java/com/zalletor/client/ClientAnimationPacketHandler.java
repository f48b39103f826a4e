package com.zalletor.client;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Client-side handler for a play broadcast. Computes the catch-up start time from the server's
 * start tick and hands off to the {@link AnimationRuntimeManager}.
 */
public final class ClientAnimationPacketHandler {

    private ClientAnimationPacketHandler() {}

    public static void handlePlay(UUID playerUUID, AnimationClip clip, float speed,
                                  boolean loop, long startTick, float blendSeconds, AnimationLayer layer) {
        float initialTimeSeconds = 0;

        // With no level loaded, the clip starts from zero.
        if (Minecraft.m_91087_().f_91073_ != null) {
            long clientTick = Minecraft.m_91087_().f_91073_.m_46467_();
            // Measured against the level's game time. A start tick in the future counts as zero
            // elapsed.
            long elapsedTicks = clientTick - startTick;
            if (elapsedTicks > 0) {
                float elapsedSeconds = elapsedTicks / 20.0f;
                // Example: 30 ticks is 1.5 s; at speed 2 that is 3.0 s, which a looping 2 s clip
                // wraps to 1.0 s.
                initialTimeSeconds = elapsedSeconds * speed;

                float duration = clip.getDuration();
                if (loop) {
                    // Handle looping wrap
                    if (duration > 0) initialTimeSeconds %= duration;
                } else {
                    // Past end, it's done.
                    if (initialTimeSeconds >= duration) return;
                }
            }
        }

        AnimationRuntimeManager.getInstance().playAnimation(
                playerUUID, layer, clip, speed, loop, initialTimeSeconds, blendSeconds
        );
    }

}
