// Stand-in for Minecraft's Abilities: a player's flags as plain state.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_;
}
