// Stand-in for Minecraft's GameRenderer: holds the main camera and builds the projection; draws nothing.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera camera = new Camera();

    public Camera m_109153_() { return camera; }

    /** The perspective projection for {@code fov} degrees at the window's aspect. */
    public Matrix4f getProjectionMatrix(double fov) {
        var w = Minecraft.m_91087_().m_91268_();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) w.width / w.height, 0.05F, 1024.0F);
    }

    /** Names the position-colour shader; there are no shaders here. */
    public static ShaderInstance m_172811_() { return null; }
}
