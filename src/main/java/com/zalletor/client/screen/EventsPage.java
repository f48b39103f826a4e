package com.zalletor.client.screen;

import com.zalletor.client.screen.history.AddEventCommand;
import com.zalletor.client.screen.history.CompositeCommand;
import com.zalletor.client.screen.history.RemoveEventCommand;
import com.zalletor.client.screen.theme.InlineEdit;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.client.screen.timeline.TimelineView;
import com.zalletor.core.animation.ClipDuration;
import com.zalletor.core.animation.EventValidator;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * The Events page: the open clip's timeline events on the timeline's event lane and in a list, the
 * selected one's type, window, tag and properties in the right-hand column, and what {@link
 * EventValidator} flags, shown as warnings that block nothing. A click on an empty stretch of the
 * lane adds an event of the type picked there; a press on an event selects it and drags its window.
 * Every edit is one step of the editor's history.
 */
final class EventsPage {

    /** The window and the tag, as typing targets; a property is typed under its own name. */
    static final String START = "Start", END = "End", TAG = "Tag";
    private static final float W = InspectorPanel.W, PADX = InspectorPanel.PADX, CW = InspectorPanel.CW,
        RH = InspectorPanel.RH, LABEL_W = 88;

    private final AnimationEditorScreen editor;
    final InlineEdit typing = new InlineEdit();
    /** The selected event's id: the history puts its own copies back, so the id is what stays. */
    private String selectedId;
    /** The selected event as it was when the edit under way began. */
    private TimelineEvent before;
    /** START or END while its bar is dragged. */
    private String sliding;
    private SliderGesture slider;
    private boolean moving;
    private double pressX;

    EventsPage(AnimationEditorScreen editor) {
        this.editor = editor;
    }

    // ------------------------------------------------------------------ geometry

    private float x0() { return editor.canvas.width() - W + PADX; }

    private float bottom() { return editor.timeline.layout().topControlsY(); }

    private static float rowY(int row) { return AnimationEditorScreen.MODES_H + 10 + row * RH; }

    float[] typeBox() { return new float[]{x0(), rowY(1) + 3, CW - 60, 14}; }

    private float[] deleteBox() { return new float[]{x0() + CW - 54, rowY(1) + 3, 54, 14}; }

    private float[] bar(int row) { return new float[]{x0() + LABEL_W, rowY(row) + 2, CW - LABEL_W - 56, 16}; }

    /** Where a field of the selected event is typed: beside its bar for the window, else across its row. */
    float[] valueBox(String field) {
        // Rows start at 2, because row 0 is the heading and row 1 holds the type and Delete
        // buttons.
        int row = 2 + fields(selected()).indexOf(field);
        return window(field) ? new float[]{x0() + CW - 50, rowY(row) + 2, 50, 16}
            : new float[]{x0() + LABEL_W, rowY(row) + 2, CW - LABEL_W, 16};
    }

    /** Row i of the event list, left of the column. */
    private float[] listRow(int i) {
        float x = AnimationEditorScreen.MARGIN;
        return new float[]{x, rowY(i + 1), editor.canvas.width() - W - x * 2, RH};
    }

    // ------------------------------------------------------------------ state

    TimelineEvent selected() {
        for (TimelineEvent e : editor.clip.getEvents()) if (e.getId().equals(selectedId)) return e;
        return null;
    }

    /** The event's fields, from row 2 of the column: its window, its tag, then what its type reads. */
    private static List<String> fields(TimelineEvent e) {
        List<String> out = new ArrayList<>(e.getType().isDurationEvent() ? List.of(START, END, TAG) : List.of(START, TAG));
        out.addAll(e.getType().getPropertySchema().keySet());
        return out;
    }

    private static boolean window(String field) {
        return field.equals(START) || field.equals(END);
    }

    private static boolean number(TimelineEvent e, String field) {
        // A name missing from the schema gets null, so it counts as text.
        return window(field) || e.getType().getPropertySchema().get(field) == TimelineEventType.PropertyType.FLOAT;
    }

    private static String text(TimelineEvent e, String field) {
        return switch (field) {
            case START -> String.format(Locale.ROOT, "%.2f s", e.getStartTime());
            case END -> String.format(Locale.ROOT, "%.2f s", e.getEndTime());
            case TAG -> e.getTag();
            default -> e.getProperty(field, "");
        };
    }

