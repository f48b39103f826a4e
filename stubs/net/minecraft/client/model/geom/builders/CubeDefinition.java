// Stand-in for Minecraft's CubeDefinition: one box (origin, size, growth, texture offset, mirror, shown faces); bakes to a cube.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/**
 * Bakes only the box's bounds, grown on each side; texture size, offset, mirror and shown faces
 * are ignored, whereas Minecraft builds textured face polygons from them.
 */
public class CubeDefinition {
    public final String comment;
    public final float texU, texV, x, y, z, width, height, depth, texScaleU, texScaleV;
    public final CubeDeformation grow;
    public final boolean mirror;
    public final Set<Direction> visibleFaces;

    public CubeDefinition(String comment, float texU, float texV, float x, float y, float z, float width, float height,
                          float depth, CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV,
                          Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texU = texU; this.texV = texV;
        this.x = x; this.y = y; this.z = z;
        this.width = width; this.height = height; this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU; this.texScaleV = texScaleV;
        this.visibleFaces = visibleFaces;
    }

    /** Host-side: the baked box, grown on every side. */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        float g = grow.grow;
        return new ModelPart.Cube(x - g, y - g, z - g, x + width + g, y + height + g, z + depth + g);
    }
}
