package com.zalletor.client.flash;

import com.zalletor.core.flash.SelfState;

import net.minecraft.client.player.RemotePlayer;

/**
 * Puts a replayed player at a recorded sample: position, rotations, body and head.
 */
final class ReplayEntities {

    private ReplayEntities() {}

    /**
     * Puts a player at a recorded sample.
     *
     * @param jump a seek (snap), as opposed to one tick of playback (interpolated).
     */
    static void place(RemotePlayer player, SelfState sample, boolean jump) {
        // The ground flag is set in both the seek and the playback path.
        player.m_6853_(sample.onGround());
        if (jump) {
            // Snap to the sample; the previous position becomes the old one.
            double ox = player.m_20185_(), oy = player.m_20186_(), oz = player.m_20189_();
            player.m_6034_(sample.x(), sample.y(), sample.z());
            player.f_19790_ = ox; player.f_19854_ = ox;
            player.f_19791_ = oy; player.f_19855_ = oy;
            player.f_19792_ = oz; player.f_19856_ = oz;
            // Body yaw is set only on a seek. The playback path leaves it to the game.
            player.m_146922_(sample.yaw());
            player.m_146926_(sample.pitch());
            player.m_5616_(sample.headYaw());
            player.f_20883_ = sample.bodyYaw();
        } else {
            player.m_6453_(sample.x(), sample.y(), sample.z(), sample.yaw(), sample.pitch(), 1, false);
            player.m_6541_(sample.headYaw(), 1);
        }
    }

}
