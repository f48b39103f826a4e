/*
 * Draws the Animate editor's right-hand column and turns presses, drags, wheel turns and typed
 * keys on it into edits of the open clip, the posed part or the easing of keys. Each rectangle is
 * worked out from the canvas width, a row number and the top of the timeline's controls, and
 * painting and hit testing use the same rectangles, so what is clicked is what was drawn. Part
 * sliders run begin, then live on each drag, then end on release, and blend sliders hold their
 * value in a draft until release. A curve handle drag changes keys on every move, and on release
 * becomes one history step built from the easing saved at the press. The user's presets are loaded
 * on first use and dropped after a save or delete so that the folder is read again.
 */
package com.zalletor.client.screen;

import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.SetClipBlendCommand;
import com.zalletor.client.screen.history.SetClipDurationCommand;
import com.zalletor.client.screen.history.SetKeyframeEasingCommand;
import com.zalletor.client.screen.history.ToggleBodyAttachmentCommand;
import com.zalletor.client.screen.theme.InlineEdit;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.ClipDuration;
import com.zalletor.core.animation.EasingPreset;
import com.zalletor.core.animation.InterpolationPreset;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.EasingPresetStorage;
import com.zalletor.forge.ForgePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The Animate page's right-hand column: the clip's length, loop and blend; the selected part's
 * turn, move and body attachment; and the easing of the selected keys, or of new keys while none
 * is selected, with its curve, the presets and the user's own presets. Every edit is one step of
 * the editor's history.
 */
final class InspectorPanel {

    /**
     * Panel width, inner padding, content width (260 - 2 * 14 = 232) and row height, all in canvas
     * units.
     */
    static final float W = 260, PADX = 14, CW = W - PADX * 2, RH = 20;
    /** The inspector's rows: the easing section starts here. */
    private static final int EASING_ROW = 12;
    /** The two rows of preset chips under the curve. */
    private static final int CHIPS_H = 36;
    /** The typing target of a new preset's name. */
    private static final String PRESET_NAME = "preset";

    /** A value edited on its bar or typed, on inspector row {@code row}. */
    enum Field {
        /**
         * Each field's row places it in the column; rows 0, 2 and 5 hold the clip caption, the
         * loop and style buttons, and the part caption with its attach button.
         */
        LENGTH("Length", ClipDuration.MIN_SECONDS, ClipDuration.MAX_SECONDS, 1),
        /**
         * Blend lengths are whole ticks from 0 to 20; values are rounded before they are stored.
         */
        BLEND_IN("Blend in", 0, 20, 3), BLEND_OUT("Blend out", 0, 20, 4),
        /**
         * Turns are degrees and moves are in the pose's position units, each with a symmetric
         * range, so the bar's middle is zero.
         */
        TURN_X("Turn X", -180, 180, 6), TURN_Y("Turn Y", -180, 180, 7), TURN_Z("Turn Z", -180, 180, 8),
        MOVE_X("Move X", -2, 2, 9), MOVE_Y("Move Y", -2, 2, 10), MOVE_Z("Move Z", -2, 2, 11);

        final String label;
        final float min, max;
        final int row;

        Field(String label, float min, float max, int row) {
            this.label = label;
            this.min = min;
            this.max = max;
            this.row = row;
        }

        /**
         * Rows 6 to 11 are the turn and move fields; they need a selected part and are skipped or
         * hidden while none is selected.
         */
        boolean bone() { return row >= 6; }

        /**
         * Rows 6 to 8 are the turns, so axis() maps them to 0, 1 and 2, and the moves on rows 9 to
         * 11 also map to 0, 1 and 2.
         */
        boolean turn() { return row >= 6 && row <= 8; }

        /** x, y or z, for a part's field. */
        int axis() { return (row - 6) % 3; }
    }

    private final AnimationEditorScreen editor;
    final InlineEdit typing = new InlineEdit();
    /**
     * Which side of a key the easing edits touch; read by the curve, the preset chips and every
     * easing edit.
     */
    InterpolationEdits.Side side = InterpolationEdits.Side.SEGMENT;
    /**
     * Which channels the easing edits touch; the axis buttons only show and react while its group
     * is the move group.
     */
    InterpolationEdits.Channels channels = InterpolationEdits.Channels.ALL;
    /** How a new key is eased: what the curve edits while no key is selected. */
    final KeyframeInterpolation setting = KeyframeInterpolation.linear();

    /**
     * Null until first needed and set back to null after a save or delete, which makes presets()
     * read the folder again.
     */
    private List<EasingPreset> presets;
    /**
     * Index of the first user preset in the list; clamped on every render so a shorter list cannot
     * leave it past the end.
     */
    private int presetScroll;

