package com.zalletor.client.flash;

import com.zalletor.client.screen.history.CameraKeyCommands;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.SceneShakeCommands;
import com.zalletor.client.screen.theme.Motion;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The scene camera lane's controls and timeline markers: Key, Look, play, Shake, the follow cycle
 * (the recorded player or the character as the base camera), selected-key/shake settings, and the
 * row's rendering. Selection and dragging are this row's.
 */
public final class SceneCameraRow {

    /** What the editor does on the behalf of a control (it owns the rules: command store, messages). */
    public interface Host {
        /** The editor's current free-fly view, for keying. */
        CameraPose freeCamera();
        /**
         * Every edit goes through here so it lands in the editor's command history.
         */
        void execute(EditorCommand command);
        void message(String what);
        void lookStarted();
        /** The interpolation a freshly added key starts with. */
        KeyframeInterpolation newKeyEasing();
    }

    /** The result of a click on the row, for the editor to act on. */
    public enum Press { NONE, HANDLED, SCRUB }

    /**
     * Pixels either side of a marker that still grab it.
     */
    private static final int GRAB = 4;
    private static final float STRENGTH_STEP = 0.1F;
    private static final int DURATION_STEP = 2; // ticks
    private static final int FREQUENCY_STEP = 2; // Hz

    private final Host host;

    /** The lane's controls in draw order, as built by layout(). */
    private record Control(int[] rect, String label, boolean active, Runnable action) {}
    private record Text(int x, int y, String text, int colour) {}

    private final List<Control> controls = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    /** Look through the scene's camera while in the Flash workspace. */
    private boolean looking = false;
    /** The scene-lane item the panel is editing: a camera key, or a shake burst. */
    private CameraKey selectedKey;
    private CameraShake.Shake selectedShake;
    /** A drag in progress: a camera key or a shake burst, from where it started. */
    private CameraKey draggedKey;
    /**
     * Seconds, the key's time when the drag began.
     */
    private float draggedKeyFrom;
    private CameraShake.Shake draggedShakeFrom;
    /** Free-fly with the recorded player's track or the live character as the base camera. */
    public enum Follow { OFF, RECORDED, CHARACTER }

    private Follow follow = Follow.OFF;
    /** The followed subject's look point last frame: the fly camera is carried by the difference. */
    private double[] followedAt;

    public SceneCameraRow(Host host) {
        this.host = host;
    }

    private static FlashScene scene() {
        return FlashReplay.isActive() ? FlashScene.current() : null;
    }

    public CameraTrack track() {
        FlashScene scene = scene();
        return scene == null ? null : scene.data.cameraTrack;
    }

    private static List<CameraShake.Shake> shakes() {
        FlashScene scene = scene();
        return scene == null ? List.of() : scene.data.shakes;
    }

    /** The scene's "now": the scene clock plus the client clock's share of the current frame. */
    public static double sceneTicks() {
        FlashReplay replay = FlashReplay.active();
        if (replay == null) return 0;
        // Paused, the playhead sits on a whole tick; only while playing is the frame's partial
        // tick added, so motion between ticks stays smooth.
        return replay.clock.tick() + (replay.clock.playing() ? Minecraft.m_91087_().m_91296_() : 0.0);
    }

    /** The camera track's rest pose at a scene time, the active shakes' offsets on top. */
    public CameraPose poseAt(double ticks, boolean shaken) {
        CameraTrack track = track();
        if (track == null) return null;
        // Scene time is in ticks and the track samples seconds at 20 ticks per second, e.g. 30
        // ticks sample 1.5 s.
        CameraPose pose = track.sample((float) (ticks / 20.0));
        return shaken ? pose.shaken(CameraShake.at(shakes(), ticks)) : pose;
    }

    public boolean looking() {
        return looking;
    }

    public void stopLooking() {
        looking = false;
    }

    public boolean startLooking() {
        if (track() == null) return false;
        looking = true;
        follow = Follow.OFF; // the two would fight over the camera
        return true;
    }

    /** The scene pose the camera should wear this frame, or null to leave the free camera alone. */
    public CameraPose lookPose() {
        // With no camera track left there is nothing to look through: drop Look.
        if (looking && track() == null) looking = false;
        return looking ? poseAt(sceneTicks(), true) : null;
    }

    public CameraKey selectedKey() {
        return selectedKey;
    }

