// Stand-in for blaze3d's BufferBuilder: counts the vertices it is given; nothing is drawn here.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    /** Host-side plain state. */
    public VertexFormat.Mode mode;
    public int vertices;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        vertices = 0;
    }

    /**
     * Position dropped; real builder stores it.
     */
    @Override public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }

    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

    @Override public void m_5752_() { vertices++; }
}
