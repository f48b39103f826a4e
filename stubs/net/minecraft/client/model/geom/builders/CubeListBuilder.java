// Stand-in for Minecraft's CubeListBuilder: collects cube definitions, with the current texture offset and mirror flag.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Only a texture offset, mirroring and one addBox form exist here; Minecraft's builder has many
 * more addBox overloads.
 */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU, texV;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    public CubeListBuilder m_171514_(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder m_171480_() {
        mirror = true;
        return this;
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, texU, texV, x, y, z, width, height, depth, grow, mirror, 1.0F, 1.0F,
            EnumSet.allOf(Direction.class)));
        return this;
    }

    public List<CubeDefinition> m_171557_() { return List.copyOf(cubes); }
}
