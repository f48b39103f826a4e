package com.zalletor.client;

import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.client.baseline.RemoteBaselines;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.Locomotion;
import com.zalletor.core.runtime.PlayerAnimationController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Keeps the default-graph locomotion system ({@link Locomotion}) fed for every player in the client
 * world.
 *
 * <p>While {@link #enabled} is true, controllers are created on demand and the base layer's default
 * graph is the {@code locomotion} graph. While off, only existing controllers are touched and their
 * base default graph is cleared.
 */
public final class MovementSensor {

    /**
     * On by default.
     */
    private static boolean enabled = true;

    private MovementSensor() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Once per client tick. */
    public static void tick(Minecraft mc) {
        // With no client world there are no players to sense.
        if (mc.f_91073_ == null) {
            return;
        }
        AnimationRuntimeManager manager = AnimationRuntimeManager.getInstance();
        // The effective walk graph: null while the sensor is switched off.
        AnimationGraph walkGraph = enabled ? manager.graph("locomotion") : null;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            // Arc's own actors are skipped.
            if (player instanceof ArcActor) {
                continue;
            }
            // While enabled, getController creates missing controllers. While off, peekController
            // only finds existing ones, so no controller is created.
            PlayerAnimationController controller = walkGraph != null
                    ? manager.getController(player.m_20148_())
                    : manager.peekController(player.m_20148_());
            if (controller == null) {
                continue;
            }
            // Movement is passed as the per-tick change (current minus previous position), along
            // with the body yaw and its change since the last tick.
            Locomotion.sense(controller,
                    player.m_20185_() - player.f_19854_,
                    player.m_20186_() - player.f_19855_,
                    player.m_20189_() - player.f_19856_,
                    player.f_20883_,
                    player.f_20883_ - player.f_20884_,
                    player.m_20096_(),
                    player.m_6047_(),
                    player.m_20142_());
            // The local player uses the local baselines; others resolve theirs by UUID.
            controller.setRoleResolver(
                    player == mc.f_91074_ ? LocalBaselines.LOCAL : RemoteBaselines.resolverFor(player.m_20148_()));
            // Swimming, gliding, riding, sleeping, spectating or flying: no walk graph.
            boolean overrides = player.m_6069_() || player.m_21255_() || player.m_20159_()
                    || player.m_5803_() || player.m_5833_() || player.m_150110_().f_35935_;
            // Passing null clears the base default graph, both in the override states and while
            // the sensor is off.
            controller.setDefaultGraph(AnimationLayer.BASE, overrides ? null : walkGraph);
            // Head and torso follow only while nothing but default locomotion is playing.
            boolean defaultOnly = controller.onlyDefaultLocomotion();
            boolean acting = player.f_20911_ || player.m_6117_();
            boolean headFollows = controller.getBool("head_follows_look", true);
            // Head follow also needs "head_follows_look", which defaults to true. Torso follow
            // needs the player to be swinging or using an item.
            controller.setFollow(defaultOnly && headFollows, defaultOnly && acting);
        }
    }
}