    public CameraShake.Shake selectedShake() {
        return selectedShake;
    }

    public boolean hasSelection() {
        return selectedKey != null || selectedShake != null;
    }

    public void clearSelection() {
        selectedKey = null;
        selectedShake = null;
    }

    public Follow follow() {
        return follow;
    }

    public void cycleFollow() {
        // Cycles OFF, RECORDED, CHARACTER, then back to OFF. The last look point is cleared so the
        // new subject's first frame is not measured from the old one.
        follow = Follow.values()[(follow.ordinal() + 1) % Follow.values().length];
        followedAt = null;
        if (follow != Follow.OFF) looking = false;
        host.message(switch (follow) {
            case OFF -> "Free camera";
            case RECORDED -> "Following the recorded player - fly to set where the camera sits";
            case CHARACTER -> "Following the character - fly to set where the camera sits";
        });
    }

    /** The entity the follow mode carries the camera with, live or as recorded. */
    private static Entity followed(Follow who) {
        FlashReplay replay = FlashReplay.active();
        return switch (who) {
            case RECORDED -> replay == null ? null : replay.standIn();
            case CHARACTER -> WorldView.actor();
            case OFF -> null;
        };
    }

    /** Carry the fly camera with the followed subject so its offset and rotation are the base shot. */
    public void updateFollow(float partial) {
        // Following only runs while neither this row nor the editor camera is looking through a
        // track. The look point is dropped so resuming starts the offset over.
        if (follow == Follow.OFF || looking || EditorCamera.looking() != null) {
            followedAt = null;
            return;
        }
        Entity who = followed(follow);
        OrbitView view = who == null ? null : EditorCamera.shown();
        if (view == null) {
            followedAt = null; // the next frame starts the offset over
            return;
        }
        // The followed subject's look point: its interpolated position, raised to 0.6 of its height.
        double[] at = {
            Mth.m_14139_(partial, who.f_19854_, who.m_20185_()),
            Mth.m_14139_(partial, who.f_19855_, who.m_20186_()) + who.m_20206_() * 0.6,
            Mth.m_14139_(partial, who.f_19856_, who.m_20189_())
        };
        // On the first frame there is no previous look point, so the difference is measured from
        // the view's focus. The first carry therefore spans from the focus to the subject.
        double[] from = followedAt != null ? followedAt : new double[]{view.focusX(), view.focusY(), view.focusZ()};
        // The subject's movement since last frame carries the camera by the same amount.
        if (at[0] != from[0] || at[1] != from[1] || at[2] != from[2]) {
            EditorCamera.follow(at[0] - from[0], at[1] - from[1], at[2] - from[2]);
        }
        followedAt = at;
    }

    /** Record the free camera as a scene key at the playhead, and edit it from then on. */
    public void key() {
        FlashScene scene = scene();
        CameraPose pose = host.freeCamera();
        if (scene == null || pose == null) {
            host.message("The scene's camera is keyed from the world view");
            return;
        }
        // While looking through a camera the view is the track's, not a framing to record.
        if (looking || EditorCamera.looking() != null) {
            host.message("Look is on, so the camera is a track's: move the camera first (that turns Look off), then Key");
            return;
        }
        // Key times are seconds, e.g. tick 50 keys at 2.5 s.
        int tick = FlashReplay.active().clock.tick();
        CameraKey key = new CameraKey(tick / 20.0F, pose);
        key.interpolation.set(host.newKeyEasing());
        host.execute(new CameraKeyCommands.SetKey(scene.camera, key));
        // The new key becomes the selection, and a shake selection is dropped, so the panel edits
        // what was just keyed.
        selectedKey = key;
        selectedShake = null;
        host.message(String.format("Scene camera keyed at %.2fs", tick / 20.0));
    }

    /** Start editing the camera (or stop, wearing it unedited) through the viewport. */
    public void toggleLook() {
        if (!looking && track() == null) {
            host.message("No scene camera keys yet: frame a shot and press Key");
            return;
        }
        looking = !looking;
        if (looking) follow = Follow.OFF; // the two would fight over the camera
        if (looking) host.lookStarted();
        host.message(looking
            ? "Looking through the scene's camera - move the camera to take it back"
            : "Free camera");
    }