    /**
     * The field whose bar is being dragged, or null; value() shows the draft only for this field.
     */
    private Field sliding;
    private SliderGesture slider;
    /** Blend ticks while their bar is dragged; set on release. */
    private Integer draft;
    /**
     * Not null only while a curve handle is dragged; mouseDragged ignores the curve while it is
     * null.
     */
    private CurveHandleGesture handle;
    /**
     * True when the drag moves the second handle (p2) rather than the first.
     */
    private boolean secondHandle;
    /**
     * Keys' easing captured at the press of a handle, or null when no key was selected, in which
     * case the drag edits the new-key setting and leaves no history step.
     */
    private Map<Keyframe, KeyframeInterpolation> easingBefore;

    InspectorPanel(AnimationEditorScreen editor) {
        this.editor = editor;
    }

    // ------------------------------------------------------------------ geometry

    private float x0() { return editor.canvas.width() - W + PADX; }

    /**
     * The column stops where the timeline's top controls begin, so its height follows the
     * timeline's layout.
     */
    private float bottom() { return editor.timeline.layout().topControlsY(); }

    /**
     * Rows are stacked under the modes bar from a 10-unit margin; row 12, the easing caption, sits
     * at MODES_H + 250.
     */
    private static float rowY(int row) { return AnimationEditorScreen.MODES_H + 10 + row * RH; }

    /**
     * The bar starts 64 units in, past the label, and is CW - 120 = 112 wide, ending 6 units
     * before the 50-wide value box.
     */
    private float[] bar(Field f) { return new float[]{x0() + 64, rowY(f.row) + 2, CW - 64 - 56, 16}; }

    float[] valueBox(Field f) { return new float[]{x0() + CW - 50, rowY(f.row) + 2, 50, 16}; }

    /**
     * Splits the length bar into chips 2 units apart; with five chips each is (112 - 8) / 5 = 20.8
     * wide and they fill the bar exactly.
     */
    private float[] lengthChip(int i) {
        float[] b = bar(Field.LENGTH);
        float w = (b[2] - 8) / 5;
        return new float[]{b[0] + i * (w + 2), b[1], w, b[3]};
    }

    /**
     * The loop toggle and the blend style button share row 2, the style button taking the width
     * from the label column to the edge.
     */
    private float[] loopBox() { return new float[]{x0(), rowY(2) + 3, 56, 14}; }

    private float[] styleBox() { return new float[]{x0() + 64, rowY(2) + 3, CW - 64, 14}; }

    /**
     * Sits on row 5, at the right of the part's caption.
     */
    private float[] attachBox() { return new float[]{x0() + CW - 70, rowY(5) + 3, 70, 14}; }

    /** Copies the inspected key's easing into how new keys ease. */
    private float[] asNewKeysBox() { return new float[]{x0() + CW - 90, rowY(EASING_ROW + 3) + 3, 90, 14}; }

    /**
     * Three equal side buttons 3 units apart: (232 - 6) / 3 is about 75.3 each, on the row under
     * the easing caption.
     */
    private float[] sideBox(int i) {
        float w = (CW - 6) / 3;
        return new float[]{x0() + i * (w + 3), rowY(EASING_ROW + 1) + 3, w, 14};
    }

    /** The channel buttons: All, Move, Turn, then the move axes X, Y, Z. */
    private float[] channelBox(int i) {
        // The group buttons are 44 wide at a 47 step; the axis buttons start 144 in, 23 wide at a
        // 26 step, so the last ends at 219, inside the 232 width.
        return i < 3 ? new float[]{x0() + i * 47, rowY(EASING_ROW + 2) + 3, 44, 14}
            : new float[]{x0() + 144 + (i - 3) * 26, rowY(EASING_ROW + 2) + 3, 23, 14};
    }

    /** The curve graph, {x, y, w, h}; shorter than {@link CurvePresetList#GRAPH_MIN_H} when it does not fit. */
    int[] graph() {
        // The graph takes what is left of the shared height once the preset list has taken its own
        // height for this many presets.
        int available = available();
        return new int[]{(int) x0(), graphTop(), (int) CW, available - CurvePresetList.height(available, presets().size())};
    }

    /**
     * The graph starts on the row under the label row, four rows below the easing caption.
     */
    private static int graphTop() { return (int) rowY(EASING_ROW + 4); }

    /** The height the curve and the user's presets share, under the section's buttons. */
    private int available() { return (int) bottom() - 8 - graphTop() - CHIPS_H; }

    /** The user's preset rows that fit, the + row last; none when nothing fits. */
    private int listRows() { return CurvePresetList.rows(available(), presets().size()); }

    /**
     * Built-in preset chips, four to a row, each (232 - 9) / 4 = 55.75 wide; the row index i / 4
     * drops each further four chips 16 units lower, so two rows take 34 of the 36 units kept for
     * them.
     */
    float[] chip(int i) {
        int[] gr = graph();
        float w = (CW - 9) / 4;
        return new float[]{x0() + (i % 4) * (w + 3), gr[1] + gr[3] + 4 + (i / 4) * 16, w, 14};
    }

