// Stand-in for Minecraft's Blocks: the blocks the mod names, plus air, kept by id; other ids become plain solid blocks on first use.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Blocks {
    /** Host-side: every block by id, for the registry and commands. */
    public static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register("air", false);
    public static final Block f_50074_ = register("gold_block", true);
    public static final Block f_50090_ = register("diamond_block", true);

    /** Host-side: the block with this id; an unknown one is made as a solid block. */
    public static Block byId(ResourceLocation id) {
        // Minecraft's block registry gives air for an unknown id instead.
        return BY_ID.computeIfAbsent(id, i -> new Block(i, true));
    }

    public static Block register(String name, boolean solid) {
        Block block = new Block(new ResourceLocation("minecraft", name), solid);
        BY_ID.put(block.id, block);
        return block;
    }
}
