package com.zalletor.client.screen.theme;

/**
 * Design tokens: the editor's colour palette, stage values and spacing scale.
 *
 * <p>Most colour roles are {@code static final}. The accent-derived fields are
 * mutable and are retinted by {@link #applyAccent(int, boolean)}.
 */
public final class Tokens {

    private Tokens() {}

    // ---- Surfaces ---------------------------------------------------------
    public static final int BG_APP = 0xFF1B1B1F;          // app background
    public static final int BG_PANEL = 0xFF202024;        // default panel fill
    public static final int BG_PANEL_HEADER = 0xFF2A2A30; // panel headers
    /**
     * Mutable like the accents below; this literal holds only until applyAccent first runs.
     */
    public static int BG_SELECTED_LIBRARY = 0xFF1C1729;   // library selected card (accent-blended)
    public static final int BG_ROW_HOVER = 0xFF2C2C33;    // row hover
    public static final int BG_ROW_SELECTED = 0xFF33333C; // selected row
    public static final int BORDER = 0xFF35353C;          // hairline border
    public static final int SURFACE_SUNKEN = 0xFF0E1014;  // sunken surface, darker than panels
    public static final int BG_INPUT = 0xFF13141A;        // input fields
    public static final int BORDER_INPUT = 0xFF26272F;
    public static final int BG_CARD = 0xFF111218;
    public static final int BORDER_BUTTON = 0xFF2E2F37;
    public static final int BG_CONTROL = 0xFF16171D;      // inactive control button
    public static final int SCRUB_TRACK = 0xFF24252C;
    public static final int SCRUB_HANDLE = 0xFFF2F2F5;

    // ---- Text -------------------------------------------------------------
    public static final int TEXT_PRIMARY = 0xFFE6E6EA;
    public static final int TEXT_SECONDARY = 0xFF9A9AA4;
    public static final int TEXT_DISABLED = 0xFF5A5A62;
    public static final int TEXT_ON_ACCENT = 0xFF0B0B0F;
    public static final int TEXT_CAPTION = 0xFF6E6E78;    // panel captions
    public static final int TEXT_META = 0xFF85858F;       // muted metadata

    // ---- Mode accents (defaults) -------------------------------------------
    public static final int MODE_ANIMATE = 0xFF4C8DFF;
    public static final int MODE_EVENTS = 0xFFFFB454;
    public static final int MODE_PREVIEW = 0xFF4CD97A;
    public static final int MODE_LIBRARY = 0xFFB478FF;

    // ---- Accents ----------------------------------------------------------
    // Mutable: retinted by applyAccent.
    public static int ACCENT_ANIMATE = MODE_ANIMATE;
    public static int ACCENT_EVENTS = MODE_EVENTS;
    public static int ACCENT_PREVIEW = MODE_PREVIEW;
    public static int ACCENT_LIBRARY = MODE_LIBRARY;
    public static int ACCENT = MODE_LIBRARY;
    public static final int ACCENT_FLASH = 0xFFFF6B5A; // warm red flash accent
    public static final int WARNING = 0xFFFF8A5B;      // orange: caution
    public static final int SUCCESS = 0xFF57D68D;      // green: confirmation
    public static final int PLAYHEAD = 0xFFFF3333;     // time cursor line
    public static int MARQUEE_FILL = 0x334C8DFF;   // translucent tint of the timeline marquee
    public static int TEXT_ASSIGNED = 0xFFB9A6D9;  // label text for assigned tags
    public static int TAG_CUSTOM_BORDER = 0xFF4B3470; // custom tag border
    public static int SELECTION_LIBRARY = 0xFF6B4BA3; // library selection edge

    public static final int SCRIM = 0xD0000000;        // modal backdrop dim
    public static final int HUD_BACKDROP = 0xA0101014; // HUD backdrop

    /** Onion-skin ghost tints before/after the current frame. */
    public static final int ONION_BEFORE = 0x4D33CCFF;
    public static final int ONION_AFTER = 0x4DFF8C1A;

    /** Camera lane colour, outside the mode palette. */
    public static final int ACCENT_CAMERA = 0xFF7FDBFF;

    /** Motion-arc endpoint colours. */
    public static final int MOTION_ARC_START = 0xE633CCFF;
    public static final int MOTION_ARC_END = 0xE6FF8080;

    /** Stage gizmo axis colours: PITCH red, YAW green, ROLL blue; GIZMO_CENTRE is
     *  the centre tint. */
    public static final int AXIS_PITCH = 0xFFFF3333;
    public static final int AXIS_YAW = 0xFF33E033;
    public static final int AXIS_ROLL = 0xFF3366FF;
    public static final int GIZMO_CENTRE = 0xFFF2F2F5;

    /** Stage highlight tints for hover and selection. */
    public static final int HIGHLIGHT_HOVER = 0xFFFFF1DC;
    public static final int HIGHLIGHT_SELECTED = 0xFFFFB966;

