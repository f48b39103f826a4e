package com.zalletor.client.screen;

import com.zalletor.client.screen.history.CompositeCommand;
import com.zalletor.client.screen.history.DeleteKeyframeCommand;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.MoveKeyframesCommand;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.client.screen.timeline.DopeSheetRows;
import com.zalletor.client.screen.timeline.DopeSheetSelection;
import com.zalletor.client.screen.timeline.MarkerClusters;
import com.zalletor.client.screen.timeline.TimelinePanelLayout;
import com.zalletor.client.screen.timeline.TimelineView;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.ClipDuration;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BoneType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * The editor's bottom panel: the transport, the ruler with the main playhead, the event lane
 * and the dope sheet of the open clip. Canvas pixels throughout, rows as {@link
 * TimelinePanelLayout} stacks them. The event lane is left for the Events page to fill.
 */
final class TimelinePanel {

    /** The bone-name column, and the gap either side of the tracks. */
    static final int NAMES_W = 132, PAD = 12;
    /** How near a key must be, in pixels, to be grabbed. */
    static final int KEY_REACH = 4;

    private final AnimationEditorScreen editor;
    final TimelineView view = new TimelineView();
    final DopeSheetRows rows = new DopeSheetRows();
    /** The selected keys; {@link #primary} is the one the inspector edits. */
    final LinkedHashSet<KeyframeRef> keys = new LinkedHashSet<>();
    Keyframe primary;
    int panelH = TimelinePanelLayout.DEFAULT_PANEL_H;
    /** Scrubbing and key moves land on multiples of this many frames. */
    int snapFrames = 1;

    private enum Drag { NONE, SCRUB, DIVIDER, MOVE, BOX, PAN }
    private Drag drag = Drag.NONE;
    private double pressX, pressY, boxX, boxY;
    private int pressContentY;
    /** The keys being moved, with the times they had when the move began. */
    private Map<Keyframe, Float> moving;
    private Set<KeyframeRef> boxBefore;
    private DopeSheetSelection.Mode boxMode;

    TimelinePanel(AnimationEditorScreen editor) {
        this.editor = editor;
    }

    TimelinePanelLayout layout() {
        return TimelinePanelLayout.of(panelH, (int) editor.canvas.height());
    }

    /** Time to x over the tracks, for the view as it is now. */
    TimelineView.Mapping mapping() {
        return view.mapping(NAMES_W + PAD, (int) editor.canvas.width() - NAMES_W - PAD * 2,
            editor.clip.getDuration());
    }

    /** The event lane over the tracks, {x, y, w, h}: the Events page draws the clip's events in it. */
    float[] eventLane() {
        TimelineView.Mapping m = mapping();
        return new float[]{m.tracksX(), layout().eventTrackY(), m.tracksW(), TimelinePanelLayout.EVENT_H};
    }

    private static final String[] CONTROLS = {"", "Key", "Snap", "Whole clip"};

    /** Transport control i: play/pause, Key, the snap interval, the whole clip in view. */
    float[] control(int i) {
        float y = layout().topControlsY() + 1;
        return switch (i) {
            case 0 -> new float[]{8, y, 16, 14};
            case 1 -> new float[]{NAMES_W + PAD, y, 36, 14};
            case 2 -> new float[]{NAMES_W + PAD + 42, y, 48, 14};
            default -> new float[]{editor.canvas.width() - PAD - 64, y, 64, 14};
        };
    }

    private int scroll(TimelinePanelLayout l) {
        return rows.scrollRow(rows.visibleRows().size(), l.visibleRowCount());
    }

    /** The sheet row under y, as {@link DopeSheetSelection#rowBones} counts them (0 = summary), or -1. */
    private int sheetRow(TimelinePanelLayout l, int y) {
        if (l.isOnSummary(y)) return 0;
        int slot = l.rowSlotAt(y);
        int k = slot < 0 ? -1 : scroll(l) + slot;
        // Slot k among the visible rows is sheet row k + 1, since 0 is the summary.
        return k < 0 || k >= rows.visibleRows().size() ? -1 : k + 1;
    }

