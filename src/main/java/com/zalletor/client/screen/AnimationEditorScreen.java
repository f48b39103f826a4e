package com.zalletor.client.screen;

import com.zalletor.client.ArcAccess;
import com.zalletor.client.flash.ArcFlashPanel;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.flash.FlashScene;
import com.zalletor.client.flash.SceneCameraRow;
import com.zalletor.client.flash.ScenePathRow;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.library.LibraryHost;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.client.render.PosedRig;
import com.zalletor.client.render.ViewProjection;
import com.zalletor.client.screen.gizmo.GizmoGeometry;
import com.zalletor.client.screen.history.CompositeCommand;
import com.zalletor.client.screen.history.DeleteKeyframeCommand;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.EulerDisplayAware;
import com.zalletor.client.screen.history.SetKeyframeCommand;
import com.zalletor.client.screen.theme.InlineEdit;
import com.zalletor.client.screen.theme.PopMenu;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The Arc editor: a tab row over one page per mode. Animate and Events edit the
 * open clip, Flash lists the scenes and recordings, and Library is its own
 * screen that hands back here.
 *
 * <p>The editor owns the open clip, its unsaved state and the undo history that
 * every page edits through. Screens it hands over to (the Library, a confirm
 * dialog) come back to this same instance; only a real close ends the session.</p>
 */
public class AnimationEditorScreen extends Screen implements LibraryHost, ArcFlashPanel.Host {

    /** The editor's tabs, in the order the tab row shows them. */
    public enum EditorMode {
        /**
         * The tab row and its clicks go by values() order, so a tab added here shows in this
         * place.
         */
        ANIMATE("Animate"), EVENTS("Events"), LIBRARY("Library"), FLASH("Flash");

        final String label;

        EditorMode(String label) {
            this.label = label;
        }

        /** The mode's accent, read live so a newly chosen accent shows at once. */
        int accent() {
            // Reads Tokens on each call instead of keeping a value.
            return switch (this) {
                case ANIMATE -> Tokens.ACCENT_ANIMATE;
                case EVENTS -> Tokens.ACCENT_EVENTS;
                case LIBRARY -> Tokens.ACCENT_LIBRARY;
                case FLASH -> Tokens.ACCENT_FLASH;
            };
        }
    }

    // ---- geometry (as the Library's, so the tab row stays put between them) --
    static final float MODES_H = 40, MARGIN = 24;

    VirtualCanvas canvas;
    private EditorMode mode = EditorMode.ANIMATE;

    // ---- the open clip ------------------------------------------------------
    AnimationClip clip = new AnimationClip();
    /** Storage key the open clip was loaded from or last saved as; null until it has one. */
    private String clipKey;

    /** The live pose the pages edit. */
    final Skeleton pose = new HumanoidSkeleton();
    /** The playhead, in clip seconds. */
    float time;
    /** The clip plays in the preview. */
    boolean playing;
    /** The bone the Animate page has selected, or null. */
    BoneType selected;
    /** The rotation Euler angles the inspector shows for the selected bone. */
    final EulerCache euler = new EulerCache();

    // ---- history ------------------------------------------------------------
    private final Deque<EditorCommand> done = new ArrayDeque<>();
    /**
     * Both deques are used as stacks: push and poll work at the head, so the newest step comes
     * first.
     */
    private final Deque<EditorCommand> undone = new ArrayDeque<>();
    /** The newest step when the clip was last loaded or saved: anything else on top is unsaved. */
    private EditorCommand savedAt;
    /** The Scene page's steps in the history. */
    final Set<EditorCommand> sceneSteps = Collections.newSetFromMap(new IdentityHashMap<>());

    // ---- the pages ----------------------------------------------------------
    private final ArcFlashPanel flash = new ArcFlashPanel(this);
    /** The one choice list open over a page. */
    final PopMenu menu = new PopMenu();
    /** The main timeline: its playhead is {@link #time}. */
    final TimelinePanel timeline = new TimelinePanel(this);
    final InspectorPanel inspector = new InspectorPanel(this);
    final AnimatePage animate = new AnimatePage(this);
    final EventsPage events = new EventsPage(this);
    final ScenePage scene = new ScenePage(this);

