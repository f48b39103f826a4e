// Stand-in for Minecraft's GameRenderer: holds the main camera; each frame sets it up on the viewing entity, lets mods
// turn and widen the view (Forge's ViewportEvent) and sets the projection (RenderSystem's, as plain state); draws nothing.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private final Camera camera = new Camera();
    /** Host-side: the roll this frame's view is turned by, in degrees. */
    public float roll;

    public Camera m_109153_() { return camera; }

    /** The perspective projection for {@code fov} degrees at the window's aspect. */
    public Matrix4f m_253088_(double fov) {
        var w = Minecraft.m_91087_().m_91268_();
        // The far plane is fixed here; Minecraft's follows the render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) w.width / w.height, 0.05F, 1024.0F);
    }

    /** Host-side: the start of a frame's world: the camera on the viewing entity (detached after F5, facing it from the
     *  front after a second F5), its roll and field of view as mods set them, then the projection. */
    public void renderLevel(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity viewer = mc.cameraEntity != null ? mc.cameraEntity : mc.f_91074_;
        if (mc.f_91073_ == null || viewer == null) return;
        CameraType view = mc.f_91066_.cameraType;
        camera.m_90575_(mc.f_91073_, viewer, view != CameraType.FIRST_PERSON, view == CameraType.THIRD_PERSON_FRONT, partial);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(0);
        MinecraftForge.EVENT_BUS.post(angles);
        roll = angles.getRoll();
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(mc.f_91066_.m_231837_().m_231551_(), true);
        MinecraftForge.EVENT_BUS.post(fov);
        RenderSystem.getProjectionMatrix().set(m_253088_(fov.getFOV()));
    }

    /** Names the position-colour shader; there are no shaders here. */
    public static ShaderInstance m_172811_() { return null; }
}