    /** Look through the scene's camera and run the scene from the playhead. */
    public void play() {
        if (track() == null) {
            host.message("No scene camera keys yet: frame a shot and press Key");
            return;
        }
        if (!looking) {
            looking = true;
            host.lookStarted();
        }
        FlashReplay replay = FlashReplay.active();
        // Play is only asked for when the clock is stopped, so a running scene keeps its playhead.
        if (!replay.clock.playing()) replay.play();
    }

    /** Drop a shake burst at the playhead. */
    public void addShake() {
        FlashScene scene = scene();
        if (scene == null) return;
        CameraShake.Shake shake = new CameraShake.Shake(FlashReplay.active().clock.tick(),
            CameraShake.DEFAULT_STRENGTH, CameraShake.DEFAULT_DURATION_TICKS, CameraShake.DEFAULT_FREQUENCY);
        host.execute(new SceneShakeCommands.Add(scene.data.shakes, shake, scene::shakesChanged));
        selectedShake = shake;
        selectedKey = null;
        host.message(String.format("Camera shake at %.2fs", shake.tick() / 20.0));
    }

    /** Delete the selected scene key or shake burst; true if something was removed. */
    public boolean deleteSelected() {
        FlashScene scene = scene();
        if (scene == null) {
            clearSelection();
            return false;
        }
        boolean deleted = false;
        CameraTrack track = scene.data.cameraTrack;
        // The selection can outlive its item, for example after an undo, so only an item still in
        // the scene is removed.
        if (selectedKey != null && track != null && track.keys().contains(selectedKey)) {
            host.execute(new CameraKeyCommands.RemoveKey(scene.camera, selectedKey));
            host.message("Deleted scene camera key");
            deleted = true;
        } else if (selectedShake != null && scene.data.shakes.contains(selectedShake)) {
            host.execute(new SceneShakeCommands.Remove(scene.data.shakes, selectedShake, scene::shakesChanged));
            host.message("Deleted camera shake");
            deleted = true;
        }
        // The selection is cleared whether or not anything was deleted.
        clearSelection();
        return deleted;
    }

