// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and its messages going to the HUD;
// a runner can have it walk to a place, a step each tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    /** Host-side: where the player is walking to (null: standing still), and how far it goes in a tick. */
    public double[] walkTo;
    public double walkSpeed;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Shows a message in the HUD's chat, or its action bar. */
    @Override public void m_5661_(Component message, boolean onActionBar) {
        Minecraft.m_91087_().gui.add(message, onActionBar);
    }

    /** One tick: the old values are kept, then a walk goes a step on toward its place, facing it; the sprint or
     *  sneak it was started with ends when it arrives. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (walkTo == null) return;
        double dx = walkTo[0] - m_20185_(), dy = walkTo[1] - m_20186_(), dz = walkTo[2] - m_20189_();
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz), k = Math.min(1, walkSpeed / d);
        m_6034_(m_20185_() + dx * k, m_20186_() + dy * k, m_20189_() + dz * k);
        if (dx != 0 || dz != 0) {
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            m_146922_(yaw);
            f_20883_ = f_20885_ = yaw;
        }
        if (k == 1) {
            walkTo = null;
            setSprinting(false);
            crouching = false;
        }
    }

    /** Sends the abilities to the server; nothing to do in one process. */
    public void m_6885_() { }
}
