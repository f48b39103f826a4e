package com.zalletor.client.screen;

import com.zalletor.client.ArcAccess;
import com.zalletor.client.flash.ArcFlashPanel;
import com.zalletor.client.flash.FlashReplay;
import com.zalletor.client.library.LibraryHost;
import com.zalletor.client.library.LibraryScreen;
import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.history.EulerDisplayAware;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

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
        ANIMATE("Animate"), EVENTS("Events"), LIBRARY("Library"), FLASH("Flash");

        final String label;

        EditorMode(String label) {
            this.label = label;
        }

        /** The mode's accent, read live so a newly chosen accent shows at once. */
        int accent() {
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

    private VirtualCanvas canvas;
    private EditorMode mode = EditorMode.ANIMATE;

    // ---- the open clip ------------------------------------------------------
    private AnimationClip clip = new AnimationClip();
    /** Storage key the open clip was loaded from or last saved as; null until it has one. */
    private String clipKey;

    /** The live pose the pages edit. */
    private final Skeleton pose = new HumanoidSkeleton();
    /** The playhead, in clip seconds. */
    private float time;
    /** The bone the Animate page has selected, or null. */
    private BoneType selected;
    /** The rotation Euler angles the inspector shows for the selected bone. */
    private final EulerCache euler = new EulerCache();

    // ---- history ------------------------------------------------------------
    private final Deque<EditorCommand> done = new ArrayDeque<>();
    private final Deque<EditorCommand> undone = new ArrayDeque<>();
    /** The newest step when the clip was last loaded or saved: anything else on top is unsaved. */
    private EditorCommand savedAt;

    // ---- the Flash page -----------------------------------------------------
    private final ArcFlashPanel flash = new ArcFlashPanel(this);

    // ---- session ------------------------------------------------------------
    /** Set up: the HUD hidden. Survives the hand-overs, ends on a real close. */
    private boolean open;
    private boolean hudWasHidden;
    /** Another screen was opened on the promise of coming back here. */
    private boolean handingOff;

    private String banner;
    private float bannerMillis;
    private long lastFrameNanos;

    public AnimationEditorScreen() {
        super(Component.m_237113_("Arc"));
        clip.evaluate(0, pose);
    }

    /** Opens the editor on its Flash tab, with the scenes and recordings. */
    public static void openOnArcFlash() {
        AnimationEditorScreen editor = new AnimationEditorScreen();
        editor.mode = EditorMode.FLASH;
        Minecraft.m_91087_().m_91152_(editor);
    }

    /** Opens the editor for the Flash scene: on its Flash tab while a replay runs. */
    public static void openForScene() {
        AnimationEditorScreen editor = new AnimationEditorScreen();
        if (FlashReplay.isActive()) editor.mode = EditorMode.FLASH;
        Minecraft.m_91087_().m_91152_(editor);
    }

    /** Closes at once, asking nothing: the player has left creative. */
    public void closeForGameMode() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    protected void m_7856_() {
        // Coming back from a hand-over runs init again; that is not a new session.
        handingOff = false;
        // Without access the screen closes at once.
        if (!ArcAccess.allowed()) { m_7379_(); return; }
        canvas = new VirtualCanvas(f_96547_);
        canvas.fit(f_96543_, f_96544_);
        if (mode == EditorMode.FLASH) flash.refresh();
        if (!open) setUp();
        lastFrameNanos = System.nanoTime();
    }

    @Override
    public void m_7861_() {
        if (!handingOff && open) tearDown();
    }

    @Override
    public boolean m_7043_() { return false; }

    /** Start of a session: the editor takes the whole view. */
    private void setUp() {
        open = true;
        hudWasHidden = f_96541_.f_91066_.f_92062_;
        f_96541_.f_91066_.f_92062_ = true;
    }

    /** End of a session: what the editor took, back. */
    private void tearDown() {
        open = false;
        f_96541_.f_91066_.f_92062_ = hudWasHidden;
    }

    /** Opens {@code screen}, which comes back to this editor when it closes. */
    private void handOver(Screen screen) {
        handingOff = true;
        f_96541_.m_91152_(screen);
    }

    // ---- modes ------------------------------------------------------------

    @Override
    public void showMode(EditorMode mode) {
        if (mode == EditorMode.LIBRARY) { handOver(new LibraryScreen(this)); return; }
        if (mode == EditorMode.FLASH && this.mode != EditorMode.FLASH) flash.refresh();
        this.mode = mode;
    }

    // ---- the open clip (LibraryHost) ----------------------------------------

    @Override
    public boolean hasUnsavedWork() {
        return done.peek() != savedAt;
    }

    @Override
    public String openClipKey() {
        return clipKey;
    }

    @Override
    public boolean saveOpenClip() {
        File dir = ForgePaths.getAnimationDirectory();
        if (AnimationStorage.wouldReplaceAnother(clip.getId(), clipKey, dir)) {
            message("A clip called " + clip.getId() + " already exists: rename this one first");
            return false;
        }
        if (!AnimationStorage.saveAnimation(clip, dir)) {
            message("Couldn't save " + clip.getId());
            return false;
        }
        clipKey = AnimationStorage.storageKey(clip.getId());
        savedAt = done.peek();
        return true;
    }

    @Override
    public boolean openClip(String key) {
        AnimationClip loaded = AnimationStorage.loadAnimation(key, ForgePaths.getAnimationDirectory());
        if (loaded == null) return false;
        stage(loaded, key);
        return true;
    }

    @Override
    public void startNewClipFromLibrary() {
        stage(new AnimationClip(), null);
    }

    /** Make {@code next} the open clip, from its start, with a fresh history, in Animate. */
    private void stage(AnimationClip next, String key) {
        clip = next;
        clipKey = key;
        done.clear();
        undone.clear();
        savedAt = null;
        time = 0;
        selected = null;
        euler.invalidate();
        clip.evaluate(time, pose);
        mode = EditorMode.ANIMATE;
    }

    @Override
    public String renameClip(String key, String newKey) {
        // The Library leaves the file where it is: the move is made here.
        String problem = AnimationStorage.renameAnimation(key, newKey, ForgePaths.getAnimationDirectory());
        if (problem != null) return problem;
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
        command.execute();
        done.push(command);
        undone.clear();
    }

    /** @return true if a step was undone */
    private boolean undo() {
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
        if (!command.restoresPoseDirectly()) clip.evaluate(time, pose);
        if (selected == null) return;
        Vector3f shown = command instanceof EulerDisplayAware aware
            ? aware.displayEulerFor(selected, time, afterUndo) : null;
        if (shown != null) euler.restore(selected, time, shown);
        else euler.invalidate();
    }

    // ---- host of the Flash panel ----------------------------------------------

    @Override
    public void confirm(String title, String message, String confirmLabel, Runnable next) {
        handOver(new ConfirmScreen(yes -> {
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
        bannerMillis = 2200;
    }

    // ---- geometry -----------------------------------------------------------

    /** Mode tab i in virtual space. */
    private float[] tabRect(int i) {
        EditorMode[] modes = EditorMode.values();
        float x = 52;
        for (int j = 0; j < i; j++)
            x += canvas.textWidth(modes[j].label, 13) + 24 + 6;
        return new float[]{x, 0, canvas.textWidth(modes[i].label, 13) + 24, MODES_H};
    }

    /** Below the tab row: where the current mode's page draws, in virtual space. */
    private float[] pageRect() {
        return new float[]{0, MODES_H, canvas.width(), canvas.height() - MODES_H};
    }

    /** The Flash panel's box, in GUI pixels: the panel draws its own text at GUI size. */
    private int[] flashRect() {
        float[] p = pageRect();
        float s = canvas.scale();
        return new int[]{Math.round((p[0] + MARGIN) * s), Math.round((p[1] + MARGIN) * s),
            Math.round((p[2] - MARGIN * 2) * s), Math.round((p[3] - MARGIN * 2) * s)};
    }

    // ------------------------------------------------------------------ paint

    @Override
    public void m_88315_(GuiGraphics g, int sx, int sy, float pt) {
        long now = System.nanoTime();
        float dt = Math.min(100, (now - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = now;
        if (bannerMillis > 0) bannerMillis -= dt;

        canvas.fit(f_96543_, f_96544_);
        double mx = canvas.vx(sx), my = canvas.vy(sy);

        if (mode == EditorMode.FLASH) {
            int[] r = flashRect();
            flash.render(g, f_96547_, sx, sy, r[0], r[1], r[2], r[3]);
        }

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_85841_(canvas.scale(), canvas.scale(), 1f);
        drawModes(g, mx, my);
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

    private void drawBanner(GuiGraphics g) {
        if (banner == null || bannerMillis <= 0) return;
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
        if (my < MODES_H) {
            EditorMode[] modes = EditorMode.values();
            for (int i = 0; i < modes.length; i++)
                if (VirtualCanvas.in(tabRect(i), mx, my)) { showMode(modes[i]); return true; }
            return true;
        }
        if (mode == EditorMode.FLASH) {
            int[] r = flashRect();
            if (button == 0 && flash.mouseClicked((int) sx, (int) sy, r[0], r[1], r[2], r[3])) return true;
        }
        return super.m_6375_(sx, sy, button);
    }

    @Override
    public boolean m_6050_(double sx, double sy, double delta) {
        if (mode == EditorMode.FLASH) {
            int[] r = flashRect();
            if (flash.mouseScrolled((int) sx, (int) sy, delta, r[0], r[1], r[2], r[3])) return true;
        }
        return super.m_6050_(sx, sy, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Keys and characters go to the Flash panel first while its rename field edits.
        if (mode == EditorMode.FLASH && flash.typing() && flash.keyPressed(key)) return true;
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
            if (key == GLFW.GLFW_KEY_Z) { if (shift) redo(); else undo(); return true; }
            if (key == GLFW.GLFW_KEY_Y) { redo(); return true; }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char codePoint, int mods) {
        if (mode == EditorMode.FLASH && flash.typing() && flash.charTyped(codePoint)) return true;
        return super.m_5534_(codePoint, mods);
    }
}
