// Stand-in for Minecraft's AbstractClientPlayer: a player on the client, with its skin, model, cape and elytra as plain state.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /** Host-side plain state: the skin and its extras. */
    public ResourceLocation skin, cape, elytra;
    public String model = "default";

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public boolean m_108559_() { return skin != null; }
    /**
     * The fallback skin ignores the player's id, unlike Minecraft.
     */
    public ResourceLocation m_108560_() { return skin != null ? skin : DefaultPlayerSkin.m_118626_(); }
    public String m_108564_() { return model; }
    public boolean m_108555_() { return cape != null; }
    public ResourceLocation m_108561_() { return cape; }
    public boolean m_108562_() { return elytra != null; }
    public ResourceLocation m_108563_() { return elytra; }
}
