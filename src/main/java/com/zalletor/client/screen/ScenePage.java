package com.zalletor.client.screen;

import com.zalletor.client.camera.CameraTrackSettings;
import com.zalletor.client.flash.ActorCapture;
import com.zalletor.client.flash.EditorCamera;
import com.zalletor.client.flash.FlashHud;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.flash.FlashScene;
import com.zalletor.client.flash.SceneCameraRow;
import com.zalletor.client.flash.ScenePanel;
import com.zalletor.client.flash.ScenePathRow;
import com.zalletor.client.flash.WorldStaging;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.render.PreviewRenderer;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ScenePath;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * The Scene page: a Flash replay edited in the world view. The scene's panel (the character,
 * its clip, the people shown or hidden, the props) stands at the right; the strip along the
 * bottom holds the replay's transport and the CAM and CHAR lanes, which span the scene clock.
 * The page is each row's and the panel's host: their edits go through the editor's history.
 *
 * <p>While the world view is open it also carries the world along each frame, on every page:
 * the character stands where its path puts it, posed by the editor's clip at the scene's time,
 * and the game's camera looks through the scene's camera while Look is on.</p>
 */
final class ScenePage implements SceneCameraRow.Host, ScenePathRow.Host, ScenePanel.Host {

    /** The strip's lanes, in the order they stack: a lane keyed by Q under the cursor. */
    enum Lane { SCENE_CAMERA, SCENE_CHARACTER }

    static final float STRIP_H = 82, PAD = 24;

    private final AnimationEditorScreen editor;
    final SceneCameraRow camera = new SceneCameraRow(this);
    final ScenePathRow path = new ScenePathRow(this);
    private final ScenePanel panel = new ScenePanel(this);
    /** The poses the before and after ghosts wear. */
    private final Skeleton before = new HumanoidSkeleton(), after = new HumanoidSkeleton();

    private enum Drag { NONE, SCRUB, ORBIT, CARRY }
    private Drag drag = Drag.NONE;
    /** The armed character was carried by the drag, not only clicked down. */
    private boolean carried;
    private double mouseX, mouseY;
    /** The scene time the character was last stood on its path at: it stands again when the time moves. */
    private double stoodAt = Double.NaN;

    ScenePage(AnimationEditorScreen editor) {
        this.editor = editor;
    }

    /** A replay runs: the Flash tab is this page. */
    static boolean active() {
        // The Flash tab shows this page only while a scene is loaded and its replay is running;
        // the strip and the input below call FlashReplay.active() on that basis.
        return FlashScene.current() != null && FlashReplay.isActive();
    }

    // ------------------------------------------------------------------ geometry (canvas)

    float[] strip() {
        return new float[]{0, editor.canvas.height() - STRIP_H, editor.canvas.width(), STRIP_H};
    }

    /** Where the world shows: below the tabs, above the strip. */
    float[] view() {
        float[] p = editor.pageRect();
        return new float[]{p[0], p[1], p[2], p[3] - STRIP_H};
    }

    private float[] playButton() {
        return new float[]{PAD, strip()[1] + 5, 16, 14};
    }

    private float[] leaveButton() {
        return new float[]{editor.canvas.width() - PAD - 48, strip()[1] + 5, 48, 14};
    }

    /** A lane's control row, {x, y, w, h}. */
    int[] row(Lane lane) {
        // Lanes stack 28 apart, the first starting 24 below the strip's top. A row is 12 tall and
        // its marker lane 10, one pixel below, so a lane ends 23 below its row's top. The second
        // lane ends 75 into the 82-tall strip.
        return new int[]{(int) PAD, (int) strip()[1] + 24 + lane.ordinal() * 28, (int) (editor.canvas.width() - PAD * 2), 12};
    }

    /** A lane's markers, under its row: the scene clock's length across its width. */
    int[] lane(Lane lane) {
        int[] r = row(lane);
        return new int[]{r[0], r[1] + 13, r[2], 10};
    }

    int[] panelAt() {
        return new int[]{(int) (editor.canvas.width() - AnimationEditorScreen.MARGIN - ScenePanel.WIDTH),
            (int) (AnimationEditorScreen.MODES_H + 12)};
    }

    /** The canvas pixel a cursor coordinate falls in, for the rows and the panel, which work in whole pixels. */
    private static int pixel(double v) {
        // The small nudge keeps a coordinate a hair under a whole pixel (11.9996) in that pixel
        // (12).
        return (int) Math.floor(v + 1e-3);
    }

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    // ------------------------------------------------------------------ each frame

