package com.zalletor.client.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A perspective projection, built from the projection, modelview and pose matrices the
 * player is drawn with.
 *
 * <p>Unlike a parallel view, moving away from the eye has to follow the ray through the pixel.
 */
public final class PerspectiveView implements ViewProjection {

    /**
     * Minimum w for inFront; points at or below it count as behind the eye.
     */
    private static final float NEAR_PLANE = 0.05f;
    /**
     * Floor on w for depthAway. It is set above NEAR_PLANE so a moved point still passes inFront.
     */
    private static final float NEAREST = 0.25f;
    /**
     * Screen depth is NDC z negated, so 1 is the near plane and 0 is NDC z of 0. Both unproject
     * onto the ray through the pixel, near end first.
     */
    private static final float SIGHT_NEAR = 1f;
    private static final float SIGHT_FAR = 0f;

    private final Matrix4f modelToScreen;
    private final Matrix4f screenToModel;

    public PerspectiveView(Matrix4f modelToScreen) {
        this.modelToScreen = new Matrix4f(modelToScreen);
        this.screenToModel = new Matrix4f(modelToScreen).invert();
    }

    /** Folds the GUI viewport, projection, modelview and pose into one matrix. */
    public static PerspectiveView of(Matrix4f projection, Matrix4f modelView, Matrix4f pose, float guiWidth, float guiHeight) {
        // NDC x of -1..1 goes to 0..guiWidth. Y is flipped because GUI y grows downward, so NDC y
        // 1 maps to 0. Z is negated so larger depth is nearer.
        Matrix4f m = new Matrix4f()
                .translation(guiWidth / 2f, guiHeight / 2f, 0f)
                .scale(guiWidth / 2f, -guiHeight / 2f, -1f);
        // Points pass through pose first, then modelView, projection and the viewport. Reordering
        // these muls changes the result.
        m.mul(projection)
                .mul(modelView)
                .mul(pose);
        return new PerspectiveView(m);
    }

    private Vector4f clip(Vector3f modelUnits) {
        return modelToScreen.transform(new Vector4f(modelUnits.x / 16f, modelUnits.y / 16f, modelUnits.z / 16f, 1f));
    }

    @Override
    public float[] toScreen(Vector3f modelUnits, float uiScale) {
        Vector4f v = clip(modelUnits);
        // Perspective divide; only x and y carry uiScale.
        return new float[] { v.x / v.w / uiScale, v.y / v.w / uiScale, v.z / v.w };
    }

    @Override
    public Vector3f toModel(float x, float y, float depth, float uiScale) {
        // Unproject, then undo the perspective divide.
        Vector4f u = screenToModel.transform(new Vector4f(x * uiScale, y * uiScale, depth, 1f));
        return new Vector3f(u.x / u.w, u.y / u.w, u.z / u.w).mul(16f);
    }

    @Override
    public Vector3f[] lineOfSight(float x, float y, float uiScale) {
        Vector3f near = toModel(x, y, SIGHT_NEAR, uiScale);
        Vector3f far = toModel(x, y, SIGHT_FAR, uiScale);
        return new Vector3f[] { near, far.sub(near) };
    }

    @Override
    public float pixelsPerBlockAt(Vector3f modelUnits) {
        // Measures one GUI pixel at this point's depth back in model units, with uiScale fixed at
        // 1. If that pixel spans 0.5 units, a block spans 16 / 0.5 = 32 pixels.
        float[] s = toScreen(modelUnits, 1f);
        Vector3f a = toModel(s[0], s[1], s[2], 1f);
        Vector3f b = toModel(s[0] + 1f, s[1], s[2], 1f);
        float spanModelPx = a.distance(b);
        return 16f / spanModelPx;
    }

    @Override
    public float[] screenMotion(Vector3f at, Vector3f along, float uiScale) {
        Vector4f v = clip(at);
        // A w of 0 drops translation, giving the rate of change along the move.
        Vector4f dv = modelToScreen.transform(new Vector4f(along.x / 16f, along.y / 16f, along.z / 16f, 0f));
        // Quotient rule on x/w and y/w. This is a first-order estimate, exact only as along
        // shrinks.
        float ww = v.w * v.w;
        return new float[] { (dv.x * v.w - v.x * dv.w) / ww / uiScale, (dv.y * v.w - v.y * dv.w) / ww / uiScale };
    }

    @Override
    public float depthAway(float x, float y, float depth, float blocks, float uiScale) {
        Vector3f from = toModel(x, y, depth, uiScale);
        Vector3f direction = lineOfSight(x, y, uiScale)[1].normalize();
        float units = blocks * 16f;
        // Stop short of the eye: never let w fall below NEAREST.
        float wFrom = clip(from).w;
        float wPerUnit = modelToScreen.transform(new Vector4f(direction.x / 16f, direction.y / 16f, direction.z / 16f, 0f)).w;
        // With w rising along the ray, only negative blocks can push it under NEAREST. With wFrom
        // 1, wPerUnit 0.1 and blocks -1, units of -16 would give w of -0.6, so units become (0.25
        // - 1) / 0.1 = -7.5.
        if (wPerUnit > 0f && wFrom + units * wPerUnit < NEAREST) {
            units = (NEAREST - wFrom) / wPerUnit;
        }
        return toScreen(direction.mul(units).add(from), uiScale)[2];
    }

    /**
     * Points with `w` at or below the near plane are behind or too close to the eye, where
     * {@link #toModel} does not give a usable answer.
     */
    @Override
    public boolean inFront(Vector3f modelUnits) {
        return clip(modelUnits).w > NEAR_PLANE;
    }
}
