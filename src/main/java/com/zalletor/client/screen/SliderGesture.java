package com.zalletor.client.screen;

/**
 * A stateful live-edit of one slider value while it is dragged. Maps mouse movement onto
 * the value in one of two modes: <b>absolute</b> (the value follows the cursor across the
 * bar) until the fine modifier first toggles, then <b>relative</b> -- {@link #update}
 * anchors at the current value and cursor and converts movement at the bar's full-range
 * rate, scaled by {@link #FINE_FACTOR} while fine is held. The anchor pairs value and
 * cursor, so the value stays continuous whenever the modifier changes. Drag logic only;
 * the returned value is clamped to {@code [min..max]}.
 */
public final class SliderGesture {

    /** Precision factor for fine movement: converted at a tenth. */
    public static final float FINE_FACTOR = 0.1f;

    private final float min, max;
    private final int barX, barW;
    private boolean relative = false;
    private boolean fine = false;
    private int anchorX;
    private float anchorValue;

    public SliderGesture(float min, float max, int barX, int barW) {
        this.min = min;
        this.max = max;
        this.barX = barX;
        // Clamped to at least 1, so both value mappings never divide by zero.
        this.barW = Math.max(1, barW);
    }

    /**
     * @param mouseX   current mouse x (raw, unsnapped)
     * @param fineHeld fine modifier held this move?
     * @return the new value, clamped to {@code [min..max]}
     */
    public float update(int mouseX, boolean fineHeld, float currentValue) {
        // The first move without fine stays absolute; any change of the modifier re-anchors at the
        // current value, so the value does not jump.
        if (fineHeld != fine) {
            anchorAt(mouseX, currentValue);
            fine = fineHeld;
        }
        // relative is never cleared, so once the modifier has changed, the rest of the drag stays
        // relative.
        return clamp(relative ? relativeValue(mouseX) : absoluteValue(mouseX));
    }

    private float absoluteValue(int mouseX) {
        // For example, with min 0, max 10, barX 100 and barW 200, mouse x 150 gives progress 0.25
        // and value 2.5.
        float progress = Math.max(0f, Math.min(1f, (mouseX - barX) / (float) barW));
        return min + progress * (max - min);
    }

    private float relativeValue(int mouseX) {
        // Same example: a range of 10 over 200 px gives 0.05 per px, or 0.005 with fine.
        float perPixel = (max - min) / barW * (fine ? FINE_FACTOR : 1f);
        return anchorValue + (mouseX - anchorX) * perPixel;
    }

    private void anchorAt(int mouseX, float value) {
        relative = true;
        anchorX = mouseX;
        anchorValue = value;
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Parse a typed value: absent or incomplete input (null, blank, a lone {@code -}, {@code .}
     * or {@code -.}), unparseable or non-finite text parses to absence.
     *
     * @return the value clamped to {@code [min..max]}, or {@code null} when blank or unparseable
     */
    public static Float parseTyped(String text, float min, float max) {
        if (text == null) return null;
        String t = text.trim();
        // Partial text that someone is still typing yields null instead of reaching parseFloat.
        if (t.isEmpty() || t.equals("-") || t.equals(".") || t.equals("-.")) return null;
        float v;
        try {
            // parseFloat also accepts forms such as "1e3", "NaN" and "Infinity"; the last two are
            // filtered below.
            v = Float.parseFloat(t);
        } catch (NumberFormatException e) {
            return null;
        }
        // Non-finite values are rejected rather than clamped, because Math.max and Math.min pass
        // NaN through unchanged.
        return Float.isFinite(v) ? clamp(v, min, max) : null;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