    // ------------------------------------------------------------------ paint

    void render(GuiGraphics g, double mx, double my) {
        VirtualCanvas canvas = editor.canvas;
        float x = x0(), top = AnimationEditorScreen.MODES_H, bottom = bottom();
        VirtualCanvas.fill(g, 0, top, canvas.width(), bottom - top, Tokens.STAGE_BG);
        VirtualCanvas.fill(g, x - PADX, top, W, bottom - top, Tokens.BG_CARD);
        VirtualCanvas.fill(g, x - PADX, top, 1, bottom - top, Tokens.STAGE_HAIRLINE);
        List<EventValidator.Issue> issues = EventValidator.validate(editor.clip.getEvents());
        Set<TimelineEvent> flagged = new HashSet<>();
        // Only the first event of each issue is drawn as flagged.
        for (EventValidator.Issue issue : issues) flagged.add(issue.eventA);

        // The list: one row an event, then what the validator flags.
        List<TimelineEvent> events = editor.clip.getEvents();
        float lx = AnimationEditorScreen.MARGIN;
        canvas.spaced(g, "EVENTS", lx, rowY(0) + RH / 2, 8, 0.16f, Tokens.TEXT_CAPTION);
        if (events.isEmpty()) canvas.text(g, "Click the event lane to add an event", lx, rowY(1) + RH / 2, 9, Tokens.TEXT_CAPTION);
        // Row i sits at rowY(i + 1); the check stops the list before it would reach the timeline's
        // controls.
        for (int i = 0; i < events.size() && rowY(i + 2) <= bottom; i++) {
            TimelineEvent e = events.get(i);
            float[] r = listRow(i);
            float mid = r[1] + RH / 2;
            if (e.getId().equals(selectedId)) VirtualCanvas.fill(g, r, Tokens.BG_ROW_SELECTED);
            else if (VirtualCanvas.in(r, mx, my)) VirtualCanvas.fill(g, r, Tokens.BG_ROW_HOVER);
            VirtualCanvas.fill(g, r[0] + 4, mid - 3, 6, 6, e.getType().getColorArgb());
            canvas.text(g, e.getType().getDisplayName(), r[0] + 16, mid, 9, flagged.contains(e) ? Tokens.WARNING : Tokens.TEXT_PRIMARY);
            canvas.text(g, e.getType().isDurationEvent() ? String.format(Locale.ROOT, "%.2f – %.2f s", e.getStartTime(),
                e.getEndTime()) : text(e, START), r[0] + 140, mid, 9, Tokens.TEXT_SECONDARY);
            canvas.text(g, e.getTag(), r[0] + 260, mid, 9, Tokens.TEXT_CAPTION);
        }
        // The warnings start one row below the list. With no events, the row holding the empty
        // hint counts as the list.
        float wy = rowY(Math.max(1, events.size()) + 2);
        if (!issues.isEmpty() && wy + RH * 2 <= bottom) {
            canvas.spaced(g, "WARNINGS", lx, wy + RH / 2, 8, 0.16f, Tokens.TEXT_CAPTION);
            for (int i = 0; i < issues.size() && wy + RH * (i + 2) <= bottom; i++)
                canvas.text(g, issues.get(i).message, lx, wy + RH * (i + 1) + RH / 2, 9, Tokens.WARNING);
        }

        // The column: the selected event's type, then its fields.
        TimelineEvent e = selected();
        canvas.spaced(g, "EVENT", x, rowY(0) + RH / 2, 8, 0.16f, Tokens.TEXT_CAPTION);
        if (e == null) canvas.text(g, "Pick an event on the lane or in the list", x, rowY(1) + RH / 2, 9, Tokens.TEXT_CAPTION);
        else {
            editor.button(g, typeBox(), e.getType().getDisplayName() + " ▾", false, mx, my);
            editor.button(g, deleteBox(), "Delete", false, mx, my);
            List<String> fields = fields(e);
            for (int i = 0; i < fields.size(); i++) field(g, e, fields.get(i), 2 + i, mx, my);
        }

        editor.timeline.render(g, mx, my);
        drawLane(g, flagged);
    }

