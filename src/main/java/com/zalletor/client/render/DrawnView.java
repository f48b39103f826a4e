/*
 * Maps model units (1/16 of a block) to GUI positions and back through one affine matrix and its
 * inverse, both copied once at construction. toScreen divides by 16 and then by uiScale, and
 * toModel undoes both steps. lineOfSight and screenMotion are built from those two maps.
 */
package com.zalletor.client.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A parallel projection, read straight off the GUI matrix the model is drawn with. */
public final class DrawnView implements ViewProjection {

    private final Matrix4f modelToGui;
    private final Matrix4f guiToModel;
    private final float pixelsPerBlock;

    private static final float SIGHT_REACH = 10000f;

    public DrawnView(Matrix4f modelToGui) {
        this.modelToGui = new Matrix4f(modelToGui);
        this.guiToModel = new Matrix4f(modelToGui).invert();
        // The length of the matrix's first column is how far one block along model x lands in GUI
        // pixels; a uniform scale of 32 gives 32.
        this.pixelsPerBlock = new Vector3f(modelToGui.m00(), modelToGui.m01(), modelToGui.m02()).length();
    }

    @Override
    public float[] toScreen(Vector3f modelUnits, float uiScale) {
        Vector4f gui = modelToGui.transform(
                new Vector4f(modelUnits.x / 16f, modelUnits.y / 16f, modelUnits.z / 16f, 1f));
        return new float[] { gui.x() / uiScale, gui.y() / uiScale, gui.z() };
    }

    @Override
    public Vector3f toModel(float x, float y, float depth, float uiScale) {
        Vector4f blocks = guiToModel.transform(new Vector4f(x * uiScale, y * uiScale, depth, 1f));
        return new Vector3f(blocks.x() * 16f, blocks.y() * 16f, blocks.z() * 16f);
    }

    @Override
    public Vector3f[] lineOfSight(float x, float y, float uiScale) {
        // Two depths far apart on the same pixel give the ray, whose direction runs from higher
        // depth to lower depth.
        Vector3f near = toModel(x, y, SIGHT_REACH, uiScale);
        Vector3f far = toModel(x, y, -SIGHT_REACH, uiScale);
        return new Vector3f[] { near, far.sub(near) };
    }

    public float pixelsPerBlock() { return pixelsPerBlock; }

    /** A parallel projection has no perspective to divide out. */
    @Override
    public float pixelsPerBlockAt(Vector3f modelUnits) { return pixelsPerBlock; }

    @Override
    public float[] screenMotion(Vector3f at, Vector3f along, float uiScale) {
        float[] from = toScreen(at, uiScale);
        float[] to = toScreen(new Vector3f(at).add(along), uiScale);
        return new float[] { to[0] - from[0], to[1] - from[1] };
    }

    /** No perspective, so away from the eye is straight out along the view. */
    @Override
    public float depthAway(float x, float y, float depth, float blocks, float uiScale) {
        // Lower depth is further from the eye, so with depth 0, 2 blocks and 32 pixels per block
        // the result is -64.
        return depth - blocks * pixelsPerBlock;
    }
}
