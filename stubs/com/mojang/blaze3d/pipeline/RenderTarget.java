// Stand-in for blaze3d's RenderTarget: a frame buffer; holds no pixels here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