    /** Nudge one of the selected shake's parameters by a step, the result clamped to its read-out. */
    private void stepShake(int setting, int steps) {
        FlashScene scene = scene();
        CameraShake.Shake s = selectedShake;
        if (scene == null || s == null || !scene.data.shakes.contains(s)) return;
        CameraShake.Shake to = switch (setting) {
            case 0 -> new CameraShake.Shake(s.tick(),
                Math.round(clamp(s.strength() + steps * STRENGTH_STEP, 0.1F, 1.0F) * 100.0F) / 100.0F,
                s.durationTicks(), s.frequency());
            case 1 -> new CameraShake.Shake(s.tick(), s.strength(),
                clamp(s.durationTicks() + steps * DURATION_STEP, 2.0F, SceneFile.MAX_SHAKE_TICKS), s.frequency());
            default -> new CameraShake.Shake(s.tick(), s.strength(), s.durationTicks(),
                clamp(s.frequency() + steps * FREQUENCY_STEP, 2.0F, SceneFile.MAX_SHAKE_FREQUENCY));
        };
        // At a bound the clamp gives back the same values, and no command is recorded for a no-op.
        if (to.equals(s)) return;
        host.execute(new SceneShakeCommands.Change(scene.data.shakes, s, to, scene::shakesChanged));
        // Shakes are replaced rather than changed in place, so the selection must follow the new
        // instance.
        selectedShake = to;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ---- the lane's controls ----

    /** Build the controls for the row, left to right; what does not fit on the right is left out. */
    private void layout(Font font, int[] row) {
        controls.clear();
        texts.clear();
        int x = row[0];
        int y = row[1];
        texts.add(new Text(x, y + 3, "CAM", Tokens.ACCENT_CAMERA));
        // Two pixels of gap after the label.
        x += font.m_92895_("CAM") + 2;
        x = button(x, y, 22, row, "Key", false, this::key);
        x = button(x, y, 26, row, "Look", looking, this::toggleLook);
        x = button(x, y, 16, row, "\u25b6", false, this::play); // black right-pointing triangle
        x = button(x, y, 40, row, "+ Shake", false, this::addShake);
        x = button(x, y, 52, row, switch (follow) {
            case OFF -> "Follow";
            case RECORDED -> "F: Player";
            case CHARACTER -> "F: Char";
        }, follow != Follow.OFF, this::cycleFollow);
        // Four extra pixels separate the settings from the buttons.
        x += 4;
        CameraShake.Shake s = selectedShake;
        // A stale selection, one no longer in the scene, shows no settings.
        if (s != null && shakes().contains(s)) {
            x = setting(font, x, y, row, String.format("%.2f", s.strength()), 0);
            x = setting(font, x, y, row, Math.round(s.durationTicks()) + "t", 1);
            setting(font, x, y, row, Math.round(s.frequency()) + "Hz", 2);
        } else if (selectedKey != null && track() != null && track().keys().contains(selectedKey)) {
            String about = String.format("key %.2fs  fov %.0f", selectedKey.time, selectedKey.fov);
            // The key read-out is drawn only when it fits whole.
            if (x + font.m_92895_(about) <= row[0] + row[2]) {
                texts.add(new Text(x, y + 3, about, Tokens.TEXT_SECONDARY));
            }
        }
    }

    private int button(int x, int y, int w, int[] row, String label, boolean active, Runnable action) {
        // A button that does not fit is left out, but x still advances. Once one button overflows,
        // every later one does too, so the controls never reorder to fill the gap.
        if (x + w <= row[0] + row[2]) {
            controls.add(new Control(new int[]{x, y, w, row[3]}, label, active, action));
        }
        return x + w + 2;
    }

    /** A shake parameter as two little buttons around a read-out; x unchanged when there is no room. */
    private int setting(Font font, int x, int y, int[] row, String value, int which) {
        // The read-out is at least as wide as "0.00", plus 2, so the +/- buttons keep their place
        // as the value's width changes.
        int valueW = Math.max(font.m_92895_(value), font.m_92895_("0.00")) + 2;
        // A setting is all or nothing: both buttons and the read-out, or none and x unchanged.
        if (x + 12 + valueW + 12 > row[0] + row[2]) return x;
        controls.add(new Control(new int[]{x, y, 11, row[3]}, "-", false, () -> stepShake(which, -1)));
        // Centres the value inside its read-out.
        texts.add(new Text(x + 12 + (valueW - font.m_92895_(value)) / 2, y + 3, value, Tokens.ACCENT_EVENTS));
        controls.add(new Control(new int[]{x + 12 + valueW, y, 11, row[3]}, "+", false, () -> stepShake(which, +1)));
        // Each button is 11 wide with a 1-pixel gap (12), and 4 pixels separate one setting from
        // the next.
        return x + 12 + valueW + 12 + 4;
    }

    /** A control's rect, for tests; the nth control with this label. */
    public int[] probeControl(Font font, int[] row, String label, int nth) {
        layout(font, row);
        for (Control c : controls) {
            // nth counts down only over matching labels, because && skips the decrement on a
            // mismatch. For example, nth 1 returns the second "-".
            if (c.label().equals(label) && nth-- == 0) return c.rect();
        }
        return null;
    }

    // ---- the timeline: keys and shakes drawn on the track, with the same time mapping ----

    private static int xAt(int[] lane, int tick, int length) {
        // Tick to pixel, proportional across the lane. For example, with the lane at x 100 and 200
        // wide, tick 30 of 60 is x 200. A length of at least 1 avoids dividing by zero.
        return lane[0] + (int) Math.round(lane[2] * (tick / (double) Math.max(1, length)));
    }

    private static int tickAt(int[] lane, int x, int length) {
        // The inverse of xAt, clamped to the lane, so a drag past either end pins to tick 0 or the
        // scene length. For example, x 50 on a lane starting at 100 gives tick 0.
        double t = (x - lane[0]) / (double) Math.max(1, lane[2]);
        return (int) Math.round(Math.max(0.0, Math.min(1.0, t)) * length);
    }

    private static int length() {
        FlashReplay replay = FlashReplay.active();
        // Never below 1, since it divides in xAt.
        return replay == null ? 1 : Math.max(1, replay.clock.length());
    }

    private CameraKey keyAt(int[] lane, int x) {
        CameraTrack track = track();
        if (track == null) return null;
        int length = length();
        CameraKey best = null;
        // Starting one past GRAB means only markers within GRAB pixels hit. On a tie the earlier
        // key wins.
        int bestDistance = GRAB + 1;
        for (CameraKey key : track.keys()) {
            // Key seconds are rounded to a tick so keys share the shakes' and playhead's mapping.
            int d = Math.abs(xAt(lane, Math.round(key.time * 20.0F), length) - x);
            if (d < bestDistance) {
                best = key;
                bestDistance = d;
            }
        }
        return best;
    }

    private CameraShake.Shake shakeAt(int[] lane, int x) {
        int length = length();
        CameraShake.Shake best = null;
        int bestDistance = GRAB + 1;
        for (CameraShake.Shake s : shakes()) {
            int d = Math.abs(xAt(lane, s.tick(), length) - x);
            if (d < bestDistance) {
                best = s;
                bestDistance = d;
            }
        }
        return best;
    }

    public void render(GuiGraphics g, Font font, int mx, int my, int[] row, int[] lane) {
        // Rebuilt every frame: labels, the Look highlight and the settings follow state that
        // changes between frames.
        layout(font, row);

        for (Text t : texts) {
            g.m_280056_(font, t.text(), t.x(), t.y(), t.colour(), false);
        }
        for (Control c : controls) {
            int[] r = c.rect();
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
            float hov = Motion.hover(r[0], r[1], r[2], r[3], over);
            int base = c.active() ? Motion.alpha(Tokens.ACCENT_CAMERA, 0.22F) : Tokens.BG_PANEL_HEADER;
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], Motion.mix(base, Tokens.BG_ROW_HOVER, hov * 0.7F));
            g.m_280509_(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3],
                c.active() ? Tokens.ACCENT_CAMERA : Motion.mix(Tokens.BORDER, Tokens.ACCENT_CAMERA, hov * 0.6F));
            g.m_280056_(font, c.label(), r[0] + (r[2] - font.m_92895_(c.label())) / 2, r[1] + (r[3] - 7) / 2,
                c.active() ? Tokens.ACCENT_CAMERA : Motion.mix(Tokens.TEXT_SECONDARY, Tokens.TEXT_PRIMARY, hov), false);
        }

        int length = length();
        int cy = lane[1] + lane[3] / 2;

        // Shake bursts: a bar of their length with a tick at the top, highlighted when selected.
        for (CameraShake.Shake s : shakes()) {
            int x = xAt(lane, s.tick(), length);
            // The bar stops at the lane's right edge even if the burst runs past the scene's end.
            int end = Math.min(lane[0] + lane[2], xAt(lane, s.tick() + Math.round(s.durationTicks()), length));
            int colour = s.equals(selectedShake) ? Tokens.HIGHLIGHT_SELECTED : Tokens.ACCENT_EVENTS;
            // Same colour at half alpha: RGB kept, alpha set to 0x80.
            if (end > x) g.m_280509_(x, cy, end, cy + 1, (colour & 0x00FFFFFF) | 0x80000000);
            g.m_280509_(x, lane[1], x + 1, lane[1] + lane[3], colour);
            // A 3-pixel cap at the top marks the burst's start.
            g.m_280509_(x - 1, lane[1], x + 2, lane[1] + 1, colour);
        }

        // Camera keys, the holding span between the first and last, diamonds on the bar.
        CameraTrack track = track();
        if (track == null) return;
        // Reads the first and last keys, so a non-null track is taken to hold at least one key.
        int x0 = xAt(lane, Math.round(track.keys().get(0).time * 20.0F), length);
        int x1 = xAt(lane, Math.round(track.keys().get(track.keys().size() - 1).time * 20.0F), length);
        if (x1 > x0) g.m_280509_(x0, cy, x1, cy + 1, 0x807FDBFF);
        for (CameraKey key : track.keys()) {
            int x = xAt(lane, Math.round(key.time * 20.0F), length);
            int colour = key == selectedKey ? Tokens.TEXT_PRIMARY : Tokens.ACCENT_CAMERA;
            // A diamond whose rows are 1, 3, 5, 7, 5, 3 and 1 pixels wide, centred on the key's x.
            for (int dy = -3; dy <= 3; dy++) {
                int w = 3 - Math.abs(dy);
                g.m_280509_(x - w, cy + dy, x + w + 1, cy + dy + 1, colour);
            }
        }
    }

    /**
     * A click on the lane row: a control runs, a marker selects (and starts a drag), empty rail
     * scrubs. Consumes everything inside the row.
     */
    public Press mouseClicked(Font font, int mx, int my, int[] row, int[] lane) {
        layout(font, row);
        for (Control c : List.copyOf(controls)) {
            int[] r = c.rect();
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                c.action().run();
                return Press.HANDLED;
            }
        }
        // Clicks elsewhere in the control row are consumed so they do not reach the timeline.
        if (my >= row[1] && my < row[1] + row[3]) return Press.HANDLED;
        // The lane's hit area reaches GRAB pixels past each end so markers at the very start or
        // end can be grabbed.
        if (my < lane[1] || my >= lane[1] + lane[3] || mx < lane[0] - GRAB || mx > lane[0] + lane[2] + GRAB) {
            return Press.NONE;
        }
        // A click grabs a camera key first, then a shake burst, under the pointer; a click on
        // the empty rail deselects whatever was selected and scrubs.
        CameraKey key = keyAt(lane, mx);
        // Camera keys win over shake bursts at the same spot.
        if (key != null) {
            selectedKey = key;
            selectedShake = null;
            draggedKey = key;
            // The start time is kept so release can record the move as one undoable command.
            draggedKeyFrom = key.time;
            return Press.HANDLED;
        }
        CameraShake.Shake shake = shakeAt(lane, mx);
        if (shake != null) {
            selectedShake = shake;
            selectedKey = null;
            // The original instance is kept, because dragging replaces the burst with a new one at
            // each tick.
            draggedShakeFrom = shake;
            return Press.HANDLED;
        }
        clearSelection();
        return Press.SCRUB;
    }

    /** Whether a marker is being dragged. */
    public boolean dragging() {
        return draggedKey != null || draggedShakeFrom != null;
    }

    /** Move the held marker with the pointer. */
    public void mouseDragged(int mx, int[] lane) {
        int tick = tickAt(lane, mx, length());
        if (draggedKey != null) {
            CameraTrack track = track();
            if (track == null || !track.keys().contains(draggedKey)) {
                draggedKey = null; // the key went away mid-drag
                return;
            }
            // The key moves live during the drag; the undoable command is only recorded on
            // release.
            track.retime(draggedKey, tick / 20.0F);
        } else if (draggedShakeFrom != null) {
            // The selected burst is the one that moves: a new instance stands in for it at each
            // new tick, keeping its strength, duration and frequency.
            FlashScene scene = scene();
            CameraShake.Shake now = selectedShake;
            if (scene == null || now == null || !scene.data.shakes.contains(now)) {
                draggedShakeFrom = null;
                return;
            }
            // A new instance is made only when the tick actually changes.
            if (now.tick() != tick) {
                CameraShake.Shake moved = new CameraShake.Shake(
                    tick, now.strength(), now.durationTicks(), now.frequency());
                scene.data.shakes.remove(now);
                scene.data.shakes.add(moved);
                selectedShake = moved;
            }
        }
    }

    /** Pointer up: a moved marker becomes one undoable edit at its new place. */
    public void mouseReleased() {
        FlashScene scene = scene();
        if (draggedKey != null) {
            CameraKey key = draggedKey;
            draggedKey = null;
            CameraTrack track = track();
            if (scene == null || track == null || !track.keys().contains(key)
                || Math.abs(key.time - draggedKeyFrom) < 0.5F / 20.0F) return;
            float to = key.time;
            // The key is put back first so MoveKey applies the move from its start, which keeps
            // undo and redo symmetric.
            track.retime(key, draggedKeyFrom); // back to where it started; the command moves it
            host.execute(new CameraKeyCommands.MoveKey(scene.camera, key, draggedKeyFrom, to));
            host.message(String.format("Scene camera key moved to %.2fs", to));
        } else if (draggedShakeFrom != null) {
            CameraShake.Shake from = draggedShakeFrom;
            CameraShake.Shake to = selectedShake;
            draggedShakeFrom = null;
            // Dropped back on its starting tick, the burst equals where it came from, and nothing
            // is recorded.
            if (scene == null || to == null || to.equals(from) || !scene.data.shakes.contains(to)) return;
            // Put the dragged-from burst back, so the command applies the move itself.
            scene.data.shakes.remove(to);
            scene.data.shakes.add(from);
            host.execute(new SceneShakeCommands.Change(scene.data.shakes, from, to, scene::shakesChanged));
            host.message(String.format("Camera shake moved to %.2fs", to.tick() / 20.0));
        }
    }
}