    /** Row j of the user's presets; the last visible row is the + row. */
    private float[] listRow(int j) {
        // The list starts below the chip area, so it moves down as the graph grows.
        int[] gr = graph();
        return new float[]{x0(), gr[1] + gr[3] + CHIPS_H + j * CurvePresetList.ROW_H, CW, CurvePresetList.ROW_H};
    }

    // ------------------------------------------------------------------ state

    /** The user's own presets, read from their folder when first needed. */
    private List<EasingPreset> presets() {
        // Each name the folder lists is loaded in turn, and a preset that loads as null is left
        // out instead of failing the whole list.
        if (presets == null) {
            presets = new ArrayList<>();
            File dir = ForgePaths.getEasingPresetDirectory();
            for (String name : EasingPresetStorage.listPresets(dir)) {
                EasingPreset p = EasingPresetStorage.loadPreset(name, dir);
                if (p != null) presets.add(p);
            }
        }
        return presets;
    }

    /**
     * The keyframes of the timeline's selected keys, in the order the timeline holds them; empty
     * means easing edits go to the new-key setting.
     */
    private List<Keyframe> targets() {
        List<Keyframe> out = new ArrayList<>();
        for (KeyframeRef r : editor.timeline.keys) out.add(r.keyframe);
        return out;
    }

    /** The curve the easing section shows: the inspected key's, or the new-key setting. */
    private InspectorSelection.Interpolation shown() {
        // The primary key may be null while nothing is selected; the neighbours and setting are
        // passed so InspectorSelection can pick what to show.
        Keyframe k = editor.timeline.primary;
        AnimationClip clip = editor.clip;
        return InspectorSelection.shown(k, InterpolationEdits.previousKeyframe(clip, k),
            InterpolationEdits.nextKeyframe(clip, k), setting, side, channels);
    }

    /**
     * The number a field shows: the clip's length in seconds, its blend ticks, or the selected
     * part's turn or move.
     */
    private float value(Field f) {
        AnimationClip clip = editor.clip;
        return switch (f) {
            case LENGTH -> clip.getDuration();
            case BLEND_IN, BLEND_OUT -> {
                Integer ticks = f == Field.BLEND_IN ? clip.getBlendInTicks() : clip.getBlendOutTicks();
                // While this blend bar is dragged the draft wins; otherwise the clip's own ticks,
                // and when those are null the default ticks of the clip's blend style.
                yield draft != null && sliding == f ? draft : ticks != null ? ticks : clip.getBlendStyle().defaultTicks;
            }
            default -> {
                // Only called for part fields while a part is selected; render, mouseClicked and
                // commitTyping each check that first.
                Transform t = editor.pose.getBone(editor.selected).getLocalTransform();
                // Turns come from the animate mode's shown triple rather than the transform; moves
                // are read from the local position.
                yield f.turn() ? editor.animate.shownTriple().get(f.axis()) : t.position.get(f.axis());
            }
        };
    }

    private String valueText(Field f) {
        // Adding 0f turns -0.0 into 0.0, so a zero never prints with a minus sign.
        float v = value(f) + 0f;
        return switch (f) {
            // Length shows two decimals, for example 1.50 s; blends show rounded ticks; turns show
            // one decimal in degrees; moves show three decimals.
            case LENGTH -> String.format(Locale.ROOT, "%.2f s", v);
            case BLEND_IN, BLEND_OUT -> Math.round(v) + " t";
            case TURN_X, TURN_Y, TURN_Z -> String.format(Locale.ROOT, "%.1f°", v);
            default -> String.format(Locale.ROOT, "%.3f", v);
        };
    }

    // ------------------------------------------------------------------ paint

