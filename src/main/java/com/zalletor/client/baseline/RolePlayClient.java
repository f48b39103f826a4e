package com.zalletor.client.baseline;

import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.network.RolePlayPacket;

/**
 * Plays the clip a server names for a role on a player.
 *
 * <p>A clip whose hash isn't cached yet falls back to the role's default.
 *
 * <p>The last role and clip are kept for anything that wants to show them.
 */
public final class RolePlayClient {

    /** The last role played, and the clip it resolved to. */
    public static volatile String lastRole;
    public static volatile AnimationClip lastClip;

    private RolePlayClient() {}

    public static void onRolePlay(RolePlayPacket p) {
        // An empty hash names no clip.
        AnimationClip clip = p.hash().isEmpty() ? null : ClientDelivery.cached(p.hash());
        // Otherwise fall back to a saved clip or the pack default for the role.
        if (clip == null) {
            // FALLBACKS has no choices of its own, so this never uses the local player's
            // baselines. It only finds a saved clip with the role's name or the pack default.
            clip = LocalBaselines.FALLBACKS.resolve(p.role()).clip();
        }
        // Recorded even when no clip resolves, so a display can show the role with nothing played.
        lastRole = p.role();
        lastClip = clip;
        if (clip == null) {
            return;
        }
        AnimationRuntimeManager.getInstance().playAnimation(
                p.player(),
                p.upper() ? AnimationLayer.UPPER : AnimationLayer.BASE,
                clip,
                p.speed(),
                p.loop(),
                p.startTick() / 20F,
                p.blendSeconds()
        );
    }
}
