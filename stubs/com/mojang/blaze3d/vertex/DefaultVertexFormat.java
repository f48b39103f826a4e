// Stand-in for blaze3d's DefaultVertexFormat: the vertex layout the mod names (position and colour).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
}
