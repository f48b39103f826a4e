// Stand-in for Minecraft's Item: a named item kind.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    public final ResourceLocation id;

    public Item(ResourceLocation id) { this.id = id; }

    @Override public String toString() { return id.m_135815_(); }
}