    /**
     * Each frame in the world view: the world's drawing of the character for picking, the scene
     * carried along, the ghosts, and the shot framed in {@code pane}.
     */
    void frame(float partialTick, float[] pane) {
        ActorCapture.Frame drawn = ActorCapture.take();
        if (drawn != null) editor.animate.preview.useDrawn(drawn.rig(), drawn.view());
        if (active()) {
            FlashScene scene = FlashScene.current();
            double ticks = SceneCameraRow.sceneTicks();
            // While a clip is open, the scene takes its id and loop flag every frame, so the
            // replay never plays a clip other than the one being edited.
            if (editor.openClipKey() != null) scene.setClip(editor.clip.getId(), editor.clip.isLoop());
            // Only a playing replay drives the editor's playhead. When paused, the editor's own
            // time stands, so scrubbing the main timeline is not overwritten.
            if (FlashReplay.active().clock.playing()) follow(ticks);
            // The character is stood only when the scene time moved since the last frame, so a
            // paused scene leaves a carried or placed character where it is. stoodAt starts as
            // NaN, which never equals a tick, so the first frame always stands it.
            ScenePath.Spot at = ticks != stoodAt ? ScenePath.at(scene.actor().path, ticks) : null;
            stoodAt = ticks;
            if (at != null) WorldView.standAt(at.x(), at.y(), at.z(), at.yaw());
            // A dropped look is turned off before the pose is handed on, so lookThrough gets the
            // pose with Look already off.
            if (EditorCamera.takeLookDropped()) camera.stopLooking();
            EditorCamera.lookThrough(camera.lookPose());
            // Shake applies only while playing. Null clears it, so a paused frame is never left
            // shaken.
            EditorCamera.shake(FlashReplay.active().clock.playing() ? CameraShake.at(scene.data.shakes, ticks) : null);
            camera.updateFollow(partialTick);
        }
        // This runs on every page, replay or not: the world character always follows the
        // root-motion bone of the editor's pose.
        WorldView.frame(travel(editor.pose));
        Float[] t = editor.animate.preview.showOnionSkin
            ? PreviewRenderer.onionTimes(editor.clip, editor.time) : new Float[2];
        WorldView.ghosts(ghost(before, t[0]), travel(before), ghost(after, t[1]), travel(after));
        float w = editor.canvas.width(), h = editor.canvas.height();
        // The pane's centre in -1..1 screen units, y flipped so 1 is the top, and its share of the
        // canvas height. On a 400x300 canvas, pane {0,0,200,300} gives x -0.5, y 0, height 1.
        EditorCamera.frameIn((pane[0] + pane[2] / 2) / w * 2 - 1, 1 - (pane[1] + pane[3] / 2) / h * 2, pane[3] / h);
    }

    private Skeleton ghost(Skeleton into, Float time) {
        // No onion time means no ghost, and the skeleton is not evaluated.
        if (time == null) return null;
        editor.clip.evaluate(time, into);
        return into;
    }

    private static Transform travel(Skeleton pose) {
        return pose.getBone(BoneType.ROOT_MOTION).getLocalTransform();
    }

    /** The editor's playhead at the scene's time: the character plays its clip from its start tick. */
    private void follow(double ticks) {
        editor.time = SceneFile.clipSeconds(FlashScene.current().actor().startTick, ticks,
            editor.clip.getDuration(), editor.clip.isLoop());
        editor.clip.evaluate(editor.time, editor.pose);
    }

    /** The main playhead moved to {@code seconds}: the replay goes to that moment of the clip. */
    void seek(float seconds) {
        // The inverse of follow(): clip seconds become a scene tick counted from the actor's start
        // tick.
        if (active()) FlashReplay.active().seek(SceneFile.sceneTick(FlashScene.current().actor().startTick, seconds));
    }

    /** Scrubs the replay to the tick under x on the lanes. */
    private void scrub(double mx) {
        int[] l = lane(Lane.SCENE_CAMERA);
        // A zero-length clock is treated as one tick long.
        int length = Math.max(1, FlashReplay.active().clock.length());
        // The fraction is clamped to 0..1, so a drag past either end of the lane stops at the
        // first or last tick. Lane x 24, width 352, length 200, mx 200 gives 0.5, so tick 100.
        int tick = (int) Math.round(Math.max(0, Math.min(1, (mx - l[0]) / l[2])) * length);
        FlashReplay.active().seek(tick);
        // The pose is followed here directly, so it updates even while the replay is paused.
        follow(tick);
    }

    /** A right-drag turns the world's camera about its focus; the other way round when the settings say so. */
    static void orbit(double dx, double dy) {
        if (!EditorCamera.isActive()) return;
        // Only the horizontal turn flips with the setting; the vertical turn is always 0.6 per
        // pixel.
        float turn = CameraTrackSettings.invertOrbit() ? -0.6f : 0.6f;
        EditorCamera.edit().orbit(dx * turn, dy * 0.6);
    }