    void render(GuiGraphics g, double mx, double my) {
        VirtualCanvas canvas = editor.canvas;
        float x = x0(), top = AnimationEditorScreen.MODES_H;
        // Card fill and a 1-unit hairline along its left edge, from the modes bar down to the
        // timeline.
        VirtualCanvas.fill(g, x - PADX, top, W, bottom() - top, Tokens.BG_CARD);
        VirtualCanvas.fill(g, x - PADX, top, 1, bottom() - top, Tokens.STAGE_HAIRLINE);

        caption(g, "CLIP", 0);
        field(g, Field.LENGTH, mx, my);
        float[] lengths = ClipDuration.presets();
        for (int i = 0; i < lengths.length; i++)
            editor.button(g, lengthChip(i), TimelinePanel.trim(lengths[i]), Math.abs(editor.clip.getDuration() - lengths[i]) < 1e-4f, mx, my);
        editor.button(g, loopBox(), "Loop", editor.clip.isLoop(), mx, my);
        BlendStyle style = editor.clip.getBlendStyleSetting();
        // A null style setting means the clip uses the default style, shown as "default".
        editor.button(g, styleBox(), "Blend: " + (style == null ? "default" : style.jsonName), false, mx, my);
        field(g, Field.BLEND_IN, mx, my);
        field(g, Field.BLEND_OUT, mx, my);

        BoneType bone = editor.selected;
        // The caption on row 5 names the selected part, or reads PART when none is selected.
        caption(g, bone == null ? "PART" : bone.getDisplayName().toUpperCase(Locale.ROOT), 5);
        if (bone == null) {
            canvas.text(g, "Pick a part in the view or the sheet", x, rowY(6) + RH / 2, 9, Tokens.TEXT_CAPTION);
        } else {
            // The attach button only appears for parts in the attachable set, and is lit while the
            // clip has that part attached.
            if (BodyAttachment.ATTACHABLE.contains(bone))
                editor.button(g, attachBox(), "On body", editor.clip.getAttachedToBody().contains(bone), mx, my);
            for (Field f : Field.values()) if (f.bone()) field(g, f, mx, my);
        }

        // Easing: what the selected keys ease with, or new keys while none is selected.
        InspectorSelection.Interpolation shown = shown();
        int count = editor.timeline.keys.size();
        caption(g, "EASING", EASING_ROW);
        // Reads, for example, "3 keys · " followed by the shown curve's label, or "New keys" while
        // no key is selected.
        canvas.text(g, (count == 0 ? "New keys" : count == 1 ? "1 key" : count + " keys") + " · " + shown.label(),
            x, rowY(EASING_ROW + 3) + RH / 2, 9, Tokens.TEXT_SECONDARY);
        // Only offered while a primary key exists, since it copies that key's easing.
        if (editor.timeline.primary != null) editor.button(g, asNewKeysBox(), "Use for new keys", false, mx, my);
        InterpolationEdits.Side[] sides = InterpolationEdits.Side.values();
        for (int i = 0; i < sides.length; i++) editor.button(g, sideBox(i), sides[i].label(), side == sides[i], mx, my);
        InterpolationEdits.Channels[] parts = InterpolationEdits.Channels.parts();
        // Group buttons light by the channels' group, so the move group stays lit while one of its
        // axes is picked.
        for (int i = 0; i < parts.length; i++) editor.button(g, channelBox(i), parts[i].label(), channels.partsGroup() == parts[i], mx, my);
        // The axis buttons are drawn only under the move group; mouseClicked checks the same
        // condition, so hidden axis buttons cannot be clicked.
        if (channels.partsGroup() == InterpolationEdits.Channels.POSITION) {
            InterpolationEdits.Channels[] axes = InterpolationEdits.Channels.axes();
            for (int i = 0; i < axes.length; i++) editor.button(g, channelBox(3 + i), axes[i].label(), channels == axes[i], mx, my);
        }

        int[] gr = graph();
        // The curve is left out when the graph is shorter than its minimum; the chips and the list
        // are still drawn under the space it keeps.
        if (gr[3] >= CurvePresetList.GRAPH_MIN_H) drawCurve(g, gr, shown);
        InterpolationPreset[] builtIn = InterpolationPreset.values();
        for (int i = 0; i < builtIn.length; i++)
            editor.button(g, chip(i), builtIn[i].label(), InspectorSelection.lit(shown, builtIn[i], side), mx, my);
        int rows = listRows();
        // The last visible row is the + row, so only rows - 1 rows show presets and the scroll is
        // clamped against that count.
        presetScroll = CurvePresetList.clampScroll(presetScroll, presets().size(), rows - 1);
        for (int j = 0; j < rows; j++) {
            float[] r = listRow(j);
            boolean plus = j == rows - 1, hov = VirtualCanvas.in(r, mx, my);
            if (hov) VirtualCanvas.fill(g, r, Tokens.BG_ROW_HOVER);
            // While a preset name is being typed, the typing box takes the place of the + row.
            if (plus && typing.editing(PRESET_NAME))
                typing.render(g, Minecraft.m_91087_().f_91062_, (int) r[0], (int) r[1], (int) r[2], (int) r[3]);
            else canvas.text(g, plus ? "+ Save this curve" : presets().get(presetScroll + j).name(),
                r[0] + 4, r[1] + r[3] / 2, 8, plus ? Tokens.TEXT_CAPTION : hov ? Tokens.TEXT_PRIMARY : Tokens.TEXT_SECONDARY);
        }
    }

    private void caption(GuiGraphics g, String text, int row) {
        editor.canvas.spaced(g, text, x0(), rowY(row) + RH / 2, 8, 0.16f, Tokens.TEXT_CAPTION);
    }

