// Stand-in for Minecraft's RenderType: a named way of drawing, with its texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * All three factories below give the same "entity" type here, while Minecraft's give distinct
 * render types.
 */
public class RenderType {
    public final String name;
    public final ResourceLocation texture;

    public RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110446_(ResourceLocation texture) { return new RenderType("entity", texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return new RenderType("entity", texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity", texture); }
    public static RenderType m_269166_() { return new RenderType("overlay", null); }
}