    /** The keys drawn within reach of x on a sheet row. */
    private List<KeyframeRef> keysAt(int row, double x, TimelineView.Mapping m) {
        if (row < 0) return List.of();
        // KEY_REACH pixels either side of x become a time range, so the reach stays 4 px at any
        // zoom.
        return new ArrayList<>(DopeSheetSelection.collectOnBones(DopeSheetSelection.rowBones(rows.visibleRows()).get(row),
            m.timeAt(x - KEY_REACH), m.timeAt(x + KEY_REACH), editor.clip));
    }

    /** Drops the selection: a new clip or a history step that took the keys away. */
    void clearKeys() {
        keys.clear();
        primary = null;
    }

    // ------------------------------------------------------------------ paint

    void render(GuiGraphics g, double mx, double my) {
        VirtualCanvas canvas = editor.canvas;
        TimelinePanelLayout l = layout();
        TimelineView.Mapping m = mapping();
        AnimationClip clip = editor.clip;
        float w = canvas.width();
        int a = Tokens.ACCENT_ANIMATE;

        VirtualCanvas.fill(g, 0, l.topControlsY(), w, l.panelH(), Tokens.STAGE_BG);
        VirtualCanvas.fill(g, 0, l.topControlsY(), w, 1, Tokens.STAGE_HAIRLINE);

        // Transport: play, the playhead's time, then the controls.
        float[] play = control(0);
        AnimationEditorScreen.playGlyph(g, play, editor.playing, a);
        canvas.text(g, String.format(Locale.ROOT, "%.2f / %.2f s", editor.time, clip.getDuration()),
            30, play[1] + 7, 9, Tokens.TEXT_SECONDARY);
        for (int i = 1; i < CONTROLS.length; i++)
            editor.button(g, control(i), i == 2 ? "Snap " + snapFrames + "f" : CONTROLS[i], false, mx, my);

        // The ruler: labelled steps, and frame ticks once they are far enough apart.
        float step = TimelineView.labelStep(m, 48);
        if (TimelineView.frameTicksVisible(m, 4)) {
            // Ticks every 0.05 s, from the first such multiple at or after the view's start.
            for (float t = (float) Math.ceil(m.start() * 20) / 20f; t <= m.end(); t += 0.05f)
                VirtualCanvas.fill(g, m.xAt(t), l.rulerY() + TimelinePanelLayout.RULER_H - 2, 1, 2, Tokens.TEXT_FAINT);
        }
        // The 1e-4 margins keep a label that falls exactly on the view's start or end from being
        // lost to float rounding.
        for (float t = (float) Math.ceil(m.start() / step - 1e-4f) * step; t <= m.end() + 1e-4f; t += step) {
            int x = m.xAt(t);
            VirtualCanvas.fill(g, x, l.rulerY(), 1, TimelinePanelLayout.RULER_H, Tokens.STAGE_HAIRLINE);
            canvas.text(g, trim(t) + "s", x + 2, l.rulerY() + 4, 7, Tokens.TEXT_CAPTION);
        }

        // The event lane, filled by the Events page.
        VirtualCanvas.fill(g, eventLane(), Tokens.BG_CARD);
        canvas.text(g, "Events", 8, l.eventTrackY() + 5, 8, Tokens.TEXT_CAPTION);

        // The summary row: every key of the clip, close ones gathered under one marker.
        VirtualCanvas.fill(g, 0, l.summaryY(), w, TimelinePanelLayout.ROW_H, Tokens.BG_PANEL);
        canvas.text(g, rows.isAllCollapsed() ? "▸ All parts" : "▾ All parts", 8, l.summaryY() + 5.5f, 8, Tokens.TEXT_SECONDARY);
        float sy = l.summaryY() + TimelinePanelLayout.ROW_H / 2f;
        float[] times = MarkerClusters.distinctVisibleTimes(clip.getTracks().values(), m);
        for (MarkerClusters.Cluster c : MarkerClusters.cluster(times, m, 5)) {
            if (!c.isSingle()) VirtualCanvas.fill(g, m.xAt(c.firstTime()), sy - 2, m.xAt(c.lastTime()) - m.xAt(c.firstTime()), 4, Tokens.TEXT_SECONDARY);
            diamond(g, m.xAt(c.firstTime()), sy, 3.5f, Tokens.TEXT_SECONDARY);
        }

        // One row a bone, in the model's tree, folded where the user folded it.
        List<DopeSheetRows.Row> visible = rows.visibleRows();
        boolean[][] guides = DopeSheetRows.treeGuides(visible);
        int first = scroll(l);
        // The selected part's row, or the folded row it is under.
        int lit = editor.selected == null ? -1 : DopeSheetSelection.rowIndexOf(editor.selected, visible) - 1;
        // Only the rows that fit are drawn, from the scroll row down.
        for (int s = 0; s < l.visibleRowCount() && first + s < visible.size(); s++) {
            DopeSheetRows.Row row = visible.get(first + s);
            int y = l.rowSlotY(s);
            float mid = y + TimelinePanelLayout.ROW_H / 2f;
            if (first + s == lit) VirtualCanvas.fill(g, 0, y, w, TimelinePanelLayout.ROW_H, Tokens.BG_ROW_SELECTED);
            for (int c = 1; c <= row.depth(); c++) {
                float gx = 8 + (c - 1) * 8 + 3;
                // A guide runs the full row height where the tree continues below. At the row's
                // own depth without one, a half line ends at the elbow.
                if (guides[first + s][c]) VirtualCanvas.fill(g, gx, y, 1, TimelinePanelLayout.ROW_H, Tokens.STAGE_HAIRLINE);
                else if (c == row.depth()) VirtualCanvas.fill(g, gx, y, 1, TimelinePanelLayout.ROW_H / 2f, Tokens.STAGE_HAIRLINE);
                if (c == row.depth()) VirtualCanvas.fill(g, gx, mid, 4, 1, Tokens.STAGE_HAIRLINE);
            }
            float nx = indent(row);
            if (row.hasChildren()) canvas.text(g, row.collapsed() ? "▸" : "▾", nx, mid, 8, Tokens.TEXT_CAPTION);
            canvas.text(g, row.bone().getDisplayName(), nx + 9, mid, 8,
                first + s == lit ? Tokens.TEXT_PRIMARY : Tokens.TEXT_SECONDARY);
            List<BoneType> bones = new ArrayList<>(List.of(row.bone()));
            // A folded row shows its descendants' keys too, so nothing hidden goes unseen.
            if (row.collapsed()) bones.addAll(DopeSheetRows.descendantsOf(row.bone()));
            for (BoneType bone : bones) {
                for (Keyframe k : clip.getTrack(bone).getKeyframes()) {
                    int x = m.xAt(k.time);
                    if (!m.containsX(x)) continue;
                    boolean on = keys.contains(new KeyframeRef(bone, k));
                    // The primary key draws white over the selected colour.
                    diamond(g, x, mid, 3.5f, k == primary ? Tokens.WHITE : on ? a : Tokens.TEXT_META);
                }
            }
        }

        // The marquee, then the playhead over everything.
        if (drag == Drag.BOX) {
            float[] box = {(float) Math.min(pressX, boxX), (float) Math.min(pressY, boxY),
                (float) Math.abs(boxX - pressX), (float) Math.abs(boxY - pressY)};
            VirtualCanvas.fill(g, box, Tokens.MARQUEE_FILL);
            VirtualCanvas.outline(g, box, a);
        }
        int px = m.xAt(editor.time);
        if (m.containsX(px)) {
            VirtualCanvas.fill(g, px, l.rulerY(), 1, l.rowsBottomY() - l.rulerY(), Tokens.PLAYHEAD);
            VirtualCanvas.fill(g, px - 3, l.rulerY(), 7, 4, Tokens.PLAYHEAD);
        }
    }