    private void field(GuiGraphics g, Field f, double mx, double my) {
        // The vertical middle of the field's row; the label, bar and value box all centre on it.
        float mid = rowY(f.row) + RH / 2;
        editor.canvas.text(g, f.label, x0(), mid, 9, Tokens.TEXT_SECONDARY);
        // Length has chips in place of a bar, so it gets no bar.
        if (f != Field.LENGTH) {
            // Position of the value along its range, for example a 90 degree turn gives (90 + 180)
            // / 360 = 0.75.
            float at = (value(f) - f.min) / (f.max - f.min);
            // Signed ranges pass 0.5, where zero sits on their symmetric range, and the others
            // pass 0; the bar is full accent while it is dragged and dimmed to alpha 160
            // otherwise.
            AnimationEditorScreen.valueBar(g, bar(f), mid, f.min < 0 ? 0.5f : 0, at,
                sliding == f ? Tokens.ACCENT_ANIMATE : VirtualCanvas.alpha(Tokens.ACCENT_ANIMATE, 160));
        }
        editor.valueBox(g, valueBox(f), typing, f, valueText(f), mid, Tokens.ACCENT_ANIMATE, mx, my);
    }

    /** The curve from (0, 0) to (1, 1), its handles, and a step for a hold. */
    private void drawCurve(GuiGraphics g, int[] gr, InspectorSelection.Interpolation s) {
        int a = Tokens.ACCENT_ANIMATE;
        VirtualCanvas.fill(g, gr[0], gr[1], gr[2], gr[3], Tokens.SURFACE_SUNKEN);
        // Hairlines at the heights of output 0 and 1, the curve's start and end levels.
        VirtualCanvas.fill(g, gr[0], CurveGraph.yf(gr, 0), gr[2], 1, Tokens.STAGE_HAIRLINE);
        VirtualCanvas.fill(g, gr[0], CurveGraph.yf(gr, 1), gr[2], 1, Tokens.STAGE_HAIRLINE);
        float x0 = CurveGraph.xf(gr, 0), y0 = CurveGraph.yf(gr, 0), x1 = CurveGraph.xf(gr, 1), y1 = CurveGraph.yf(gr, 1);
        // A hold stays flat at 0 until the end, then jumps straight up to 1.
        if (s.hold()) {
            VirtualCanvas.line(g, x0, y0, x1, y0, 1.5f, a);
            VirtualCanvas.line(g, x1, y0, x1, y1, 1.5f, a);
            return;
        }
        float px = x0, py = y0;
        // Samples the cubic Bezier with end points (0, 0) and (1, 1) at 32 steps, where the start
        // point's term drops out; at t = 0.5 each coordinate is 0.375 * p1 + 0.375 * p2 + 0.125.
        for (int i = 1; i <= 32; i++) {
            float t = i / 32f, u = 1 - t;
            float cx = CurveGraph.xf(gr, 3 * u * u * t * s.p1x() + 3 * u * t * t * s.p2x() + t * t * t);
            float cy = CurveGraph.yf(gr, 3 * u * u * t * s.p1y() + 3 * u * t * t * s.p2y() + t * t * t);
            VirtualCanvas.line(g, px, py, cx, cy, 1.5f, a);
            px = cx;
            py = cy;
        }
        float h1x = CurveGraph.xf(gr, s.p1x()), h1y = CurveGraph.yf(gr, s.p1y());
        float h2x = CurveGraph.xf(gr, s.p2x()), h2y = CurveGraph.yf(gr, s.p2y());
        // Each handle is drawn joined to its own end point: p1 to the start, p2 to the end.
        VirtualCanvas.line(g, x0, y0, h1x, h1y, 1, Tokens.TEXT_META);
        VirtualCanvas.line(g, x1, y1, h2x, h2y, 1, Tokens.TEXT_META);
        // Only handles the shown selection lets one edit get a dot; pressCurve uses the same
        // checks.
        if (s.p1Editable()) VirtualCanvas.ellipse(g, h1x, h1y, 3, 3, Tokens.WHITE);
        if (s.p2Editable()) VirtualCanvas.ellipse(g, h2x, h2y, 3, 3, Tokens.WHITE);
    }

    // ------------------------------------------------------------------ input