    // ---- session ------------------------------------------------------------
    /** Set up: the HUD hidden. Survives the hand-overs, ends on a real close. */
    private boolean open;
    private boolean hudWasHidden;
    /** Another screen was opened on the promise of coming back here. */
    private boolean handingOff;
    /** Opened for the scene, or while a replay runs: the session shows the world, with the character in it. */
    private boolean world = FlashReplay.isActive();

    private String banner;
    private float bannerMillis;
    private long lastFrameNanos;

    public AnimationEditorScreen() {
        super(Component.m_237113_("Arc"));
        // Poses the character from the empty clip before the first frame.
        clip.evaluate(0, pose);
    }

    /** Opens the editor on its Flash tab, with the scenes and recordings. */
    public static void openOnArcFlash() {
        AnimationEditorScreen editor = new AnimationEditorScreen();
        // Set before the screen is shown, so m_7856_ refreshes the Flash panel on the way in.
        editor.mode = EditorMode.FLASH;
        Minecraft.m_91087_().m_91152_(editor);
    }

    /** Opens the editor in the world view: on the scene, with the clip it names, while a replay runs. */
    public static void openForScene() {
        AnimationEditorScreen editor = new AnimationEditorScreen();
        editor.world = true;
        FlashScene scene = FlashScene.current();
        // A scene that names no clip leaves the fresh empty clip open.
        if (scene != null && !scene.actor().clip.isEmpty()) editor.openClip(scene.actor().clip);
        // This comes after openClip, which switches to Animate; a running replay puts the Flash
        // tab back.
        if (FlashReplay.isActive()) editor.mode = EditorMode.FLASH;
        Minecraft.m_91087_().m_91152_(editor);
    }

    /** Esc: with unsaved work in the open clip, asks first. */
    @Override
    public void m_7379_() {
        // With unsaved work, the confirm dialog takes over; only its confirm button closes the
        // editor.
        if (!hasUnsavedWork()) super.m_7379_();
        else confirm("Close the editor?", "\"" + clip.getName() + "\" has unsaved changes.", "Close without saving", super::m_7379_);
    }

