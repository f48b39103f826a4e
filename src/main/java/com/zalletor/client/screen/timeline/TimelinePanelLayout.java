package com.zalletor.client.screen.timeline;

/**
 * Single source of truth for the bottom timeline panel's Y geometry, derived
 * from the requested panel height and the screen height.
 *
 * <p>The panel stacks (top to bottom):
 * <ol>
 *   <li>top controls — a {@link #TRANSPORT_H}-px band starting at {@code topControlsY}</li>
 *   <li>timeline section: ruler → event lane → summary row → bone rows
 *       ({@code rowsTopY} to {@code rowsBottomY})</li>
 * </ol>
 */
public record TimelinePanelLayout(
        int screenH,
        int panelH,
        int topControlsY,
        int trackAreaY,
        int rulerY,
        int eventTrackY,
        int cameraTrackY,
        int summaryY,
        int rowsTopY,
        int rowsBottomY,
        int visibleRowCount) {

    /** Top controls band, screen px. */
    public static final int TRANSPORT_H = 16;
    /** Timeline ruler row height, screen px. */
    public static final int RULER_H = 10;
    /** Event lane height, screen px. */
    public static final int EVENT_H = 10;
    /** Camera lane height, screen px (the lane is not currently laid out). */
    public static final int CAMERA_H = 10;
    /** Y of a lane that is not laid out. */
    static final int NO_LANE = -100000;
    /** One dope-sheet row (one bone), screen px. */
    public static final int ROW_H = 11;
    /** Default panel height, screen px. */
    public static final int DEFAULT_PANEL_H = 150;
    /** Minimum panel height, screen px. */
    public static final int MIN_PANEL_H = 90;
    /** The panel may claim at most this fraction of {@code screenH}, so a
     *  bad/stale config can never push the top controls off-screen. */
    public static final float MAX_PANEL_FRACTION = 0.6f;

    /** Clamps a stored panel height to the panel's floor/ceiling. */
    public static int clampPanelHeight(final int requestedPanelH, final int screenH) {
        // The ceiling is floored at MIN_PANEL_H so the range stays valid on short screens. At
        // screenH 100, 60% is 60, but the panel still gets 90.
        final int maxPanelH = Math.max(MIN_PANEL_H, (int) (screenH * MAX_PANEL_FRACTION));
        return Math.max(MIN_PANEL_H, Math.min(maxPanelH, requestedPanelH));
    }

    /** Derives every row of the layout from the clamped panel height. */
    public static TimelinePanelLayout of(final int requestedPanelH, final int screenH) {
        final int panelH = clampPanelHeight(requestedPanelH, screenH);
        // Example: screenH 480 and a requested height of 150 give top 330, track area 346, ruler
        // 347, event 358, summary 369, rows 380 to 478, and 98 / 11 = 8 visible rows.
        final int topControlsY = screenH - panelH;
        final int trackAreaY = topControlsY + TRANSPORT_H;
        // Each +1 is a 1 px gap between bands.
        final int rulerY = trackAreaY + 1;
        final int eventTrackY = rulerY + RULER_H + 1;
        final int cameraTrackY = NO_LANE;
        final int summaryY = eventTrackY + EVENT_H + 1;
        final int rowsTopY = summaryY + ROW_H;
        final int rowsBottomY = screenH - 2;
        // Only whole rows count, and the result is floored at 0.
        final int visibleRowCount = Math.max(0, (rowsBottomY - rowsTopY) / ROW_H);
        return new TimelinePanelLayout(screenH, panelH, topControlsY, trackAreaY, rulerY, eventTrackY,
                cameraTrackY, summaryY, rowsTopY, rowsBottomY, visibleRowCount);
    }

    // ---- Hit helpers --------------------------------------------------------

    /** Whether {@code y} is inside the draggable divider band (top edge + a few
     *  pixels above it). */
    public boolean isOnDivider(final int y) {
        // Four pixels, inclusive: from topControlsY − 3 through topControlsY.
        return y >= topControlsY - 3 && y <= topControlsY;
    }

    /** The bone-row slot a Y coordinate falls in, or -1. */
    public int rowSlotAt(final int y) {
        // Only whole slots are hit; the leftover strip below the last slot returns -1.
        if (y < rowsTopY || y >= rowsTopY + visibleRowCount * ROW_H) return -1;
        return (y - rowsTopY) / ROW_H;
    }

    /** The Y of bone-row slot {@code slot}. */
    public int rowSlotY(final int slot) {
        return rowsTopY + slot * ROW_H;
    }

    /** Whether a Y coordinate is over the summary row. */
    public boolean isOnSummary(final int y) {
        return y >= summaryY && y < summaryY + ROW_H;
    }

    // ---- Fixed-band predicates ---------------------------------------------

    /** Whether {@code y} is over the ruler and event lane, above the summary row. */
    public boolean isOnScrubStrip(final int y) {
        return y >= trackAreaY && y < summaryY;
    }

    /** Whether {@code y} is over the event lane band. */
    public boolean isOnEventLane(final int y) {
        // The upper bound is inclusive, so the gap pixel just under the lane also counts.
        return y >= eventTrackY && y <= eventTrackY + EVENT_H;
    }

    /** Whether {@code y} is over the camera lane; the lane is not laid out, so never. */
    public boolean isOnCameraLane(final int y) {
        return false;
    }

    /** The sheet content Y under a screen Y: the summary row occupies
     *  [0, ROW_H), bone rows follow, offset by the scroll row; clamped to the
     *  last bone row. */
    public int contentYAt(final int y, final int scrollRow, final int boneRowCount) {
        // Any Y above the bone rows maps into the summary row, clamped to 0..ROW_H − 1.
        if (y < rowsTopY) return Math.max(0, Math.min(ROW_H - 1, y - summaryY));
        // Example: scrollRow 2 and y = rowsTopY + 3 give 11 + 3 + 22 = 36, which is content row 3,
        // bone row 2.
        final int contentY = ROW_H + (y - rowsTopY) + scrollRow * ROW_H;
        // Clamped to the last pixel of the last bone row.
        return Math.min(contentY, (boneRowCount + 1) * ROW_H - 1);
    }

    /** The screen Y of a sheet content Y (the inverse of {@link #contentYAt}). */
    public int screenYOfContent(final int contentY, final int scrollRow) {
        // Exact inverse only for Y values that contentYAt did not clamp.
        if (contentY < ROW_H) return summaryY + contentY;
        return rowsTopY + (contentY - ROW_H) - scrollRow * ROW_H;
    }
}
