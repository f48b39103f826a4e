// Stand-in for blaze3d's RenderSystem: render state calls do nothing; the projection and model-view matrices are plain state.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    /**
     * Stays identity unless a caller changes the returned matrix in place; the game sets it as it
     * renders.
     */
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f modelView = new Matrix4f();

    public static Matrix4f getProjectionMatrix() { return projection; }
    public static Matrix4f getModelViewMatrix() { return modelView; }

    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void clear(int mask, boolean checkError) { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthFunc(int func) { }
    public static void depthMask(boolean mask) { }
}
