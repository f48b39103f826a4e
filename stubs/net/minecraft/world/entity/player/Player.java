// Stand-in for Minecraft's Player: a living entity with a GameProfile, abilities, game mode and shown skin parts.
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    /** Host-side plain state. */
    public GameType gameMode = GameType.SURVIVAL;
    public int permissionLevel;
    public final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        // Takes the profile's id as is; Minecraft derives one from the name when the profile has
        // none.
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() { return profile; }
    public Abilities m_150110_() { return abilities; }
    public boolean m_36170_(PlayerModelPart part) { return shownParts.contains(part); }
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** A message to this player, on the action bar when {@code actionBar}. */
    public void m_5661_(Component message, boolean actionBar) { }
}