    boolean mouseClicked(double mx, double my, int button) {
        float x = x0();
        // Presses left of the card or below the column are not the panel's and return false so
        // other parts of the screen can take them.
        if (mx < x - PADX || my >= bottom()) return false;
        int rows = listRows();
        if (button == 1) {
            // A right click takes one of the user's presets away.
            for (int j = 0; j < rows - 1; j++) {
                if (!VirtualCanvas.in(listRow(j), mx, my)) continue;
                EasingPreset p = presets().get(presetScroll + j);
                EasingPresetStorage.deletePreset(p.name(), ForgePaths.getEasingPresetDirectory());
                presets = null;
                editor.message("Removed the preset " + p.name());
            }
            // Right clicks inside the panel are always used up, whether or not they hit a preset.
            return true;
        }
        // Buttons other than left and right are used up without any effect.
        if (button != 0) return true;
        BoneType bone = editor.selected;
        for (Field f : Field.values()) {
            // Part fields are not drawn while no part is selected, so they must not react either.
            if (f.bone() && bone == null) continue;
            if (VirtualCanvas.in(valueBox(f), mx, my)) {
                // The value box opens empty for typing instead of showing the current value.
                typing.start(f, "");
                return true;
            }
            if (f != Field.LENGTH && VirtualCanvas.in(bar(f), mx, my)) {
                sliding = f;
                float[] b = bar(f);
                // The gesture maps the bar's x range to the field's range; begin grabs the pose
                // for part fields, and the immediate drag jumps the value to where the bar was
                // pressed.
                slider = new SliderGesture(f.min, f.max, (int) b[0], (int) b[2]);
                begin(f);
                mouseDragged(mx, my);
                return true;
            }
        }
        float[] lengths = ClipDuration.presets();
        // The buttons below do not return early; their rectangles do not overlap, so at most one
        // of them acts on a press.
        for (int i = 0; i < lengths.length; i++) if (VirtualCanvas.in(lengthChip(i), mx, my)) setDuration(lengths[i]);
        if (VirtualCanvas.in(loopBox(), mx, my)) toggleLoop();
        if (VirtualCanvas.in(styleBox(), mx, my)) openStyleMenu();
        if (bone != null && BodyAttachment.ATTACHABLE.contains(bone) && VirtualCanvas.in(attachBox(), mx, my)) {
            // The toggle takes the pivot the preview gives for the part on the body; seeking to
            // the same time afterwards works the shown pose out again from the changed clip.
            editor.execute(new ToggleBodyAttachmentCommand(editor.clip, bone, editor.animate.preview.pivotFromBody(bone)));
            editor.seek(editor.time);
        }
        InterpolationEdits.Side[] sides = InterpolationEdits.Side.values();
        for (int i = 0; i < sides.length; i++) if (VirtualCanvas.in(sideBox(i), mx, my)) side = sides[i];
        InterpolationEdits.Channels[] parts = InterpolationEdits.Channels.parts();
        // Picking a group sets channels to it, so a picked axis is lost; the axis check below then
        // uses the group just set.
        for (int i = 0; i < parts.length; i++) if (VirtualCanvas.in(channelBox(i), mx, my)) channels = parts[i];
        if (channels.partsGroup() == InterpolationEdits.Channels.POSITION) {
            InterpolationEdits.Channels[] axes = InterpolationEdits.Channels.axes();
            for (int i = 0; i < axes.length; i++) if (VirtualCanvas.in(channelBox(3 + i), mx, my)) channels = axes[i];
        }
        Keyframe primary = editor.timeline.primary;
        if (primary != null && VirtualCanvas.in(asNewKeysBox(), mx, my)) {
            // Copies the primary key's segment up to its next key into the setting, without a
            // history step.
            InterpolationEdits.segmentIntoSetting(setting, primary, InterpolationEdits.nextKeyframe(editor.clip, primary));
            editor.message("New keys ease as this one");
        }
        // Called on every left press; it returns at once unless the press is near an editable
        // handle.
        pressCurve(mx, my);
        InterpolationPreset[] builtIn = InterpolationPreset.values();
        for (int i = 0; i < builtIn.length; i++) if (VirtualCanvas.in(chip(i), mx, my)) applyPreset(builtIn[i]);
        for (int j = 0; j < rows; j++) {
            if (!VirtualCanvas.in(listRow(j), mx, my)) continue;
            // The last row opens typing for a new preset's name; any other row applies that
            // preset.
            if (j == rows - 1) typing.start(PRESET_NAME, "");
            else applyUserPreset(presets().get(presetScroll + j));
        }
        return true;
    }

    /** A press on a handle of the curve starts dragging it. */
    private void pressCurve(double mx, double my) {
        int[] gr = graph();
        // No handle can be pressed while the graph is too short to be drawn.
        if (gr[3] < CurvePresetList.GRAPH_MIN_H) return;
        InspectorSelection.Interpolation s = shown();
        double d1 = Math.hypot(mx - CurveGraph.xf(gr, s.p1x()), my - CurveGraph.yf(gr, s.p1y()));
        double d2 = Math.hypot(mx - CurveGraph.xf(gr, s.p2x()), my - CurveGraph.yf(gr, s.p2y()));
        // A press counts for a handle within 5 canvas units of it, and only if that handle is
        // editable.
        boolean one = s.p1Editable() && d1 <= 5, two = s.p2Editable() && d2 <= 5;
        if (!one && !two) return;
        // When both handles are in reach the nearer one wins, and on a tie the first handle is
        // taken.
        secondHandle = two && (!one || d2 < d1);
        handle = new CurveHandleGesture();
        List<Keyframe> targets = targets();
        // With no selected keys the snapshot stays null, which sends the drag into the new-key
        // setting.
        easingBefore = targets.isEmpty() ? null : InterpolationEdits.snapshot(editor.clip, targets, side);
    }