    static void zoom(double delta) {
        // One notch scales by 1.1, and minus one by 0.9.
        if (EditorCamera.isActive()) EditorCamera.edit().zoom(1 + 0.1 * delta);
    }

    /** Keys a lane at the scene's tick: the character where it stands, or the camera where the view is. */
    void keyLane(Lane lane) {
        if (lane == Lane.SCENE_CAMERA) camera.key();
        else path.key();
        oneSelection(lane == Lane.SCENE_CAMERA);
    }

    /** One key is selected at a time, the one the row just pressed took, so Delete removes what shows selected. */
    private void oneSelection(boolean byCamera) {
        if (byCamera && camera.hasSelection()) path.clearSelection();
        if (!byCamera && path.hasSelection()) camera.clearSelection();
    }

    // ------------------------------------------------------------------ hosts

    @Override
    public CameraPose freeCamera() {
        OrbitView view = EditorCamera.shown();
        if (view == null) return null;
        double[] eye = view.eye();
        return CameraPose.of(eye[0], eye[1], eye[2], view.yaw(), view.pitch(), 0,
            Minecraft.m_91087_().f_91066_.m_231837_().m_231551_().floatValue());
    }

    @Override
    public void execute(EditorCommand command) {
        // Recorded in sceneSteps before it runs through the editor's history.
        editor.sceneSteps.add(command);
        editor.execute(command);
    }

    @Override
    public void message(String text) {
        editor.message(text);
    }

    /** Look is on: the game's camera goes through the scene's at once. */
    @Override
    public void lookStarted() {
        EditorCamera.lookThrough(camera.lookPose());
    }

    @Override
    public KeyframeInterpolation newKeyEasing() {
        return editor.inspector.setting;
    }

    @Override
    public int sceneTick() {
        return FlashReplay.active().clock.tick();
    }

    // ------------------------------------------------------------------ paint

    void render(GuiGraphics g, double mx, double my) {
        mouseX = mx;
        mouseY = my;
        int x = pixel(mx), y = pixel(my);
        VirtualCanvas canvas = editor.canvas;
        float[] s = strip();
        VirtualCanvas.fill(g, s, Tokens.STAGE_BG);
        VirtualCanvas.fill(g, 0, s[1], s[2], 1, Tokens.STAGE_HAIRLINE);

        FlashReplay replay = FlashReplay.active();
        float[] play = playButton();
        AnimationEditorScreen.playGlyph(g, play, replay.clock.playing(), Tokens.ACCENT_FLASH);
        canvas.text(g, FlashHud.clock(replay.clock.tick()) + " / " + FlashHud.clock(replay.clock.length())
            + "   " + FlashScene.current().name(), play[0] + 22, play[1] + 7, 9, Tokens.TEXT_SECONDARY);
        editor.button(g, leaveButton(), "Leave", false, mx, my);

        int[] top = lane(Lane.SCENE_CAMERA), bottom = lane(Lane.SCENE_CHARACTER);
        for (int[] l : new int[][]{top, bottom}) VirtualCanvas.fill(g, l[0], l[1], l[2], l[3], Tokens.BG_CARD);
        camera.render(g, font(), x, y, row(Lane.SCENE_CAMERA), top);
        path.render(g, font(), x, y, row(Lane.SCENE_CHARACTER), bottom);
        // The playhead spans the top lane's width over the clock length; the max(1, ...) keeps a
        // zero length from dividing by zero.
        float px = top[0] + top[2] * replay.clock.tick() / (float) Math.max(1, replay.clock.length());
        // One line from the top of the camera lane to the bottom of the character lane.
        VirtualCanvas.fill(g, px, top[1], 1, bottom[1] + bottom[3] - top[1], Tokens.PLAYHEAD);

        int[] at = panelAt();
        panel.render(g, font(), x, y, at[0], at[1]);
    }

    // ------------------------------------------------------------------ input