    private void field(GuiGraphics g, TimelineEvent e, String f, int row, double mx, double my) {
        float mid = rowY(row) + RH / 2;
        editor.canvas.text(g, f, x0(), mid, 8, Tokens.TEXT_SECONDARY);
        if (window(f)) {
            // Where the time falls along the bar, capped at its end: 1.5 s in a 3.0 s clip fills
            // half.
            float at = Math.min(1, (f.equals(START) ? e.getStartTime() : e.getEndTime()) / editor.clip.getDuration());
            AnimationEditorScreen.valueBar(g, bar(row), mid, 0, at,
                f.equals(sliding) ? Tokens.ACCENT_EVENTS : VirtualCanvas.alpha(Tokens.ACCENT_EVENTS, 160));
        }
        float[] r = valueBox(f);
        editor.valueBox(g, r, typing, f, editor.canvas.ellipsize(text(e, f), 9, r[2] - 8), mid, Tokens.ACCENT_EVENTS, mx, my);
    }

    /** The clip's events on the timeline's lane: a bar for a window, a diamond for a moment. */
    private void drawLane(GuiGraphics g, Set<TimelineEvent> flagged) {
        float[] lane = editor.timeline.eventLane();
        TimelineView.Mapping m = editor.timeline.mapping();
        float mid = lane[1] + lane[3] / 2;
        for (TimelineEvent e : editor.clip.getEvents()) {
            float lo = Math.max(lane[0], m.xAt(e.getStartTime())), hi = Math.min(lane[0] + lane[2], m.xAt(e.getEndTime()));
            // The event lies wholly off the visible lane.
            if (hi < lo) continue;
            int c = e.getType().getColorArgb();
            // 0 means no outline, and a flagged event's warning edge wins over the selection's.
            int edge = flagged.contains(e) ? Tokens.WARNING : e.getId().equals(selectedId) ? Tokens.WHITE : 0;
            if (e.getType().isDurationEvent()) {
                // At least 2 px wide, so a window of no length still shows.
                float[] r = {lo, lane[1] + 1, Math.max(2, hi - lo), lane[3] - 2};
                VirtualCanvas.fill(g, r, c);
                if (edge != 0) VirtualCanvas.outline(g, r, edge);
            } else {
                if (edge != 0) TimelinePanel.diamond(g, lo, mid, 5.5f, edge);
                TimelinePanel.diamond(g, lo, mid, 4, c);
            }
        }
    }

    /** The event drawn under x on the lane, the last drawn first, or null. */
    private TimelineEvent eventAt(double x) {
        TimelineView.Mapping m = editor.timeline.mapping();
        List<TimelineEvent> events = editor.clip.getEvents();
        // Walks backwards, matching the draw order, so the event drawn on top wins.
        for (int i = events.size() - 1; i >= 0; i--) {
            TimelineEvent e = events.get(i);
            // KEY_REACH widens the hit on both sides, so a moment, whose start and end are the
            // same, can still be pressed.
            if (x >= m.xAt(e.getStartTime()) - TimelinePanel.KEY_REACH && x <= m.xAt(e.getEndTime()) + TimelinePanel.KEY_REACH) return e;
        }
        return null;
    }

    /** The event types to pick from; from the lane the list opens upwards, ending just above it. */
    private void openTypes(float x, float y, boolean above, Consumer<TimelineEventType> pick) {
        List<PopMenu.Item> items = new ArrayList<>();
        for (TimelineEventType t : TimelineEventType.values())
            items.add(PopMenu.Item.accented(t.getDisplayName(), null, null, () -> pick.accept(t), t.getColorArgb()));
        // Kept 120 px from the right edge, so the 120-wide menu stays on the canvas.
        int menuX = (int) Math.min(x, editor.canvas.width() - 120);
        editor.menu.open(menuX, (int) y, 120, Tokens.ACCENT_EVENTS, items);
        // The first open gives the menu its height from the items; the second reopens it so its
        // bottom sits 2 px above y.
        if (above) editor.menu.open(menuX, (int) y - editor.menu.height() - 2, 120, Tokens.ACCENT_EVENTS, items);
    }

    // ------------------------------------------------------------------ edits

    private void add(TimelineEventType type, float at) {
        // The new event starts as a moment, or as a window of no length, at the press time.
        TimelineEvent e = new TimelineEvent(type, at, at, "");
        inside(e);
        editor.execute(new AddEventCommand(editor.clip, e));
        selectedId = e.getId();
    }

