package com.zalletor.client.screen;

/**
 * Shared sizing for the inspector's preset list: it renders up to {@link #MAX_PRESET_ROWS}
 * preset rows plus the + row, but never squeezes the graph below {@link #GRAPH_MIN_H} --
 * the rows that fit show, the rest scroll.
 */
public final class CurvePresetList {

    public static final int ROW_H = 11;
    public static final int GRAPH_MIN_H = 40;
    public static final int MAX_PRESET_ROWS = 3;

    private CurvePresetList() {}

    /** Visible rows (the + row included) that fit beside a graph of {@code available} px. */
    public static int rows(int available, int presetCount) {
        // The + row plus up to three preset rows; a negative count is treated as none.
        int wanted = 1 + Math.min(Math.max(0, presetCount), MAX_PRESET_ROWS);
        // For example, available 80 gives (80 - 40) / 11 = 3 rows. Below 40 px, nothing is
        // affordable.
        int affordable = Math.max(0, (available - GRAPH_MIN_H) / ROW_H);
        return Math.min(wanted, affordable);
    }

    /** Pixel height of the whole list section (rows incl. the + row; 0 = none fits). */
    public static int height(int available, int presetCount) {
        return rows(available, presetCount) * ROW_H;
    }

    /** Preset rows visible at once (excluding the + row). */
    public static int visiblePresetRows(int available, int presetCount) {
        return Math.max(0, rows(available, presetCount) - 1);
    }

    /** {@code scrollRow} clamped to the scrollable range given {@code visiblePresetRows}. */
    public static int clampScroll(int scrollRow, int presetCount, int visiblePresetRows) {
        // For example, 5 presets with 2 visible means the list can start at row 3 at most.
        int maxStart = Math.max(0, presetCount - visiblePresetRows);
        return Math.max(0, Math.min(scrollRow, maxStart));
    }
}
