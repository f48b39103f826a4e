// Stand-in for blaze3d's VertexFormat: a named vertex layout, and the draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public final String name;

    public VertexFormat(String name) { this.name = name; }

    public enum Mode { DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