    /** 3D stage background and hairline; faint text. */
    public static final int STAGE_BG = 0xFF0B0C10;
    public static final int STAGE_HAIRLINE = 0xFF1F2027;
    public static final int TEXT_FAINT = 0xFF4A4A55;

    /** Hover tints for small controls. */
    public static final int BG_HOVER_SUBTLE = 0xFF14151B;
    public static final int BG_CARD_HOVER = 0xFF17181F;
    public static final int BUTTON_LIGHT_HOVER = 0xFFF4F4F7;

    /** Hover for accent-filled library tiles. */
    public static int ACCENT_LIBRARY_HOVER = 0xFFC293FF;

    /** 3D stage ground-plane tile checkerboard. */
    public static final int STAGE_TILE_TOP = 0xFF12131B;
    public static final int STAGE_TILE_BOTTOM = 0xFF1A1B26;

    /** Popover background. */
    public static final int BG_POPOVER = 0xFF15161F;

    /** Pure white / black. */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;

    /** Generic UI hover/transition fade duration in ms. */
    public static final int FADE_MS = 150;

    /** 3D-stage layered-glow alpha bases, one per glow layer. */
    public static final int[] STAGE_GLOW_ALPHA = {0x33, 0x0F, 0x00};
    public static final int STAGE_RING_ALPHA = 0x8C;
    /** 3D-stage platform alpha. */
    public static final int STAGE_PLATFORM_ALPHA = 20;
    /** Gizmo ring glow-disc alpha. */
    public static final int STAGE_RING_GLOW_ALPHA = 0x40;

    /** 3D stage ground-plane soft shadow (black at ~45%). */
    public static final int STAGE_SHADOW = 0x73000000;

    /** Spacing scale (px). */
    public static final int SPACE_XS = 2;
    public static final int SPACE_S = 4;
    public static final int SPACE_M = 8;
    public static final int SPACE_L = 12;
    public static final int SPACE_XL = 16;

    /** 3D stage pedestal, its shadow, and the ground grid. */
    public static final int STAGE_PEDESTAL = 0xFF17181F;
    public static final int STAGE_PEDESTAL_SHADOW = 0xFF07060B;
    public static final int STAGE_GRID = 0xFF2A2B3D;

    /**
     * Retints the mutable accent tokens.
     *
     * <p>{@code ACCENT} always follows {@code accent}. The per-mode accents follow
     * it only when {@code everywhere} is true; otherwise they return to their
     * {@code MODE_*} defaults. The derived tokens are blended from the result.
     *
     * @param accent picked accent (full alpha forced)
     * @param everywhere true to also recolour every mode's accent
     */
    public static void applyAccent(final int accent, final boolean everywhere) {
        // Forcing the alpha byte keeps the accent opaque even when the picker hands over a plain
        // 0xRRGGBB value: 0x4C8DFF becomes 0xFF4C8DFF.
        final int newAccent = accent | 0xFF000000;
        ACCENT = newAccent;
        ACCENT_ANIMATE = everywhere ? newAccent : MODE_ANIMATE;
        ACCENT_EVENTS = everywhere ? newAccent : MODE_EVENTS;
        ACCENT_PREVIEW = everywhere ? newAccent : MODE_PREVIEW;
        ACCENT_LIBRARY = everywhere ? newAccent : MODE_LIBRARY;
        // The marquee keeps a fixed 0x33 alpha and takes only the RGB of ACCENT_ANIMATE, so it
        // follows the mode default, not the picked accent, when everywhere is false.
        MARQUEE_FILL = 0x33000000 | (ACCENT_ANIMATE & 0xFFFFFF);
        // Assigned-tag text: 55% of the way from primary text toward the accent.
        TEXT_ASSIGNED = mix(TEXT_PRIMARY, newAccent, 0.55f);
        // These blend up from the dark stage background, so borders stay dim. For a 0xFF channel
        // over STAGE_BG's 0x0B, 0.58 gives 11 + 244 × 0.58 ≈ 153.
        TAG_CUSTOM_BORDER = mix(STAGE_BG, newAccent, 0.38f);
        SELECTION_LIBRARY = mix(STAGE_BG, newAccent, 0.58f);
        // Only 10% toward the accent, so the selected card stays close to BG_CARD.
        BG_SELECTED_LIBRARY = mix(BG_CARD, newAccent, 0.10f);
        // Blends the accent 22% toward white, so the hover is always lighter than the tile fill.
        ACCENT_LIBRARY_HOVER = mix(newAccent, WHITE, 0.22f);
    }

    /** Straight linear RGB blend between two RGB ints at {@code t} in [0,1]; the result is opaque. */
    public static int mix(final int a, final int b, final float t) {
        // The loop touches shifts 0, 8 and 16 only, so both input alphas are ignored and the
        // result is always opaque. Example: mix(black, white, 0.5) gives round(127.5) = 128 per
        // channel, which is 0xFF808080.
        int out = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            final int ca = (a >>> shift) & 0xFF;
            final int cb = (b >>> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }
}
