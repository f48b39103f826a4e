package com.zalletor.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * The editor is authored on a fixed {@value #REF_W}x{@value #REF_H} canvas and {@linkplain #fit
 * scaled} as a whole to the real window. Every label, readout and tab title is drawn through
 * {@link #text} at the same scale factor as the layout.
 *
 * <p>The size of each text step is decided by {@link #k}, where the window scale is allowed to
 * interact with the size.
 */
public final class VirtualCanvas {

    /** Canvas coordinates are authored for a 1280x720 frame. */
    public static final float REF_W = 1280f, REF_H = 720f;

    private final Font font;
    private float scale = 1f;
    private float vw = REF_W, vh = REF_H;

    public VirtualCanvas(Font font) {
        this.font = font;
    }

    /** Recompute the fit for the given window size. */
    public void fit(int guiW, int guiH) {
        // The smaller ratio wins so the whole 1280x720 frame fits, and the other axis gains room
        // instead of being cropped. Both sizes must be positive, since a zero scale makes the
        // divisions below non-finite.
        scale = Math.min(guiW / REF_W, guiH / REF_H);
        // Along the limiting axis the canvas keeps its reference size and the other axis grows. A
        // 1920x1200 window gives scale 1.5, width 1280 and height 800.
        vw = guiW / scale;
        vh = guiH / scale;
    }

    public float scale() {
        return scale;
    }

    public float width() {
        return vw;
    }

    public float height() {
        return vh;
    }

    /** Map a GUI-pixel coordinate into canvas space. */
    public double vx(double guiX) {
        // Only the scale is undone. The canvas origin is the GUI origin, so there is no offset to
        // subtract.
        return guiX / scale;
    }

    public double vy(double guiY) {
        return guiY / scale;
    }

    /** @return whether the canvas-space point lies within {@code r = {x, y, w, h}}. */
    public static boolean in(float[] r, double x, double y) {
        // The test is half-open: the left and top edges hit but the right and bottom edges do not,
        // so adjacent rects never both claim a point. A null rect contains nothing.
        return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /**
     * The scale factor for {@code px} tall text, snapped so that each glyph pixel covers a whole
     * number of screen pixels (at least one).
     */
    public float k(float px) {
        // screen is screen pixels per canvas pixel. With screen 3 and px 12, the raw 3.6 screen
        // pixels per glyph pixel round to 4, so k is 4/3 rather than 1.2. Text can come out up to
        // half a screen pixel per glyph pixel off its nominal size, and never below one.
        double screen = scale * Minecraft.m_91087_().m_91268_().m_85449_();
        long perGlyph = Math.max(1, Math.round(px / 10.0 * screen));
        return (float) (perGlyph / screen);
    }

    /**
     * Draw {@code s} with its glyphs {@code px} tall, without shadow. Returns the advance in canvas
     * pixels.
     */
    public float text(GuiGraphics g, String s, float x, float baselineMid, float px, int color) {
        float k = k(px);
        PoseStack p = g.m_280168_();
        // The push and pop bracket the shift and scale so they do not leak into later draws.
        p.m_85836_();
        // baselineMid is the vertical centre of the text, so shift up by half a glyph height.
        p.m_252880_(x, baselineMid - 4f * k, 0);
        p.m_85841_(k, k, 1);
        g.m_280056_(font, s, 0, 0, color, false);
        p.m_85849_();
        // This uses the same snapped k as the draw, so it equals textWidth for the same arguments.
        return font.m_92895_(s) * k;
    }

    /** Width {@link #text} would advance, in canvas pixels. */
    public float textWidth(String s, float px) {
        return font.m_92895_(s) * k(px);
    }

    /** Centre {@code s} on canvas-x {@code cx}. */
    public void textCentred(GuiGraphics g, String s, float cx, float baselineMid, float px, int color) {
        // Centring and right-aligning measure with the snapped factor, so the offset matches what
        // text actually draws.
        text(g, s, cx - textWidth(s, px) / 2f, baselineMid, px, color);
    }

    /** Right-align {@code s} at canvas-x {@code right}. Returns the advance. */
    public float textRight(GuiGraphics g, String s, float right, float baselineMid, float px, int color) {
        return text(g, s, right - textWidth(s, px), baselineMid, px, color);
    }

    /**
     * Clip {@code s} to {@code maxPx} with a trailing ellipsis, as CSS
     * {@code text-overflow: ellipsis} does.
     */
    public String ellipsize(String s, float px, float maxPx) {
        // Text that already fits comes back unchanged, with no ellipsis.
        if (textWidth(s, px) <= maxPx) return s;
        String t = s;
        // Characters are dropped one at a time until the text plus the ellipsis fits. At least one
        // character is always kept, so a very small maxPx can still return something wider than
        // it.
        while (t.length() > 1 && textWidth(t + "\u2026", px) > maxPx) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "\u2026";
    }

    /** Draw {@code s} one glyph at a time, {@code tracking} em apart. Returns the advance. */
    public float spaced(GuiGraphics g, String s, float x, float baselineMid, float px, float tracking, int color) {
        float cx = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            // Tracking is in em, which makes the gap tracking * px canvas pixels: px 10 and
            // tracking 0.1 leave one canvas pixel between glyphs. The gap follows every glyph
            // including the last, so the advance carries one trailing gap.
            cx += text(g, ch, cx, baselineMid, px, color) + tracking * px;
        }
        return cx - x;
    }

    /** Width {@link #spaced} would advance, in canvas pixels. */
    public float spacedWidth(String s, float px, float tracking) {
        float w = 0f;
        for (int i = 0; i < s.length(); i++) {
            // This mirrors spaced exactly, trailing gap included, so measured and drawn widths
            // agree.
            w += textWidth(String.valueOf(s.charAt(i)), px) + tracking * px;
        }
        return w;
    }

    /** Fill a rect given in canvas coordinates, at fractional precision. */
    public static void fill(GuiGraphics g, float x, float y, float w, float h, int color) {
        // A unit rect stretched by the pose rather than fill() at the target size, since fill()
        // only takes whole-number corners.
        PoseStack p = g.m_280168_();
        // The push and pop keep the unit-rect stretch from affecting anything drawn afterwards.
        p.m_85836_();
        p.m_252880_(x, y, 0);
        p.m_85841_(w, h, 1f);
        g.m_280509_(0, 0, 1, 1, color);
        p.m_85849_();
    }

    /** Fill a canvas rect given as {@code {x, y, w, h}}. */
    public static void fill(GuiGraphics g, float[] r, int color) {
        fill(g, r[0], r[1], r[2], r[3], color);
    }

    /** A one-pixel rectangle outline, in canvas coordinates. */
    public static void outline(GuiGraphics g, float[] r, int color) {
        // Top and bottom span the full width, while the sides are shortened by a pixel at each
        // end. No corner pixel is drawn twice, which would show as a darker corner with a
        // translucent colour.
        fill(g, r[0], r[1], r[2], 1, color);
        fill(g, r[0], r[1] + r[3] - 1, r[2], 1, color);
        fill(g, r[0], r[1] + 1, 1, r[3] - 2, color);
        fill(g, r[0] + r[2] - 1, r[1] + 1, 1, r[3] - 2, color);
    }

    // ---- colours ----

    /** ARGB colour with its alpha replaced. */
    public static int alpha(int argb, int a) {
        // Alpha is clamped to 0..255 before shifting, so an out-of-range value cannot spill into
        // the colour bits: alpha(0x80FF0000, 300) gives 0xFFFF0000.
        return (argb & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /** Linear blend of two ARGB colours; {@code t=0} gives {@code from}, {@code t=1} gives {@code to}. */
    public static int mix(int from, int to, float t) {
        // The endpoints return the inputs exactly. In between, each byte is blended on its own,
        // and a rounded blend of two 0..255 values stays in 0..255, so no channel carries into the
        // next. mix(0xFF000000, 0xFF0000FF, 0.5f) gives 0xFF000080.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF, b = (to >>> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    /** A soft halo just outside the rect, fading to clear over {@code reach}. */
    public static void glow(GuiGraphics g, float x, float y, float w, float h, int color, float reach) {
        int clear = alpha(color, 0);
        g.m_280262_();
        // Four trapezoids, one per side, are opaque on the rect's edge and clear at reach. Their
        // slanted ends meet on the corner diagonals, so the corners are covered without overlap.
        quad(g, x - reach, y - reach, x + w + reach, y - reach, x + w, y, x, y, clear, clear, color, color);
        quad(g, x, y + h, x + w, y + h, x + w + reach, y + h + reach, x - reach, y + h + reach, color, color, clear, clear);
        quad(g, x - reach, y - reach, x, y, x, y + h, x - reach, y + h + reach, clear, color, color, clear);
        quad(g, x + w, y, x + w + reach, y - reach, x + w + reach, y + h + reach, x + w, y + h, color, clear, clear, color);
    }

    /** Top-to-bottom gradient. */
    public static void vgrad(GuiGraphics g, float x, float y, float w, float h, int top, int bottom) {
        quad(g, x, y, x + w, y, x + w, y + h, x, y + h, top, top, bottom, bottom);
    }

    /** Left-to-right gradient. */
    public static void hgrad(GuiGraphics g, float x, float y, float w, float h, int left, int right) {
        quad(g, x, y, x + w, y, x + w, y + h, x, y + h, left, right, right, left);
    }

    /** One quad, corners in order v0..v3, each with its own colour. */
    public static void quad(GuiGraphics g,
                            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
                            int c0, int c1, int c2, int c3) {
        // The pose is read once and baked into each vertex, so the quad lands where the current
        // pose stack puts it.
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.QUADS);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Corners are emitted v0, v3, v2, v1, the reverse of the parameter order. Culling is off
        // during the draw, so either winding shows.
        vertex(b, pose, x0, y0, c0);
        vertex(b, pose, x3, y3, c3);
        vertex(b, pose, x2, y2, c2);
        vertex(b, pose, x1, y1, c1);
        end();
    }

    /** Smoothness of round shapes: segments per full turn. */
    private static final int SEGMENTS = 72;

    /** Filled ellipse, {@code c} centre, {@code rx}/{@code ry} radii. */
    public static void ellipse(GuiGraphics g, float cx, float cy, float rx, float ry, int color) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLE_FAN);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, pose, cx, cy, color);
        // Running to i == SEGMENTS repeats the first rim point, which closes the fan: 73 rim
        // vertices around the centre.
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            vertex(b, pose, (float) (cx + Math.cos(a) * rx), (float) (cy + Math.sin(a) * ry), color);
        }
        end();
    }

    /**
     * Elliptical band between an inner and an outer ellipse, drawn as a triangle strip, with the
     * colour {@code inner} on the inner edge and {@code outer} on the outer edge.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float rxIn, float ryIn, float rxOut, float ryOut, int inner, int outer) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLE_STRIP);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Inner and outer points alternate, and the last pair repeats the first so the band
        // closes. Colour blends across the band from inner to outer.
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            vertex(b, pose, cx + ca * rxIn, cy + sa * ryIn, inner);
            vertex(b, pose, cx + ca * rxOut, cy + sa * ryOut, outer);
        }
        end();
    }

    /**
     * Filled ellipse fading from {@code colour} at {@code centreAlpha} to the same colour clear at
     * its edge.
     */
    public static void radial(GuiGraphics g, float cx, float cy, float rx, float ry, int colour, int centreAlpha) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLE_FAN);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Only the centre carries alpha. Every rim vertex is the same colour at alpha 0, so the
        // fade runs linearly from centre to edge.
        vertex(b, pose, cx, cy, alpha(colour, centreAlpha));
        int edge = alpha(colour, 0);
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            vertex(b, pose, (float) (cx + Math.cos(a) * rx), (float) (cy + Math.sin(a) * ry), edge);
        }
        end();
    }

    /** Filled triangle. */
    public static void triangle(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int color) {
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLES);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, pose, x0, y0, color);
        vertex(b, pose, x1, y1, color);
        vertex(b, pose, x2, y2, color);
        end();
    }

    /** A segment of constant {@code width}; nothing is drawn for a zero-length segment. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Returning here keeps the normal below from dividing by zero.
        if (len == 0) return;
        // This is the half-width normal: (0,0) to (10,0) at width 2 gives (0, 1), so the quad
        // spans y -1 to 1. The ends are square, with no cap past either endpoint.
        float nx = -dy / len * width / 2f, ny = dx / len * width / 2f;
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.QUADS);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, pose, x0 + nx, y0 + ny, color);
        vertex(b, pose, x0 - nx, y0 - ny, color);
        vertex(b, pose, x1 - nx, y1 - ny, color);
        vertex(b, pose, x1 + nx, y1 + ny, color);
        end();
    }

    /** A magnifier icon: a round lens with its handle, at canvas {@code x}/{@code y}. */
    public static void magnifier(GuiGraphics g, float x, float y, int color) {
        // The handle starts 3.5 px along each axis from the lens centre, about 4.95 px from it and
        // inside the 3.7 to 5.3 band, so it joins the ring without a gap. Its 1.6 width matches
        // the band's thickness.
        ring(g, x + 6f, y + 6f, 3.7f, 3.7f, 5.3f, 5.3f, color, color);
        line(g, x + 9.5f, y + 9.5f, x + 13f, y + 13f, 1.6f, color);
    }

    private static void begin(VertexFormat.Mode mode) {
        // Blending is enabled with the default function so the alpha in each colour takes effect.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // The shared tesselator buffer is begun here and drawn in end, so each begin must be
        // paired with end before the next shape starts.
        Tesselator.m_85913_().m_85915_().m_166779_(mode, DefaultVertexFormat.f_85815_);
    }

    private static void vertex(BufferBuilder b, Matrix4f pose, float x, float y, int argb) {
        // Alpha uses the unsigned shift so a value at or above 0x80 stays positive; the other
        // channels are masked to one byte.
        b.m_252986_(pose, x, y, 0f)
            .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24))
            .m_5752_();
    }

    private static void end() {
        Tesselator.m_85913_().m_85914_();
        // Culling is switched back on after every shape, whatever its state was before begin.
        RenderSystem.enableCull();
    }
}