    void mouseDragged(double mx, double my) {
        boolean fine = Screen.m_96638_();
        // The gesture gets the current value and gives a new one, which live pushes into the draft
        // or the pose.
        if (sliding != null) live(sliding, slider.update((int) mx, fine, value(sliding)));
        if (handle == null) return;
        InspectorSelection.Interpolation s = shown();
        // The gesture returns the dragged handle's new point in curve units; the other handle
        // keeps its shown value.
        Vector2f uv = handle.update(graph(), (int) mx, (int) my, fine,
            secondHandle ? s.p2x() : s.p1x(), secondHandle ? s.p2y() : s.p1y());
        float p1x = secondHandle ? s.p1x() : uv.x, p1y = secondHandle ? s.p1y() : uv.y;
        float p2x = secondHandle ? uv.x : s.p2x(), p2y = secondHandle ? uv.y : s.p2y();
        // Key edits happen on every move so the preview follows the drag; the undo step is built
        // once on release.
        if (easingBefore == null) InterpolationEdits.curveIntoSetting(setting, p1x, p1y, p2x, p2y, side, channels);
        else InterpolationEdits.applyCurve(editor.clip, targets(), p1x, p1y, p2x, p2y, side, channels);
        editor.seek(editor.time);
    }

    void mouseReleased() {
        // end must run before draft is cleared, because for a blend bar it stores the draft.
        if (sliding != null) end(sliding);
        sliding = null;
        draft = null;
        if (handle != null && easingBefore != null) {
            SetKeyframeEasingCommand ease = new SetKeyframeEasingCommand("Curve", easingBefore);
            // The command is built from the easing saved at the press and is only executed when
            // the easing did change, so a click without a move leaves no history step.
            if (ease.changedAnything()) editor.execute(ease);
        }
        handle = null;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        if (mx < x0() - PADX || my >= bottom()) return false;
        // Wheel up moves the list one row toward the start and wheel down one row toward the end,
        // clamped to the preset rows that fit.
        presetScroll = CurvePresetList.clampScroll(presetScroll + (delta > 0 ? -1 : 1), presets().size(), listRows() - 1);
        return true;
    }

    /** A key for the open field: Enter enters the value, Escape drops it. */
    boolean keyPressed(int key) {
        switch (typing.keyPressed(key)) {
            case COMMIT -> commitTyping();
            case CANCEL -> typing.stop();
            // Keys the typing box does not use return false so the screen can handle them; any
            // other result is used up here.
            case IGNORED -> { return false; }
            default -> { }
        }
        return true;
    }

    /** Enters what was typed: a value, held to its field's range, or a new preset's name. */
    void commitTyping() {
        Object target = typing.target();
        String text = typing.text();
        // Typing is closed first, so it ends even when the text is rejected.
        typing.stop();
        if (PRESET_NAME.equals(target)) {
            InspectorSelection.Interpolation s = shown();
            // The shown curve is saved under the typed name; an empty name or a failed save does
            // nothing, and only a saved preset reloads the list.
            if (!text.isEmpty() && EasingPresetStorage.savePreset(
                    new EasingPreset(text, s.hold(), s.p1x(), s.p1y(), s.p2x(), s.p2y()), ForgePaths.getEasingPresetDirectory())) {
                presets = null;
                editor.message("Saved the preset " + text);
            }
            return;
        }
        Field f = (Field) target;
        Float v = SliderGesture.parseTyped(text, f.min, f.max);
        if (f == Field.LENGTH) {
            // Text that does not parse leaves the length unchanged.
            if (v != null) setDuration(v);
        } else if (f == Field.BLEND_IN || f == Field.BLEND_OUT) {
            // Left blank, the clip goes back to the default.
            if (v != null || text.isBlank()) setBlend(f, v == null ? null : Math.round(v));
        } else if (v != null && editor.selected != null) {
            // Runs the same begin, live and end as a bar drag, so the typed value becomes one
            // history step through the pose commit; it is skipped while no part is selected.
            begin(f);
            live(f, v);
            end(f);
        }
    }

    // ------------------------------------------------------------------ edits

    private void begin(Field f) {
        // Only part fields need the pose grabbed; blend fields work on the draft alone.
        if (f.bone()) editor.animate.grab();
    }

    private void live(Field f, float v) {
        if (!f.bone()) {
            // Blend values become whole ticks in the draft; the clip changes only when end calls
            // setBlend.
            draft = Math.round(v);
            return;
        }
        if (f.turn()) {
            // Starts from eulerBefore and replaces one axis, so each drag step sets the turn
            // outright instead of adding to the last step.
            Vector3f triple = new Vector3f(editor.animate.eulerBefore);
            triple.setComponent(f.axis(), v);
            editor.animate.turn(triple);
        } else {
            // Moves write the axis straight into the part's local position in the pose.
            editor.pose.getBone(editor.selected).getLocalTransform().position.setComponent(f.axis(), v);
        }
    }

