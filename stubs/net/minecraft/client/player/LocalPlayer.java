// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and its messages going to the HUD.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Shows a message in the HUD's chat, or its action bar. */
    @Override public void m_5661_(Component message, boolean onActionBar) {
        Minecraft.m_91087_().gui.add(message, onActionBar);
    }

    /** Sends the abilities to the server; nothing to do in one process. */
    public void m_6885_() { }
}