    /** Takes the selected event out; it stays selected, so an undo brings it back as it was. */
    private void delete() {
        TimelineEvent e = selected();
        if (e != null) editor.execute(new RemoveEventCommand(editor.clip, e));
    }

    /** Puts a copy of the selected event in its place to edit, so what the history holds never changes under it. */
    private TimelineEvent grab() {
        // Needs a selected event, and every caller checks for one first. `before` keeps the
        // instance the history already holds, and a copy under the same id takes its place, so
        // selected() now finds the copy.
        before = selected();
        TimelineEvent work = before.copy();
        work.setId(before.getId());
        editor.clip.removeEvent(before);
        editor.clip.addEvent(work);
        return work;
    }

    /** The edit since {@link #grab}, as one step: the event as it was out, as it is now in. */
    private void commit(String what) {
        TimelineEvent now = selected();
        // Held inside the clip before the comparison, so a window pushed back by inside counts as
        // a change.
        if (now != null) inside(now);
        // An edit that changed nothing adds no step; the copy simply stays in the clip under the
        // same id.
        if (before != null && now != null && (now.getType() != before.getType()
                || now.getStartTime() != before.getStartTime() || now.getEndTime() != before.getEndTime()
                || !now.getTag().equals(before.getTag()) || !now.getProperties().equals(before.getProperties())))
            editor.execute(new CompositeCommand(what, List.of(new RemoveEventCommand(editor.clip, before),
                new AddEventCommand(editor.clip, now))));
        // Cleared every time, so the next edit starts from a fresh grab.
        before = null;
    }

    /** Holds a window inside the clip, so it ends on every pass: past the clip's end it moves back, keeping its length. */
    private void inside(TimelineEvent e) {
        // For a 2.0 s clip and a window at 1.8–2.3 s, over is 0.3, so the window becomes 1.5–2.0
        // s.
        float over = e.getEndTime() - editor.clip.getDuration();
        if (over <= 0) return;
        e.setStartTime(e.getStartTime() - over);
        e.setEndTime(e.getEndTime() - over);
    }

    /** Enters what was typed: a time, held to the clip and put on a frame, a number, or text. */
    void commitTyping() {
        // Both are read before the edit is stopped.
        String f = (String) typing.target(), text = typing.text();
        typing.stop();
        TimelineEvent e = selected();
        if (e == null) return;
        boolean number = number(e, f);
        // A window time is held between 0 and the clip's length; other numbers are unbounded.
        Float v = window(f) ? SliderGesture.parseTyped(text, 0, editor.clip.getDuration())
            : SliderGesture.parseTyped(text, -Float.MAX_VALUE, Float.MAX_VALUE);
        // A number that does not parse changes nothing. Text always goes through, since v is not
        // used for it.
        if (number && v == null) return;
        TimelineEvent work = grab();
        switch (f) {
            case START -> work.setStartTime(ClipDuration.snapToFrames(v, 1));
            case END -> work.setEndTime(ClipDuration.snapToFrames(v, 1));
            case TAG -> work.setTag(text);
            // A number is stored as its float text, so 0.5 becomes "0.5".
            default -> work.setProperty(f, number ? String.valueOf(v) : text);
        }
        commit("Set " + f);
    }

    // ------------------------------------------------------------------ input