    void mouseClicked(double mx, double my, int button) {
        // An open menu takes the click before anything under it.
        if (editor.menu.mouseClicked((int) mx, (int) my)) return;
        int x = pixel(mx), y = pixel(my);
        int[] at = panelAt();
        // The panel takes left clicks before the strip and the world.
        if (button == 0 && panel.mouseClicked(font(), x, y, at[0], at[1])) return;
        if (VirtualCanvas.in(strip(), mx, my)) {
            // Other buttons on the strip do nothing and never start an orbit.
            if (button != 0) return;
            if (VirtualCanvas.in(playButton(), mx, my)) {
                if (FlashReplay.active().clock.playing()) FlashReplay.active().pause();
                else FlashReplay.active().play();
            } else if (VirtualCanvas.in(leaveButton(), mx, my)) {
                FlashReplay.active().close(null);
            } else {
                // The camera row gets the press first; only when it leaves it does the character
                // row see it.
                SceneCameraRow.Press press = camera.mouseClicked(font(), x, y, row(Lane.SCENE_CAMERA), lane(Lane.SCENE_CAMERA));
                if (press == SceneCameraRow.Press.NONE) {
                    int[] r = row(Lane.SCENE_CHARACTER), l = lane(Lane.SCENE_CHARACTER);
                    press = path.mouseClicked(font(), x, y, r, l);
                    // The easing list opens only for a press on the character's marker lane, not
                    // its control row, that left a key selected.
                    if (press == SceneCameraRow.Press.HANDLED && y >= l[1] && path.hasSelection()) easingMenu(x, r);
                    oneSelection(false);
                } else oneSelection(true);
                if (press == SceneCameraRow.Press.SCRUB) {
                    drag = Drag.SCRUB;
                    scrub(mx);
                }
            }
            return;
        }
        // A right press in the world orbits; the next line then returns, since only the left
        // button places.
        if (button == 1) drag = Drag.ORBIT;
        if (button != 0 || !panel.armed()) return;
        // The armed character goes where the click lands, or is carried by a drag; a prop stands on the block.
        if (panel.armedCharacter()) {
            // The character's placement waits for the release: carried or clicked.
            drag = Drag.CARRY;
            carried = false;
        } else panel.placeArmed(underCursor(mx, my));
    }

    /** The character key's easing, chosen from the list beside it. */
    private void easingMenu(int x, int[] row) {
        List<PopMenu.Item> items = new ArrayList<>();
        items.add(PopMenu.Item.header("Easing to the next key"));
        for (String easing : ScenePath.EASINGS)
            items.add(PopMenu.Item.toggle(easing, null, () -> path.selected() != null && easing.equals(path.selected().easing()),
                () -> path.setEasing(easing)));
        // Opened once to measure it, then again above the row.
        editor.menu.open(x, 0, 110, Tokens.ACCENT_FLASH, items);
        // The second open puts the menu's bottom 2 px above the row, using the height measured by
        // the first.
        editor.menu.open(x, row[1] - 2 - editor.menu.height(), 110, Tokens.ACCENT_FLASH, items);
    }

    private Vec3 underCursor(double mx, double my) {
        return WorldStaging.underCursor(mx, my, editor.canvas.width(), editor.canvas.height());
    }

    void mouseDragged(double mx, double my, double dx, double dy) {
        // The camera row's own drag runs alongside whatever the page's drag is.
        if (camera.dragging()) camera.mouseDragged(pixel(mx), lane(Lane.SCENE_CAMERA));
        switch (drag) {
            case SCRUB -> scrub(mx);
            case ORBIT -> orbit(dx, dy);
            case CARRY -> {
                // The character is kept at its base height and yaw; when the cursor meets no
                // level, it stays where it was.
                Vec3 to = WorldStaging.onLevel(mx, my, editor.canvas.width(), editor.canvas.height(), WorldView.baseY());
                if (to != null) {
                    WorldView.placeAt(to.f_82479_, to.f_82480_, to.f_82481_, WorldView.baseYaw());
                    carried = true;
                }
            }
            default -> { }
        }
    }

    void mouseReleased(double mx, double my) {
        camera.mouseReleased();
        if (drag == Drag.CARRY) {
            // A carried character already stands where it was dropped, so it is only disarmed. A
            // click with no carry places it on the block under the cursor.
            if (carried) panel.disarm();
            else panel.placeArmed(underCursor(mx, my));
        }
        drag = Drag.NONE;
    }

    /** Delete removes the selected camera key or shake, else the character key; Q keys the lane under the cursor. */
    boolean keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
            editor.menu.close();
            // A camera selection wins; oneSelection keeps only one row holding a selection.
            return camera.hasSelection() ? camera.deleteSelected() : path.deleteSelected();
        }
        if (key != GLFW.GLFW_KEY_Q) return false;
        for (Lane l : Lane.values()) {
            int[] r = row(l), m = lane(l);
            // A lane is hit from its row's top to its markers' bottom, right of the left pad; no
            // right edge is checked.
            if (mouseY >= r[1] && mouseY < m[1] + m[3] && mouseX >= r[0]) {
                keyLane(l);
                return true;
            }
        }
        return false;
    }
}
