// Stand-in for Minecraft's Block: a named block kind; solid ones fill their whole cube.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public final ResourceLocation id;
    public final boolean solid;
    private final BlockState state = new BlockState(this);

    public Block(ResourceLocation id, boolean solid) {
        this.id = id;
        this.solid = solid;
    }

    /** Host-side: the block's one state. */
    public BlockState defaultState() { return state; }

    @Override public String toString() { return "Block{" + id + "}"; }
}
