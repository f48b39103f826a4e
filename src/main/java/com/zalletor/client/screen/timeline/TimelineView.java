package com.zalletor.client.screen.timeline;

/**
 * The timeline's time view — which slice of the clip the tracks area shows —
 * and the one authority for time↔screen-X mapping in the current view via
 * {@link #mapping}.
 *
 * <p>Zoom anchors at the time under the cursor (per-notch factor
 * {@link #ZOOM_PER_NOTCH}, floored at {@link #MIN_SPAN_SECONDS}); pan never
 * leaves the clip, and a span that already covers the whole clip snaps to the
 * canonical whole-clip state.
 */
public final class TimelineView {

    /** Tightest allowed view span, in seconds. */
    public static final float MIN_SPAN_SECONDS = 0.25f;

    /** Span multiplier per wheel notch. */
    static final double ZOOM_PER_NOTCH = 1.25;

    /** Ruler label steps in seconds, ascending. */
    private static final float[] LABEL_STEPS = {0.05f, 0.10f, 0.25f, 0.5f, 1f, 2f, 5f, 10f, 15f, 30f, 60f};

    /** View start in clip seconds. Meaningless while {@link #span} is infinite. */
    private float start = 0f;

    /** Visible time span in clip seconds; {@link Float#POSITIVE_INFINITY} = whole clip. */
    private float span = Float.POSITIVE_INFINITY;

    /** Snaps back to the whole-clip view. */
    public void showWholeClip() {
        start = 0f;
        span = Float.POSITIVE_INFINITY;
    }

    /** Whether the view covers the whole {@code duration}-second clip. */
    public boolean isShowingWholeClip(final float duration) {
        // True whenever the stored span is infinite or at least the duration, because visibleSpan
        // is capped there.
        return visibleSpan(duration) >= duration;
    }

    /** Visible span for {@code duration}: the stored span floored at
     *  {@link #MIN_SPAN_SECONDS} and capped at the clip length. */
    public float visibleSpan(final float duration) {
        // The duration cap comes last, so clips shorter than MIN_SPAN_SECONDS show their full
        // length. An infinite span over 4 s gives 4.
        return Math.min(Math.max(span, MIN_SPAN_SECONDS), duration);
    }

    /** View start for {@code duration}, clamped into [0, duration − span] — a
     *  clip shrink can never strand the view past the end. */
    public float visibleStart(final float duration) {
        // When the span covers the clip the upper bound is 0, so start is 0.
        return clamp(start, 0f, duration - visibleSpan(duration));
    }

    /** This view's time↔X mapping over a tracks area, area width floored at 1
     *  so degenerate frames can never divide by zero. */
    public Mapping mapping(final int tracksX, final int tracksW, final float duration) {
        return new Mapping(tracksX, Math.max(1, tracksW), visibleStart(duration), visibleSpan(duration));
    }

    /** Zooms around the time under {@code cursorX} — the point stays put under
     *  the cursor. Positive {@code notches} zoom in; a span reaching the whole
     *  clip snaps to the canonical whole-clip state. */
    public void zoomAround(final Mapping current, final double cursorX, final double notches, final float duration) {
        final float anchor = current.timeAt(cursorX);
        // Where the cursor sits across the panel, clamped so a cursor outside the panel anchors at
        // the nearer edge.
        final double fraction = Math.max(0.0, Math.min(1.0, (cursorX - current.tracksX()) / current.tracksW()));
        // The negative exponent shrinks the span on zoom in: one notch turns 4 s into 3.2 s.
        final float requested = (float) (current.span() * Math.pow(ZOOM_PER_NOTCH, -notches));
        // Zooming out past the clip goes back to the infinite span rather than a capped one, so a
        // clip that later grows still shows whole.
        if (requested >= duration) {
            showWholeClip();
            return;
        }
        // Floored at the minimum span, but never above the duration, for clips shorter than 0.25
        // s.
        final float newSpan = Math.max(requested, Math.min(MIN_SPAN_SECONDS, duration));
        span = newSpan;
        // Keeps the anchor time at the same fraction of the panel. The clamp may shift it at the
        // clip ends.
        start = clamp((float) (anchor - fraction * newSpan), 0f, duration - newSpan);
    }

    /** Pans by a pixel drag of {@code dx}: content follows the cursor, clamped
     *  to the clip. No-op while the whole clip shows. */
    public void panByPixels(final Mapping current, final double dx, final float duration) {
        // Dragging right moves the start earlier. With tracksW 400 and span 2 s, dx 100 moves the
        // start back 0.5 s.
        panTo(current, current.start() - (float) (dx / current.tracksW() * current.span()), duration);
    }

    /** Pans horizontally by {@code fraction} of the visible span, clamped to
     *  the clip. No-op while the whole clip shows. */
    public void panBySpanFraction(final Mapping current, final double fraction, final float duration) {
        panTo(current, current.start() + (float) (fraction * current.span()), duration);
    }

    private void panTo(final Mapping current, final float newStart, final float duration) {
        // Nothing to pan while the whole clip shows. Without this check the view would leave the
        // whole-clip state.
        if (current.span() >= duration) return;
        // Stores the mapping's finite span, which replaces an infinite stored span.
        span = current.span();
        start = clamp(newStart, 0f, duration - current.span());
    }

    /**
     * The ruler label step for a view: the smallest step whose gap is
     * ≥ {@code minPixels}, falling back to the widest step when even that is
     * denser than asked.
     */
    public static float labelStep(final Mapping m, final int minPixels) {
        for (final float step : LABEL_STEPS) {
            // A step's width in pixels. Over 2 s on 400 px, 0.05 is 10 px, 0.1 is 20 and 0.25 is
            // 50, so minPixels 30 picks 0.25.
            if (step / m.span() * m.tracksW() >= minPixels) return step;
        }
        return LABEL_STEPS[LABEL_STEPS.length - 1];
    }

    /** Whether 0.05 s (20fps) frame ticks are at least {@code minPixels} apart
     *  at this zoom. */
    public static boolean frameTicksVisible(final Mapping m, final int minPixels) {
        return 0.05f / m.span() * m.tracksW() >= minPixels;
    }

    private static float clamp(final float value, final float lo, final float hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    /**
     * One frame's time↔X mapping over the tracks area. {@link #xAt} floors to
     * a whole pixel.
     */
    public record Mapping(int tracksX, int tracksW, float start, float span) {
        /** Time (clip seconds) under screen X, unclamped — outside the panel it
         *  linearly continues. */
        public float timeAt(final double x) {
            return start + (float) ((x - tracksX) / (double) tracksW) * span;
        }

        /** Screen X of a time; times outside the view project off the ends. */
        public int xAt(final float time) {
            // floor, not an int cast, so times before the view start round down consistently
            // instead of toward zero.
            return tracksX + (int) Math.floor((time - start) / span * tracksW);
        }

        /** The view's end time. */
        public float end() {
            return start + span;
        }

        /** Whether X is inside the tracks area, edges inclusive. */
        public boolean containsX(final int x) {
            // The right edge is tracksX + tracksW, which is where the view's end time projects.
            return x >= tracksX && x <= tracksX + tracksW;
        }
    }
}