    private void end(Field f) {
        if (f.bone()) editor.animate.commitTransform();
        else if (draft != null) setBlend(f, draft);
    }

    void setDuration(float seconds) {
        // The length is sanitized first, and a change that alters nothing returns without a
        // history step, message or seek.
        SetClipDurationCommand change = new SetClipDurationCommand(editor.clip, ClipDuration.sanitize(seconds));
        if (!change.changesAnything()) return;
        editor.execute(change);
        // Counts keys and events beyond the new end, for example "2 keys and 1 events now lie past
        // the end", and says nothing when both are zero.
        int keys = ClipDuration.keyframesAfter(editor.clip, change.after());
        int events = ClipDuration.eventsStartingAfter(editor.clip, change.after());
        if (keys + events > 0) editor.message(keys + " keys and " + events + " events now lie past the end");
        editor.seek(editor.time);
    }

    private void setBlend(Field f, Integer ticks) {
        // Reads the current style and both blends, then replaces only the side that was edited, so
        // the other side and the style stay as they were.
        SetClipBlendCommand.Settings s = SetClipBlendCommand.Settings.of(editor.clip);
        blend(new SetClipBlendCommand.Settings(s.style(),
            f == Field.BLEND_IN ? ticks : s.inTicks(), f == Field.BLEND_OUT ? ticks : s.outTicks()));
    }

    private void blend(SetClipBlendCommand.Settings next) {
        SetClipBlendCommand change = new SetClipBlendCommand(editor.clip, next);
        // Settings equal to the clip's current ones leave no history step.
        if (change.changesAnything()) editor.execute(change);
    }

    private void openStyleMenu() {
        // The settings are read once when the menu opens; the lit checks and every choice use that
        // copy, and each choice keeps both blend lengths.
        SetClipBlendCommand.Settings s = SetClipBlendCommand.Settings.of(editor.clip);
        List<PopMenu.Item> items = new ArrayList<>();
        items.add(PopMenu.Item.toggle("Default", null, () -> s.style() == null,
            () -> blend(new SetClipBlendCommand.Settings(null, s.inTicks(), s.outTicks()))));
        for (BlendStyle style : BlendStyle.values())
            items.add(PopMenu.Item.toggle(style.jsonName, style.defaultTicks + " ticks", () -> s.style() == style,
                () -> blend(new SetClipBlendCommand.Settings(style, s.inTicks(), s.outTicks()))));
        float[] r = styleBox();
        editor.menu.open((int) r[0], (int) (r[1] + r[3] + 2), (int) r[2], Tokens.ACCENT_ANIMATE, items);
    }

    private void toggleLoop() {
        AnimationClip clip = editor.clip;
        // The old state is captured once, so execute always sets its opposite and undo always
        // restores it, however often they run.
        boolean was = clip.isLoop();
        editor.execute(new EditorCommand() {
            @Override public void execute() { clip.setLoop(!was); }

            @Override public void undo() { clip.setLoop(was); }

            @Override public String getDescription() { return "Loop"; }
        });
    }

    /** Eases the selected keys as one step; with none selected, sets how new keys ease. */
    private void ease(String what, Consumer<List<Keyframe>> onKeys, Runnable onSetting) {
        List<Keyframe> targets = targets();
        // With no selected keys the setting is changed directly, with no history step and no seek.
        if (targets.isEmpty()) {
            onSetting.run();
            return;
        }
        // The easing is saved before onKeys changes the keys, and the command built from that
        // snapshot is executed only when something changed.
        Map<Keyframe, KeyframeInterpolation> before = InterpolationEdits.snapshot(editor.clip, targets, side);
        onKeys.accept(targets);
        SetKeyframeEasingCommand change = new SetKeyframeEasingCommand(what, before);
        if (change.changedAnything()) editor.execute(change);
        editor.seek(editor.time);
    }

    void applyPreset(InterpolationPreset p) {
        // The preset's label names the history step.
        ease(p.label(), keys -> InterpolationEdits.applyPreset(editor.clip, keys, p, side, channels),
            () -> InterpolationEdits.presetIntoSetting(setting, p, side, channels));
    }

    private void applyUserPreset(EasingPreset p) {
        // A hold preset has no curve to apply, so it goes through the built-in hold preset
        // instead.
        if (p.isHold()) {
            applyPreset(InterpolationPreset.HOLD);
            return;
        }
        ease(p.name(), keys -> InterpolationEdits.applyCurve(editor.clip, keys, p.p1x(), p.p1y(), p.p2x(), p.p2y(), side, channels),
            () -> InterpolationEdits.curveIntoSetting(setting, p.p1x(), p.p1y(), p.p2x(), p.p2y(), side, channels));
    }
}
