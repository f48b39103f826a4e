// Stand-in for Minecraft's PlayerInfo: one tab-list entry: the profile, game mode and latency as plain state.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    public GameType gameMode = GameType.SURVIVAL;
    public int latency;
    public ResourceLocation skin;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile m_105312_() { return profile; }

    /**
     * The fallback skin ignores the profile id, unlike Minecraft.
     */
    public ResourceLocation m_105337_() { return skin != null ? skin : DefaultPlayerSkin.m_118626_(); }
}
