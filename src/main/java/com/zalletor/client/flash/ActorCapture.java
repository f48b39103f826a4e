package com.zalletor.client.flash;

import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.client.render.PerspectiveView;
import com.zalletor.client.render.PosedRig;
import com.zalletor.client.render.PreviewRenderer;
import com.zalletor.client.render.ViewProjection;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Captures the rig and projection of the scene actor when its model is drawn.
 *
 * <p>{@code posing} arms the capture for the actor's model and {@code drew}
 * disarms it, storing the frame for {@link #take()}.
 */
public final class ActorCapture {

    /** Rig and projection for one drawn actor. */
    public record Frame(PosedRig rig, ViewProjection view) {}

    /**
     * Arming is keyed by model identity, so a model shared by several entities stays armed only
     * while the actor is the entity being posed.
     */
    private static ArticulatedPlayerModel<?> armed;
    private static Frame drawn;
    private static ViewProjection world;

    private ActorCapture() {}

    /** Reports that {@code model} is about to be drawn for {@code entity}. */
    public static void posing(ArticulatedPlayerModel<?> model, Entity entity) {
        ArcActor ours = WorldView.actor();
        // Posing the same model for any other entity disarms it, so a later draw of that model for
        // that entity is not captured.
        if (ours != null && entity == ours) {
            armed = model;
        } else if (armed == model) {
            armed = null;
        }
    }

    public static boolean isArmed(ArticulatedPlayerModel<?> model) {
        return armed == model;
    }

    /** Reports the draw itself, with the pose it was drawn with. */
    public static void drew(ArticulatedPlayerModel<?> model, Matrix4f pose) {
        if (armed != model) {
            return;
        }
        // Disarmed before the frame is built, so each arming yields at most one captured frame.
        armed = null;
        Window win = Minecraft.m_91087_().m_91268_();
        drawn = new Frame(PreviewRenderer.captureRig(model), PerspectiveView.of(
                RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix(), pose,
                win.m_85445_(), win.m_85446_()));
    }

    /**
     * Reports the world camera: its projection, rotation and position, stored
     * as the current world view projection.
     */
    public static void drewWorld(Matrix4f projection, Matrix4f camRotation, double camX,
                                 double camY, double camZ) {
        Window win = Minecraft.m_91087_().m_91268_();
        // Applied to a point, this translates by minus the camera position and then rotates; e.g.
        // a camera at (10, 64, -5) maps that point to the origin before rotation.
        Matrix4f pose = new Matrix4f(camRotation).translate((float) -camX, (float) -camY, (float) -camZ);
        world = PerspectiveView.of(projection, RenderSystem.getModelViewMatrix(), pose,
                win.m_85445_(), win.m_85446_());
    }

    /** The last world view projection reported by {@link #drewWorld}. */
    public static ViewProjection world() {
        // Unlike take, this does not clear; the same view is returned until the next drewWorld or
        // clear.
        return world;
    }

    /** Returns and forgets the last drawn frame. */
    public static Frame take() {
        // Read and cleared together, so a frame is handed out once; a second call before the next
        // draw returns null.
        Frame f = drawn;
        drawn = null;
        return f;
    }

    /** Forgets everything. */
    public static void clear() {
        armed = null;
        drawn = null;
        world = null;
    }
}