    /** Closes at once, asking nothing: the player has left creative. */
    public void closeForGameMode() {
        // handingOff is false here, so m_7861_ tears the session down.
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    protected void m_7856_() {
        // Coming back from a hand-over runs init again; that is not a new session.
        handingOff = false;
        // Without access the screen closes at once.
        if (!ArcAccess.allowed()) { closeForGameMode(); return; }
        // A new canvas on every m_7856_, fitted to the current size.
        canvas = new VirtualCanvas(f_96547_);
        canvas.fit(f_96543_, f_96544_);
        // Runs on every m_7856_, including each return from a hand-over.
        if (mode == EditorMode.FLASH) flash.refresh();
        // Only the first m_7856_ of a session sets up.
        if (!open) setUp();
        // Time spent away from this screen does not count as one long frame.
        lastFrameNanos = System.nanoTime();
    }

    @Override
    public void m_7861_() {
        // A hand-over keeps the session; only a real close gives back the HUD and the world view.
        if (!handingOff && open) tearDown();
    }

    @Override
    public boolean m_7043_() { return false; }

    /** Start of a session: the editor takes the whole view. */
    private void setUp() {
        open = true;
        // Kept so tearDown can put the HUD setting back as it was found.
        hudWasHidden = f_96541_.f_91066_.f_92062_;
        f_96541_.f_91066_.f_92062_ = true;
        // The world view reads the live pose through the supplier; it is entered only in world
        // sessions.
        if (world && WorldView.enter(() -> pose)) animate.preview.forgetDrawn();
    }

    /** End of a session: what the editor took, back. */
    private void tearDown() {
        open = false;
        f_96541_.f_91066_.f_92062_ = hudWasHidden;
        if (world) WorldView.exit();
    }

    /** Opens {@code screen}, which comes back to this editor when it closes. */
    private void handOver(Screen screen) {
        // Set before the switch, because m_7861_ ends the session only while this is false.
        handingOff = true;
        f_96541_.m_91152_(screen);
    }

    // ---- modes ------------------------------------------------------------

    /** The Flash tab while a replay runs: the scene's page. */
    private boolean onScene() {
        return mode == EditorMode.FLASH && ScenePage.active();
    }

    @Override
    public void showMode(EditorMode mode) {
        menu.close();
        // Library is never the mode: it is its own screen, handed to with this editor as its host.
        if (mode == EditorMode.LIBRARY) { handOver(new LibraryScreen(this)); return; }
        // Refreshed only when coming to Flash from another tab.
        if (mode == EditorMode.FLASH && this.mode != EditorMode.FLASH) flash.refresh();
        this.mode = mode;
    }

    // ---- the open clip (LibraryHost) ----------------------------------------

    @Override
    public boolean hasUnsavedWork() {
        // Compared by identity: a fresh or just-loaded clip has no clip step and a null savedAt,
        // so it has no unsaved work.
        return lastClipStep() != savedAt;
    }

    /** The newest step that changed the clip: the scene's steps leave it as it was. */
    private EditorCommand lastClipStep() {
        // Newest first; scene steps are skipped, so they never mark the clip unsaved.
        for (EditorCommand step : done) if (!sceneSteps.contains(step)) return step;
        return null;
    }

    @Override
    public String openClipKey() {
        return clipKey;
    }

    @Override
    public boolean saveOpenClip() {
        File dir = ForgePaths.getAnimationDirectory();
        // Refuses to write over the file of a different clip with this id.
        if (AnimationStorage.wouldReplaceAnother(clip.getId(), clipKey, dir)) {
            message("A clip called " + clip.getId() + " already exists: rename this one first");
            return false;
        }
        // On failure the key and savedAt stay as they were, so the work still counts as unsaved.
        if (!AnimationStorage.saveAnimation(clip, dir)) {
            message("Couldn't save " + clip.getId());
            return false;
        }
        clipKey = AnimationStorage.storageKey(clip.getId());
        // The newest clip step now counts as saved; undoing past it marks the clip unsaved again.
        savedAt = lastClipStep();
        return true;
    }

    /** Ctrl+S on a page: saves the open clip and says so. */
    void saveAndSay() {
        if (saveOpenClip()) message("Saved " + clip.getId());
    }

    @Override
    public boolean openClip(String key) {
        // The clip already open stays as it is, unsaved work and all.
        if (key.equals(clipKey)) { mode = EditorMode.ANIMATE; return true; }
        AnimationClip loaded = AnimationStorage.loadAnimation(key, ForgePaths.getAnimationDirectory());
        // A key that cannot be loaded leaves the open clip and its history untouched.
        if (loaded == null) return false;
        stage(loaded, key);
        return true;
    }

    @Override
    public void startNewClipFromLibrary() {
        // The new clip has no key until its first save.
        stage(new AnimationClip(), null);
    }

    /** Make {@code next} the open clip, from its start, with a fresh history, in Animate. */
    private void stage(AnimationClip next, String key) {
        clip = next;
        clipKey = key;
        // The old history's steps belong to the old clip, so they go with it.
        done.clear();
        undone.clear();
        sceneSteps.clear();
        // Null matches the empty history, so the staged clip starts with nothing unsaved.
        savedAt = null;
        time = 0;
        playing = false;
        selected = null;
        euler.invalidate();
        timeline.clearKeys();
        timeline.view.showWholeClip();
        clip.evaluate(time, pose);
        mode = EditorMode.ANIMATE;
    }

    @Override
    public String renameClip(String key, String newKey) {
        // The Library leaves the file where it is: the move is made here.
        String problem = AnimationStorage.renameAnimation(key, newKey, ForgePaths.getAnimationDirectory());
        if (problem != null) return problem;
        // Only the open clip's id, name and key follow the rename.
        if (key.equals(clipKey)) {
            clip.setId(newKey);
            clip.setName(newKey);
            clipKey = AnimationStorage.storageKey(newKey);
        }
        return null;
    }

    @Override
    public void clipDeleted(String key) {
        // The open clip stays open; a save writes it again.
        if (key.equals(clipKey)) clipKey = null;
    }

    // ---- history ------------------------------------------------------------

    /** Runs {@code command} as the newest step of the history; what was undone can no longer be redone. */
    public void execute(EditorCommand command) {
        // Executed before it is pushed: if execute throws, nothing is recorded.
        command.execute();
        done.push(command);
        // A new step drops the redo stack.
        undone.clear();
    }

    /** @return true if a step was undone */
    private boolean undo() {
        // poll returns null on an empty history.
        EditorCommand command = done.poll();
        if (command == null) return false;
        command.undo();
        undone.push(command);
        stepped(command, true);
        return true;
    }

    /** @return true if a step was redone */
    private boolean redo() {
        EditorCommand command = undone.poll();
        if (command == null) return false;
        command.execute();
        done.push(command);
        stepped(command, false);
        return true;
    }

    /**
     * After an undo or redo: the pose follows the clip again unless the command set it
     * itself, and the inspector shows the Euler angles the command kept, if any.
     */
    private void stepped(EditorCommand command, boolean afterUndo) {
        // Commands that restore the pose themselves are not overridden by the clip.
        if (!command.restoresPoseDirectly()) clip.evaluate(time, pose);
        // Keys removed by the step fall out of the timeline selection.
        timeline.primary = InspectorSelection.pruneAfterHistoryStep(timeline.keys, timeline.primary, clip);
        // With no part selected, there are no angles to keep.
        if (selected == null) return;
        Vector3f shown = command instanceof EulerDisplayAware aware
            ? aware.displayEulerFor(selected, time, afterUndo) : null;
        if (shown != null) euler.restore(selected, time, shown);
        else euler.invalidate();
    }

    // ---- the playhead and the selection ---------------------------------------

    /** Moves the main playhead, held to the clip, and poses the character there; a replay goes along. */
    void seek(float seconds) {
        // Held to 0..duration: with a 2 s clip, seek(3) goes to 2 and seek(-1) goes to 0.
        time = Math.max(0, Math.min(clip.getDuration(), seconds));
        clip.evaluate(time, pose);
        // The scene follows the main playhead.
        scene.seek(time);
    }

    void togglePlay() {
        // Pressing play at the end of a clip that does not loop starts over from 0.
        if (!playing && !clip.isLoop() && time >= clip.getDuration()) seek(0);
        playing = !playing;
    }

    /** Plays on by {@code millis}: round again when the clip loops, else to its end. */
    private void play(float millis) {
        float t = time + millis / 1000f, end = clip.getDuration();
        if (t >= end) {
            // Wraps the overshoot: with a 2 s clip, 2.3 becomes 0.3.
            if (clip.isLoop()) t %= end;
            else {
                // A clip that does not loop stops on its last frame.
                t = end;
                playing = false;
            }
        }
        seek(t);
    }

    /** Selects a part (null for none), and shows its row in the dope sheet. */
    void select(BoneType bone) {
        selected = bone;
        // Skipped before m_7856_ has made the canvas.
        if (bone != null && canvas != null) timeline.rows.reveal(bone, timeline.layout().visibleRowCount());
    }

    // ---- host of the Flash panel ----------------------------------------------

    @Override
    public void confirm(String title, String message, String confirmLabel, Runnable next) {
        handOver(new ConfirmScreen(yes -> {
            // Back to this editor first, so it is the current screen when next runs.
            f_96541_.m_91152_(this);
            if (yes) next.run();
        }, Component.m_237113_(title),
                Component.m_237113_(message),
                Component.m_237113_(confirmLabel),
                CommonComponents.f_130656_));
    }

    @Override
    public void message(String text) {
        banner = text;
        // Shown for 2.2 seconds; drawBanner fades it out over the last 300 ms.
        bannerMillis = 2200;
    }

    // ---- geometry -----------------------------------------------------------

    /** Mode tab i in virtual space. */
    private float[] tabRect(int i) {
        EditorMode[] modes = EditorMode.values();
        // Tabs start 52 from the left; each is its label plus 24 wide, with 6 between tabs.
        float x = 52;
        for (int j = 0; j < i; j++)
            x += canvas.textWidth(modes[j].label, 13) + 24 + 6;
        return new float[]{x, 0, canvas.textWidth(modes[i].label, 13) + 24, MODES_H};
    }

    /** Below the tab row: where the current mode's page draws, in virtual space. */
    float[] pageRect() {
        return new float[]{0, MODES_H, canvas.width(), canvas.height() - MODES_H};
    }

    /** The Flash panel's box, in GUI pixels: the panel draws its own text at GUI size. */
    private int[] flashRect() {
        float[] p = pageRect();
        float s = canvas.scale();
        // The virtual page less the margin on each side, scaled and rounded to GUI pixels.
        return new int[]{Math.round((p[0] + MARGIN) * s), Math.round((p[1] + MARGIN) * s),
            Math.round((p[2] - MARGIN * 2) * s), Math.round((p[3] - MARGIN * 2) * s)};
    }

    // ------------------------------------------------------------------ paint

    @Override
    public void m_88315_(GuiGraphics g, int sx, int sy, float pt) {
        long now = System.nanoTime();
        // Milliseconds, capped at 100, so a stalled frame moves the playhead at most 0.1 s.
        float dt = Math.min(100, (now - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = now;
        if (bannerMillis > 0) bannerMillis -= dt;
        // Playback advances before anything draws, so this frame shows the new time.
        if (playing) play(dt);

        // Fitted every frame, so a resize takes effect at once.
        canvas.fit(f_96543_, f_96544_);
        double mx = canvas.vx(sx), my = canvas.vy(sy);
        // The world view is framed to the Animate preview's box, or else to the scene's view.
        if (WorldView.isActive()) scene.frame(pt, mode == EditorMode.ANIMATE ? animate.rect() : scene.view());

        // The Flash panel draws before the scale is pushed, so it draws in GUI pixels.
        if (mode == EditorMode.FLASH && !onScene()) {
            int[] r = flashRect();
            flash.render(g, f_96547_, sx, sy, r[0], r[1], r[2], r[3]);
        }

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // From here on, everything draws in canvas pixels.
        ps.m_85841_(canvas.scale(), canvas.scale(), 1f);
        if (mode == EditorMode.ANIMATE) {
            animate.render(g, mx, my, pt);
            inspector.render(g, mx, my);
            timeline.render(g, mx, my);
        }
        if (mode == EditorMode.EVENTS) events.render(g, mx, my);
        if (onScene()) scene.render(g, mx, my);
        // Drawn after the pages so the tabs, the menu and the banner sit on top.
        drawModes(g, mx, my);
        menu.render(g, f_96547_, (int) mx, (int) my);
        drawBanner(g);
        ps.m_85849_();
    }

    private void drawModes(GuiGraphics g, double mx, double my) {
        VirtualCanvas.fill(g, 0, 0, canvas.width(), MODES_H, Tokens.STAGE_BG);
        VirtualCanvas.fill(g, 0, MODES_H - 1, canvas.width(), 1, Tokens.STAGE_HAIRLINE);
        int a = mode.accent();
        VirtualCanvas.glow(g, MARGIN - 8, 10, 20, 20, VirtualCanvas.alpha(a, 85), 8);
        VirtualCanvas.fill(g, MARGIN - 8, 10, 20, 20, a);
        canvas.textCentred(g, "A", MARGIN + 2, MODES_H / 2f + 0.5f, 12, Tokens.TEXT_ON_ACCENT);
        EditorMode[] modes = EditorMode.values();
        for (int i = 0; i < modes.length; i++) {
            float[] r = tabRect(i);
            boolean on = modes[i] == mode, hov = VirtualCanvas.in(r, mx, my);
            canvas.textCentred(g, modes[i].label, r[0] + r[2] / 2, MODES_H / 2f, 13,
                on ? Tokens.TEXT_PRIMARY : hov ? Tokens.TEXT_SECONDARY : Tokens.TEXT_CAPTION);
            if (on) VirtualCanvas.fill(g, r[0], MODES_H - 2, r[2], 2, a);
        }
        // The open clip, and a dot while it holds unsaved work.
        String name = clip.getName() != null && !clip.getName().isBlank() ? clip.getName() : clip.getId();
        canvas.textRight(g, canvas.ellipsize(name, 12, 320) + (hasUnsavedWork() ? "  •" : ""),
            canvas.width() - MARGIN, MODES_H / 2f, 12, Tokens.TEXT_SECONDARY);
    }

    /** A page's small button: outlined, lit in the accent while {@code on}. */
    void button(GuiGraphics g, float[] r, String label, boolean on, double mx, double my) {
        boolean hov = VirtualCanvas.in(r, mx, my);
        int a = Tokens.ACCENT_ANIMATE;
        VirtualCanvas.fill(g, r, on ? VirtualCanvas.alpha(a, 40) : hov ? Tokens.BG_ROW_HOVER : Tokens.BG_CONTROL);
        VirtualCanvas.outline(g, r, on ? a : Tokens.BORDER_BUTTON);
        canvas.textCentred(g, label, r[0] + r[2] / 2, r[1] + r[3] / 2, 8, on || hov ? Tokens.TEXT_PRIMARY : Tokens.TEXT_SECONDARY);
    }

    /** A play button's glyph in {@code r}: two bars while playing, else a triangle. */
    static void playGlyph(GuiGraphics g, float[] r, boolean playing, int colour) {
        if (playing) {
            VirtualCanvas.fill(g, r[0] + 4, r[1] + 3, 3, 8, colour);
            VirtualCanvas.fill(g, r[0] + 9, r[1] + 3, 3, 8, colour);
        } else VirtualCanvas.triangle(g, r[0] + 4, r[1] + 2, r[0] + 4, r[1] + 12, r[0] + 13, r[1] + 7, colour);
    }

    /**
     * A value's bar {@code b} on the row centred at {@code mid}: the track, filled from {@code from}
     * to {@code at} (shares of its width), and the handle at {@code at}.
     */
    static void valueBar(GuiGraphics g, float[] b, float mid, float from, float at, int fill) {
        VirtualCanvas.fill(g, b[0], mid - 2, b[2], 4, Tokens.SCRUB_TRACK);
        // Fills between the two shares whichever way round they are: from 0.5 at 0.2 fills 0.2 to
        // 0.5.
        VirtualCanvas.fill(g, b[0] + b[2] * Math.min(at, from), mid - 2, b[2] * Math.abs(at - from), 4, fill);
        VirtualCanvas.fill(g, b[0] + b[2] * at - 1.5f, mid - 5, 3, 10, Tokens.SCRUB_HANDLE);
    }

    /**
     * A value's box {@code r}: the field being typed while {@code typing} edits {@code field}, else
     * {@code text} set right, outlined in {@code accent} under the cursor.
     */
    void valueBox(GuiGraphics g, float[] r, InlineEdit typing, Object field, String text, float mid, int accent,
                  double mx, double my) {
        if (typing.editing(field)) {
            typing.render(g, f_96547_, (int) r[0], (int) r[1], (int) r[2], (int) r[3]);
            return;
        }
        VirtualCanvas.fill(g, r, Tokens.BG_INPUT);
        VirtualCanvas.outline(g, r, VirtualCanvas.in(r, mx, my) ? accent : Tokens.BORDER_INPUT);
        canvas.textRight(g, text, r[0] + r[2] - 4, mid, 9, Tokens.TEXT_PRIMARY);
    }

    private void drawBanner(GuiGraphics g) {
        if (banner == null || bannerMillis <= 0) return;
        // Full strength until the last 300 ms, then a linear fade: with 150 ms left it is at half
        // strength.
        float a = Math.min(1, bannerMillis / 300f);
        float w = canvas.textWidth(banner, 12) + 32;
        float x = (canvas.width() - w) / 2, y = canvas.height() - 60;
        VirtualCanvas.fill(g, x, y, w, 30, VirtualCanvas.alpha(0xFF1A1B26, (int) (0xF0 * a)));
        VirtualCanvas.outline(g, new float[]{x, y, w, 30}, VirtualCanvas.alpha(0xFF2A2B3D, (int) (0xFF * a)));
        canvas.textCentred(g, banner, x + w / 2, y + 15, 12, VirtualCanvas.alpha(Tokens.TEXT_PRIMARY, (int) (0xFF * a)));
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean m_6375_(double sx, double sy, int button) {
        double mx = canvas.vx(sx), my = canvas.vy(sy);
        // Presses in the tab row never reach a page, even between tabs.
        if (my < MODES_H) {
            EditorMode[] modes = EditorMode.values();
            for (int i = 0; i < modes.length; i++)
                if (VirtualCanvas.in(tabRect(i), mx, my)) { showMode(modes[i]); return true; }
            return true;
        }
        // Checked before the Flash panel, because the scene page is the Flash tab while a replay
        // runs.
        if (onScene()) {
            scene.mouseClicked(mx, my, button);
            return true;
        }
        if (mode == EditorMode.FLASH) {
            int[] r = flashRect();
            // The Flash panel takes left presses only; other presses go to super.
            if (button == 0 && flash.mouseClicked((int) sx, (int) sy, r[0], r[1], r[2], r[3])) return true;
        }
        if (mode == EditorMode.ANIMATE) {
            animate.mouseClicked(mx, my, button);
            return true;
        }
        if (mode == EditorMode.EVENTS) {
            events.mouseClicked(mx, my, button);
            return true;
        }
        return super.m_6375_(sx, sy, button);
    }

    @Override
    public boolean m_7979_(double sx, double sy, int button, double dx, double dy) {
        if (onScene()) {
            scene.mouseDragged(canvas.vx(sx), canvas.vy(sy), canvas.vx(dx), canvas.vy(dy));
            return true;
        }
        if (mode == EditorMode.ANIMATE) {
            animate.mouseDragged(canvas.vx(sx), canvas.vy(sy), canvas.vx(dx), canvas.vy(dy));
            return true;
        }
        if (mode == EditorMode.EVENTS) {
            events.mouseDragged(canvas.vx(sx), canvas.vy(sy), canvas.vx(dx));
            return true;
        }
        return super.m_7979_(sx, sy, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double sx, double sy, int button) {
        // Releases reach the page wherever they happen, so a drag that leaves the preview still
        // ends.
        if (mode == EditorMode.ANIMATE) animate.mouseReleased();
        if (mode == EditorMode.EVENTS) events.mouseReleased();
        if (onScene()) scene.mouseReleased(canvas.vx(sx), canvas.vy(sy));
        return super.m_6348_(sx, sy, button);
    }

    @Override
    public boolean m_6050_(double sx, double sy, double delta) {
        if (onScene()) {
            ScenePage.zoom(delta);
            return true;
        }
        if (mode == EditorMode.FLASH) {
            int[] r = flashRect();
            if (flash.mouseScrolled((int) sx, (int) sy, delta, r[0], r[1], r[2], r[3])) return true;
        }
        if (mode == EditorMode.ANIMATE) {
            animate.mouseScrolled(canvas.vx(sx), canvas.vy(sy), delta);
            return true;
        }
        if (mode == EditorMode.EVENTS) {
            // On the Events tab, the wheel goes to the timeline.
            timeline.mouseScrolled(canvas.vx(sx), canvas.vy(sy), delta);
            return true;
        }
        return super.m_6050_(sx, sy, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Keys and characters go to the Flash panel first while its rename field edits.
        if (mode == EditorMode.FLASH && flash.typing() && flash.keyPressed(key)) return true;
        // Pages see keys before undo and redo, so a page can take a Ctrl key first.
        if (mode == EditorMode.ANIMATE && animate.keyPressed(key, mods)) return true;
        if (mode == EditorMode.EVENTS && events.keyPressed(key, mods)) return true;
        if (onScene() && scene.keyPressed(key)) return true;
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
            // Ctrl+Z undoes; Ctrl+Shift+Z and Ctrl+Y redo.
            if (key == GLFW.GLFW_KEY_Z) { if (shift) redo(); else undo(); return true; }
            if (key == GLFW.GLFW_KEY_Y) { redo(); return true; }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char codePoint, int mods) {
        if (mode == EditorMode.FLASH && flash.typing() && flash.charTyped(codePoint)) return true;
        // The active tab's typing field takes characters first.
        if (mode == EditorMode.ANIMATE && inspector.typing.charTyped(codePoint)) return true;
        if (mode == EditorMode.EVENTS && events.typing.charTyped(codePoint)) return true;
        return super.m_5534_(codePoint, mods);
    }

    // ------------------------------------------------------------------ dev probes (FlashAutotest)

    /** GUI pixels per canvas pixel; the probes below speak canvas pixels. */
    public float probeScale() { return canvas.scale(); }

    public boolean probeUndo() { return undo(); }

    public void probeSeek(float clipSeconds) { seek(clipSeconds); }

    /** Selects a part (null for none), with the rings when {@code rotate}, else the move arrows. */
    public void probeSelect(BoneType bone, boolean rotate) {
        select(bone);
        animate.rotate = rotate;
    }

    public BoneType probeSelectedBone() { return selected; }

    /** The bone's live local transform: the very instance the page edits. */
    public Transform probeLocal(BoneType bone) { return pose.getBone(bone).getLocalTransform(); }

    public ViewProjection probeDrawnView() { return animate.preview.drawnView(); }

    public PosedRig probeDrawnRig() { return animate.preview.drawnRig(); }

    public GizmoGeometry probeGizmo() { return animate.gizmo(); }

    /** The selected forearm's IK handle, {x, y, depth} in canvas pixels, or null. */
    public float[] probeIkHandle() { return animate.ikHandle(); }

    /** Keys the right arm turned {@code pitchDeg} about x at {@code time}, as one step. */
    public void probeKeyArm(float time, float pitchDeg) {
        Transform turned = new Transform();
        turned.setRotationDegrees(pitchDeg, 0, 0);
        execute(new SetKeyframeCommand(clip.getTrack(BoneType.RIGHT_ARM), time, turned, inspector.setting)
            .withEulerHints(new Vector3f(pitchDeg, 0, 0), null));
        // Poses the character again at the playhead, with the new key.
        seek(this.time);
    }

    /** Takes the right arm's keys at these times away, as one step. */
    public void probeUnkeyArm(float t0, float t1) {
        BoneTrack track = clip.getTrack(BoneType.RIGHT_ARM);
        List<EditorCommand> steps = new ArrayList<>();
        for (float t : new float[]{t0, t1}) {
            // Matches a key within 0.005 s of each time; a time with no key there is skipped.
            Keyframe key = track.getKeyframeAt(t, 0.005f);
            if (key != null) steps.add(new DeleteKeyframeCommand(track, key));
        }
        execute(new CompositeCommand("Unkey arm", steps));
        seek(time);
    }

    public float probeDuration() { return clip.getDuration(); }

    public void probeViewToggles(boolean ghosts, boolean motionArc) {
        animate.preview.showOnionSkin = ghosts;
        animate.preview.showMotionArc = motionArc;
    }

    public List<Vector3f> probeHandPath() { return animate.preview.handPath(clip); }

    public SceneCameraRow probeSceneCamera() { return scene.camera; }

    /** A control of the scene's CAM row, {x, y, w, h} in canvas pixels, or null. */
    public int[] probeSceneCameraControl(String label, int nth) {
        return scene.camera.probeControl(f_96547_, scene.row(ScenePage.Lane.SCENE_CAMERA), label, nth);
    }

    /** A part of the scene strip, {x, y, w, h} in canvas pixels: 11 is the CAM lane; null for any other. */
    public int[] probeSceneStripPart(int part) {
        return part == 11 ? scene.lane(ScenePage.Lane.SCENE_CAMERA) : null;
    }

    public ScenePathRow probeScenePath() { return scene.path; }

    /** Q on a scene lane, {@code "SCENE_CHARACTER"} or {@code "SCENE_CAMERA"}. */
    public void probeKeyLane(String lane) { scene.keyLane(ScenePage.Lane.valueOf(lane)); }
}