    private static float indent(DopeSheetRows.Row row) {
        return 8 + row.depth() * 8;
    }

    /** Seconds as a short label: two decimals at most, no trailing zeros. */
    static String trim(float t) {
        // Adding 0f turns -0.0 into 0.0, so no "-0" label. 1.50 reads "1.5", and 2.00 reads "2".
        String s = String.format(Locale.ROOT, "%.2f", t + 0f);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** A key's or a moment's marker: a diamond reaching {@code r} from its centre. */
    static void diamond(GuiGraphics g, float x, float y, float r, int colour) {
        VirtualCanvas.quad(g, x, y - r, x + r, y, x, y + r, x - r, y, colour, colour, colour, colour);
    }

    // ------------------------------------------------------------------ input

    boolean mouseClicked(double mx, double my, int button) {
        TimelinePanelLayout l = layout();
        int y = (int) my;
        // The press counts from 3 px above the controls, so the divider's edge is reachable.
        if (y < l.topControlsY() - 3) return false;
        pressX = mx;
        pressY = my;
        if (button == 2) drag = Drag.PAN;
        // Non-left buttons are still consumed inside the panel; middle has started a pan.
        if (button != 0) return true;
        if (l.isOnDivider(y)) drag = Drag.DIVIDER;
        else if (y < l.trackAreaY()) pressControl(mx, my);
        else if (mx < NAMES_W) pressName(l, mx, y);
        else if (l.isOnScrubStrip(y)) {
            drag = Drag.SCRUB;
            scrub(mx);
        } else pressSheet(l, mx, y);
        return true;
    }

    private void pressControl(double mx, double my) {
        if (VirtualCanvas.in(control(0), mx, my)) editor.togglePlay();
        else if (VirtualCanvas.in(control(1), mx, my)) editor.animate.keySelected();
        else if (VirtualCanvas.in(control(3), mx, my)) view.showWholeClip();
        else if (VirtualCanvas.in(control(2), mx, my)) {
            List<PopMenu.Item> items = new ArrayList<>();
            items.add(PopMenu.Item.header("Snap to"));
            for (int frames : ClipDuration.snapIntervals())
                items.add(PopMenu.Item.toggle(frames + (frames == 1 ? " frame" : " frames"), null,
                    () -> snapFrames == frames, () -> snapFrames = frames));
            float[] r = control(2);
            editor.menu.open((int) r[0], (int) (r[1] + r[3] + 2), 90, Tokens.ACCENT_ANIMATE, items);
        }
    }

    private void pressName(TimelinePanelLayout l, double mx, int y) {
        int row = sheetRow(l, y);
        // The summary folds or unfolds every row; -1 does nothing.
        if (row == 0) rows.toggleAllCollapsed();
        if (row <= 0) return;
        DopeSheetRows.Row r = rows.visibleRows().get(row - 1);
        // A press on a parent's arrow, up to 8 px past its indent, folds it. A press further right
        // selects the bone.
        if (r.hasChildren() && mx < indent(r) + 8) rows.toggleCollapsed(r.bone());
        else editor.select(r.bone());
    }

    /** A press on the sheet: on a key it selects and starts moving, elsewhere it starts a marquee. */
    private void pressSheet(TimelinePanelLayout l, double mx, int y) {
        int row = sheetRow(l, y);
        List<KeyframeRef> hit = keysAt(row, mx, mapping());
        boolean ctrl = Screen.m_96637_(), shift = Screen.m_96638_();
        if (hit.isEmpty()) {
            // Ctrl toggles even when Shift is held too.
            boxMode = ctrl ? DopeSheetSelection.Mode.TOGGLE
                : shift ? DopeSheetSelection.Mode.ADD : DopeSheetSelection.Mode.REPLACE;
            // The selection at the press, so each drag step recombines from it instead of
            // compounding.
            boxBefore = new LinkedHashSet<>(keys);
            // The press's content y is fixed with the scroll at the press, so the band's top stays
            // on its row.
            pressContentY = l.contentYAt(y, scroll(l), rows.visibleRows().size());
            drag = Drag.BOX;
            // Applied at once: a plain click on empty space in REPLACE mode boxes nothing and
            // clears the selection.
            boxTo(mx, pressY);
            return;
        }
        if (row > 0) editor.select(rows.visibleRows().get(row - 1).bone());
        if (ctrl) {
            // A Ctrl press only toggles; it starts no move.
            setKeys(DopeSheetSelection.combine(keys, new LinkedHashSet<>(hit), DopeSheetSelection.Mode.TOGGLE));
            return;
        }
        if (shift) keys.addAll(hit);
        else if (!keys.containsAll(hit)) setKeys(hit);
        primary = hit.get(0).keyframe;
        moving = new LinkedHashMap<>();
        // Every selected key with its starting time; moves are applied from these, never from the
        // previous drag step.
        for (KeyframeRef r : keys) moving.put(r.keyframe, r.keyframe.time);
        drag = Drag.MOVE;
    }

    /** Selects these keys; the last is the one the inspector edits. */
    void setKeys(Set<KeyframeRef> next) {
        keys.clear();
        keys.addAll(next);
        primary = null;
        // The primary ends as the last key in the set's order, or null when it is empty.
        for (KeyframeRef r : keys) primary = r.keyframe;
    }

    private void setKeys(List<KeyframeRef> next) {
        setKeys(new LinkedHashSet<>(next));
    }

    private void scrub(double mx) {
        editor.seek(ClipDuration.snapToFrames(mapping().timeAt(mx), snapFrames));
    }

    /** dx in canvas pixels. */
    void mouseDragged(double mx, double my, double dx) {
        float duration = editor.clip.getDuration();
        switch (drag) {
            case SCRUB -> scrub(mx);
            // The panel's height follows the cursor's distance from the canvas bottom, clamped by
            // the layout.
            case DIVIDER -> panelH = TimelinePanelLayout.clampPanelHeight(
                (int) (editor.canvas.height() - my), (int) editor.canvas.height());
            case PAN -> view.panByPixels(mapping(), dx, duration);
            // The delta is from the press, not the last step, so snapping applies to the whole
            // move.
            case MOVE -> moveKeys(mapping().timeAt(mx) - mapping().timeAt(pressX));
            case BOX -> boxTo(mx, my);
            default -> { }
        }
    }

    /** Shifts the moving keys by a snapped delta, kept inside the clip, and the pose with them. */
    private void moveKeys(float delta) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float t : moving.values()) {
            lo = Math.min(lo, t);
            hi = Math.max(hi, t);
        }
        // The snapped delta is clamped so no key leaves 0..duration. Duration 2, keys 0.5 to 1.8,
        // delta 0.4 gives d 0.2. The clamped value may fall off the snap grid.
        float d = Math.max(-lo, Math.min(editor.clip.getDuration() - hi, ClipDuration.snapToFrames(delta, snapFrames)));
        moving.forEach((k, t) -> k.time = t + d);
        // Moves can reorder keys in a track, so every track is sorted again.
        editor.clip.getTracks().values().forEach(t -> t.sortKeyframes());
        // Seeks to the same time to evaluate the pose with the moved keys.
        editor.seek(editor.time);
    }

    private void boxTo(double mx, double my) {
        boxX = mx;
        boxY = my;
        TimelinePanelLayout l = layout();
        TimelineView.Mapping m = mapping();
        List<List<BoneType>> bones = DopeSheetSelection.rowBones(rows.visibleRows());
        int[] band = DopeSheetSelection.rowsInBand(pressContentY,
            l.contentYAt((int) my, scroll(l), rows.visibleRows().size()), TimelinePanelLayout.ROW_H, bones.size());
        Set<KeyframeRef> boxed = band == null ? Set.of()
            : DopeSheetSelection.collect(bones, band[0], band[1], m.timeAt(pressX), m.timeAt(mx), editor.clip);
        setKeys(DopeSheetSelection.combine(boxBefore, boxed, boxMode));
    }

    void mouseReleased() {
        if (drag == Drag.MOVE) {
            // The whole move is one step; the keys stand where the drag left them, and a key dropped on another takes its place.
            MoveKeyframesCommand move = new MoveKeyframesCommand(moving, editor.clip.getTracks().values());
            List<EditorCommand> steps = new ArrayList<>();
            for (BoneTrack track : editor.clip.getTracks().values())
                for (Keyframe k : track.getKeyframes())
                    if (!moving.containsKey(k) && track.getKeyframes().stream()
                            .anyMatch(m -> moving.containsKey(m) && Math.abs(m.time - k.time) < 1e-4f))
                        steps.add(new DeleteKeyframeCommand(track, k));
            // The deletes come first in the composite, then the move.
            steps.add(move);
            // When no key moved, nothing is recorded, the deletes included.
            if (move.movedAnything()) editor.execute(steps.size() == 1 ? move : new CompositeCommand("Move keyframes", steps));
        }
        drag = Drag.NONE;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        TimelinePanelLayout l = layout();
        if (my < l.topControlsY()) return false;
        float duration = editor.clip.getDuration();
        // Wheel up scrolls the bone list up one row.
        if (mx < NAMES_W) rows.scrollBy(delta > 0 ? -1 : 1, rows.visibleRows().size(), l.visibleRowCount());
        else if (Screen.m_96638_()) view.panBySpanFraction(mapping(), -delta * 0.1, duration);
        else view.zoomAround(mapping(), mx, delta, duration);
        return true;
    }
}