    /** Routes a press to the menu, the event lane, the timeline, the list and the column, in that order. */
    void mouseClicked(double mx, double my, int button) {
        if (editor.menu.mouseClicked((int) mx, (int) my)) return;
        // Typed text is entered first, so a click elsewhere does not drop it.
        if (typing.active()) commitTyping();
        float[] lane = editor.timeline.eventLane();
        // A press left of lane[0] is not on the lane and falls through to the timeline.
        if (button == 0 && editor.timeline.layout().isOnEventLane((int) my) && mx >= lane[0]) {
            pressLane(mx, lane);
            return;
        }
        if (editor.timeline.mouseClicked(mx, my, button) || button != 0) return;
        List<TimelineEvent> events = editor.clip.getEvents();
        // A press on a row selects its event, and the column checks below then run against it.
        for (int i = 0; i < events.size(); i++) if (VirtualCanvas.in(listRow(i), mx, my)) selectedId = events.get(i).getId();
        TimelineEvent e = selected();
        if (e == null) return;
        if (VirtualCanvas.in(typeBox(), mx, my)) {
            float[] r = typeBox();
            openTypes(r[0], r[1] + r[3] + 2, false, type -> {
                if (selected() == null) return; // deleted or undone while the list was open
                TimelineEvent work = grab();
                work.setType(type);
                work.setEndTime(work.getEndTime()); // a window gets its least length
                commit("Type");
            });
            return;
        }
        if (VirtualCanvas.in(deleteBox(), mx, my)) {
            delete();
            return;
        }
        List<String> fields = fields(e);
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            // A number opens empty, so the typed value replaces it; text opens with what is
            // already there.
            if (VirtualCanvas.in(valueBox(f), mx, my)) typing.start(f, number(e, f) ? "" : text(e, f));
            else if (window(f) && VirtualCanvas.in(bar(2 + i), mx, my)) {
                float[] b = bar(2 + i);
                grab();
                sliding = f;
                slider = new SliderGesture(0, editor.clip.getDuration(), (int) b[0], (int) b[2]);
                // Moves the bar's value to the press point at once, before any drag.
                mouseDragged(mx, my, 0);
            }
        }
    }

    /** On an event: selects it and starts moving its window. Elsewhere: the types, to add one there. */
    private void pressLane(double mx, float[] lane) {
        TimelineEvent hit = eventAt(mx);
        if (hit == null) {
            // Snapped to the timeline's frame step, then held between 0 and the clip's length.
            float at = Math.max(0, Math.min(editor.clip.getDuration(),
                ClipDuration.snapToFrames(editor.timeline.mapping().timeAt(mx), editor.timeline.snapFrames)));
            openTypes((float) mx, lane[1], true, type -> add(type, at));
            return;
        }
        selectedId = hit.getId();
        // The drag edits the copy, and mouseReleased turns it into one step.
        grab();
        moving = true;
        pressX = mx;
    }

    /** dx in canvas pixels. */
    void mouseDragged(double mx, double my, double dx) {
        // The timeline sees every drag first; the event edits below run only when an event is
        // selected.
        editor.timeline.mouseDragged(mx, my, dx);
        TimelineEvent e = selected();
        if (e == null) return;
        int snap = editor.timeline.snapFrames;
        if (sliding != null) {
            boolean start = sliding.equals(START);
            float v = ClipDuration.snapToFrames(slider.update((int) mx, Screen.m_96638_(),
                start ? e.getStartTime() : e.getEndTime()), snap);
            if (start) e.setStartTime(v);
            else e.setEndTime(v);
        }
        if (moving) {
            // The whole window shifts, kept inside the clip.
            TimelineView.Mapping m = editor.timeline.mapping();
            float s = before.getStartTime();
            // Measured from `before` and the press point, not from the last drag, so successive
            // drags do not add up. d is held so the start stays at or above 0 and the end at or
            // below the clip's end. A window at 1.0–1.5 s in a 2.0 s clip, moved 0.8 s later,
            // shifts only 0.5 s, to 1.5–2.0 s.
            float d = Math.max(-s, Math.min(editor.clip.getDuration() - before.getEndTime(), ClipDuration.snapToFrames(m.timeAt(mx) - m.timeAt(pressX), snap)));
            e.setStartTime(s + d);
            e.setEndTime(before.getEndTime() + d);
        }
    }

    void mouseReleased() {
        editor.timeline.mouseReleased();
        if (sliding != null) commit("Set " + sliding);
        // Each commit clears `before`, and the drag state is reset below, so the next press starts
        // clean.
        if (moving) commit("Move event");
        sliding = null;
        moving = false;
    }

    /** The page's keys: typing first, then play, delete and save. */
    boolean keyPressed(int key, int mods) {
        if (typing.active()) {
            switch (typing.keyPressed(key)) {
                case COMMIT -> commitTyping();
                case CANCEL -> typing.stop();
                default -> { }
            }
            // While typing, every key goes to the edit and none reaches the editor.
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && editor.menu.isOpen()) {
            editor.menu.close();
            return true;
        }
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            if (moving || sliding != null) return true; // a drag is one step: no undo in the middle of it
            // Control keys other than S are left to the editor.
            if (key != GLFW.GLFW_KEY_S) return false;
            editor.saveAndSay();
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> editor.togglePlay();
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> delete();
            default -> { return false; }
        }
        return true;
    }
}
