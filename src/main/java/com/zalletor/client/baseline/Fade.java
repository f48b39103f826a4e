package com.zalletor.client.baseline;

import com.zalletor.client.screen.theme.Tokens;

/**
 * A 150 ms fade between off and on, eased with a smoothstep curve, plus ARGB colour helpers.
 */
final class Fade {
    private float linear;

    /** Step toward on (or toward off) and return the eased value. */
    float step(boolean show, float dtMillis) {
        // Progress moves by the share of the fade that this frame covers. If FADE_MS is 150, a 15
        // ms frame moves it by 0.1, clamped to 0..1.
        float delta = dtMillis / Tokens.FADE_MS;
        linear = show ? Math.min(1F, linear + delta) : Math.max(0F, linear - delta);
        return value();
    }

    /** Smoothstep of the linear progress. */
    float value() {
        // Flat at both ends and steep in the middle. For example, 0.5 stays 0.5 and 0.25 becomes
        // 0.15625.
        return linear * linear * (3F - 2F * linear);
    }

    void set(boolean present) {
        linear = present ? 1F : 0F;
    }

    /** Per-channel ARGB mix. */
    static int mix(int from, int to, float t) {
        if (t <= 0F) {
            return from;
        }
        if (t >= 1F) {
            return to;
        }
        int out = 0;
        // Shifts 0, 8, 16 and 24 give the four bytes. Each is mixed alone, so nothing carries into
        // the next channel.
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    static int alpha(int rrggbb, int value) {
        // Clamped so the value fits the top byte. Any alpha already in rrggbb is dropped.
        return (Math.max(0, Math.min(255, value)) << 24) | (rrggbb & 0x00FFFFFF);
    }
}
