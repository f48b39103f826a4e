/*
 * Runs a full-window editor that assigns saved animation clips to movement roles and previews them
 * on a lit stage. Each initialisation rebuilds the role list from the registry and loads the clip
 * library once. Selecting a role previews its assigned clip, choosing a card previews another, and
 * set() or reset() write the assignment through LocalBaselines. Each render call measures elapsed
 * time, moves playback and camera yaw forward in advance(), then draws every panel in a space
 * scaled from a 1280×720 reference. The input handlers convert GUI coordinates back with vx/vy and
 * hit-test the same rect methods the drawing uses, so layout and input stay in step. One actor is
 * shared by every figure drawn and is released by m_7379_.
 */
package com.zalletor.client.baseline;

import com.zalletor.client.ArcAccess;
import com.zalletor.client.ArcServerStatus;
import com.zalletor.client.ArcSettings;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.client.flash.PoseSources;
import com.zalletor.client.screen.theme.Accent;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.baseline.Baselines;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleKind;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.runtime.MovementProcedural;
import com.zalletor.core.runtime.Stride;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.core.serialization.ContentPackClips;
import com.zalletor.forge.ForgePaths;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Picks the baseline clip for each role. Roles are listed on the left, saved clips on the
 * right, and the chosen clip plays on a stage in the middle. Holding V shows the default
 * for the role, holding C shows the clip currently assigned to it.
 */
public final class StageScreen extends Screen {

    /**
     * Reference layout size; every layout constant below is in this space. Render picks the
     * uniform scale that fits the smaller window ratio, so a 1920×1080 GUI gives scale 1.5 and a
     * 1280×720 view, while a 1920×720 GUI gives scale 1 and a wider 1920×720 view.
     */
    static final float REF_W = 1280, REF_H = 720;
    /**
     * Side columns are COLUMN wide and MARGIN from the window edges, with GUTTER between each
     * column and the centre stage, so at the reference width the centre gets 1280 − 48 − 584 − 28
     * = 620 units.
     */
    static final int MARGIN = 24, COLUMN = 292, GUTTER = 14, TOP_BAR = 52;
    static final int HEADER_Y = 76;
    /**
     * ROW_PITCH is ROW_H plus a 4-unit gap. layoutRoles adds GROUP_H above the first row of each
     * new section to make room for its header.
     */
    static final int ROWS_TOP = 92, GROUP_H = 26, ROW_H = 58, ROW_PITCH = 62;

    /**
     * Fixed tops for the right column: search box, filter chips, then the first clip card.
     * CARD_PITCH leaves a 4-unit gap under each CARD_H card.
     */
    static final int SEARCH_TOP = 90, SEARCH_H = 32, FILTERS_TOP = 130, CARDS_TOP = 162;
    static final int CARD_H = 58, CARD_PITCH = 62;
    /**
     * Heights of the Set button, the reset button and the pace panel, which stack upward from
     * columnBottom() in resetRect, setRect and pacePanelRect.
     */
    static final int SET_H = 46, RESET_H = 34, PACE_H = 78;
    /** Bottom of the side columns at the reference height; {@link #columnBottom()} moves it with the view. */
    static final int COLUMN_BOTTOM = 704;
    /**
     * Height of the playback track panel that sits 20 units above the bottom of the view.
     */
    static final int TRACK_H = 100;
    /**
     * Size of the accent popover. Swatches, hue bar and toggles sit inside it at fixed offsets,
     * and four swatches with padding fill POP_W exactly: 12 + 4 × 56.5 + 3 × 6 + 12 = 268.
     */
    static final int POP_W = 268, POP_H = 212;
    /**
     * Pixel sizes passed to figure(): the large stage figure, and the figures inside the 40-by-46
     * thumbnail tiles.
     */
    static final int FIGURE_SCALE = 140, THUMB_SCALE = 24;

    /**
     * Starting yaw, which is also the Front view. figure() adds 180 before handing a yaw to the
     * actor.
     */
    static final float DEFAULT_YAW = -28;
    /**
     * Side and Back yaws, used through VIEW_YAWS by the view buttons.
     */
    static final float SIDE_YAW = -90;
    static final float BACK_YAW = 152;
    /**
     * Rate of the Spin view. For example, a 60 ms frame turns the camera 1.8 degrees.
     */
    static final float SPIN_DEGREES_PER_SECOND = 30;

    /** Roles grouped under "In the air". */
    static final Set<String> AIR = Set.of("arc:jump", "arc:fall", "arc:land");

    /** Roles whose game fallback is drawn crouching. */
    static final Set<String> CROUCH_ROLES = Set.of("arc:crouch", "arc:crouch_walk");
    /** Stride roles measured at sprinting speed rather than walking speed. */
    static final Set<String> SPRINT_ROLES = Set.of("arc:run");
    /** Roles for which Minecraft itself has no animation. */
    static final Set<String> STILL_ROLES = Set.of("arc:jump", "arc:fall", "arc:land");

    /**
     * Which part of the screen the arrow, Enter and Tab keys act on. SEARCH also sends typed
     * characters into the query and turns off the V and C compare keys.
     */
    enum Focus { ROLES, SEARCH, CLIPS }

    /**
     * A saved clip together with the file name it was loaded under. The name is the key used for
     * assignments, lookups, thumbnail clocks and fade state; display() is the text the user sees.
     */
    record ClipInfo(String name, AnimationClip clip) {
        String display() {
            // Falls back to the file name when the clip has no name or a blank one.
            String n = clip.getName();
            return n == null || n.isBlank() ? name : n;
        }

        int ticks() {
            // Duration in seconds times 20, rounded. For example, a 1.23 s clip reports 25 ticks
            // (24.6 rounded).
            return Math.round(clip.getDuration() * 20);
        }

        String meta() {
            // Card subtitle, for example "25 ticks · loop".
            return ticks() + " ticks · " + (clip.isLoop() ? "loop" : "once");
        }
    }

    /**
     * Screen handed back when this one closes.
     */
    private final Screen parent;
    /**
     * GUI-to-reference scale, plus the visible width and height in reference units. Render
     * recomputes all three before any rect is used, so rect methods called from input handlers see
     * the last frame's values.
     */
    private float scale = 1, vw = REF_W, vh = REF_H;

    /**
     * Roles in registry order. selectedRole and roleTops both index this list.
     */
    private final List<Role> roles = new ArrayList<>();
    /**
     * Y offset of each role row from the list top, including the space for group headers.
     * layoutRoles rebuilds it whenever roles is refilled, which keeps the two the same length.
     */
    private float[] roleTops = new float[0];
    /**
     * Clips shown in the library. Clips removed by the test hook move to hidden, and info() can
     * still resolve them.
     */
    private final List<ClipInfo> clips = new ArrayList<>();

    /**
     * Index of the selected role. role() clamps it, so an index past the end still resolves to a
     * role.
     */
    private int selectedRole;
    /**
     * Key of the clip on the stage. It can differ from the role's assignment until set() is
     * called; null means nothing is being previewed.
     */
    private String chosen;
    /**
     * Search text, matched case-insensitively against display names. The typed-character handler
     * caps it at 40 printable characters.
     */
    private String query = "";
    /**
     * When true, the library lists only clips that fit the selected role.
     */
    private boolean fitsOnly;

    private Focus focus = Focus.ROLES;
    /** Index into the filtered clips. */
    private int focusedClip = -1;

    /**
     * Scroll offsets in reference units. The scroll handler clamps them to [0, max], and each row
     * or card top subtracts them.
     */
    private float clipScroll, roleScroll;

    /** One actor, reused for every figure drawn on this screen. */
    private ArcActor actor;
    /** The pose handed to the actor for the figure being drawn. */
    private Skeleton drawPose;

    // ---- playback ----
    private Skeleton pose;
    /**
     * Playhead in seconds within the chosen clip. advance() wraps it modulo the clip length, and
     * choose() resets it to zero.
     */
    private float clipTime;
    /**
     * Playback runs only while playing is true and scrubbing is false.
     */
    private boolean playing = true;
    private boolean scrubbing;

    // ---- dragging ----
    private boolean draggingStage;
    /**
     * Set by a press on the stage, the pace bar or the hue bar, and all cleared on release. The
     * drag handler serves the first flag that is set, in this order: hue, scrub, pace, stage.
     */
    private boolean draggingPace;
    private boolean draggingHue;

    /** The pace while it is being dragged; it is only saved on release. */
    private float paceDraft = Float.NaN;
    /**
     * Camera yaw in degrees, unbounded: spinning and dragging can push it past 360. Comparisons
     * therefore go through wrap().
     */
    private float yaw = DEFAULT_YAW;

    /** Carries a drag on after release. */
    private float yawVelocity;

    /** Where a view button sent the camera. NaN when no view is being approached. */
    private float yawTarget = Float.NaN;
    /**
     * While true, advance() turns the camera at a steady rate, only the Spin button is lit, and a
     * press on the stage stops it.
     */
    private boolean spinning;

    /** V held: the role's default is shown. */
    private boolean comparing;
    /**
     * Turns compare mode on whatever the state of the V key; only the test hook sets it.
     */
    private boolean compareForced;

    /** C held: the clip assigned to this role is shown. */
    private boolean comparingCurrent;

    /**
     * While open, clicks, keys, typed characters and the scroll wheel all go to the accent picker,
     * and tooltips are not drawn.
     */
    private boolean accentOpen;

    /**
     * Time of the previous render, used for the frame delta. Initialisation resets it so the first
     * frame after opening does not see a long gap.
     */
    private long lastFrameNanos;
    /**
     * Wall-clock time of the previous stage press, used to detect a double click within 300 ms.
     */
    private long lastStageClick;
    /**
     * Seconds accumulated across renders. Dust motes and the game's limb swing are computed from
     * it, and it is never wrapped.
     */
    private float seconds;

    /**
     * Banner text and its remaining lifetime in milliseconds; flash() sets both and render counts
     * the lifetime down.
     */
    private String banner;
    private float bannerMillis;

    /**
     * Hover and selection fades keyed by string. fade() creates each on first use and keeps it for
     * the screen's lifetime, so every element needs a unique key.
     */
    private final Map<String, Fade> fades = new HashMap<>();
    private final Fade previewFade = new Fade();
    /** Reset when the role changes so the role name slides in again. */
    private final Fade titleFade = new Fade();
    /** One thumbnail clock per key, carried across frames. */
    private final Map<String, Float> thumbClocks = new HashMap<>();

    /**
     * Requests set by the builder methods. The next initialisation applies each one once and then
     * clears it: a role to open on and a clip to preview.
     */
    private String chooseOnOpen;
    private String roleOnOpen;

    public StageScreen(Screen parent) {
        super(Component.m_237113_("Baselines"));
        this.parent = parent;
    }

    /**
     * Records a clip key to preview when the screen initialises. Returns this, so it can be
     * chained with onRole.
     */
    public StageScreen choosing(String clipKey) {
        this.chooseOnOpen = clipKey;
        return this;
    }

    /** Opens on this role. */
    public StageScreen onRole(String roleId) {
        this.roleOnOpen = roleId;
        return this;
    }

    @Override
    protected void m_7856_() {
        // Without access the screen closes itself at once and loads nothing.
        if (!ArcAccess.allowed()) {
            m_7379_();
            return;
        }
        // Roles are rebuilt on every run, so layoutRoles has to follow to keep roleTops the same
        // length as roles.
        roles.clear();
        roles.addAll(RoleRegistry.all());
        layoutRoles();

        // Clips load only while the library is empty, so a later run keeps the loaded list and the
        // current selection. A clip that loads as null is left out without a message.
        if (clips.isEmpty()) {
            for (String name : AnimationStorage.listSavedAnimations(ForgePaths.getAnimationDirectory())) {
                AnimationClip clip = AnimationStorage.loadAnimation(name, ForgePaths.getAnimationDirectory());
                if (clip != null) clips.add(new ClipInfo(name, clip));
            }
            // Selecting role 0 also previews whatever that role has assigned.
            selectRole(0);
        }

        if (roleOnOpen != null) {
            // Linear search by id; an id that matches no role leaves the selection as it was.
            for (int i = 0; i < roles.size(); i++) if (roles.get(i).id().equals(roleOnOpen)) selectRole(i);
            roleOnOpen = null;
        }
        // Applied after role selection, because selectRole previews the role's own assignment and
        // would otherwise replace this clip.
        if (chooseOnOpen != null) {
            choose(chooseOnOpen);
            chooseOnOpen = null;
        }

        // The actor is built from the client's two fields checked here; when either is null no
        // actor is made, and figure() then draws nothing.
        if (actor == null && f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.f_91074_ != null) {
            actor = new ArcActor(f_96541_.f_91073_, f_96541_.f_91074_);
        }
        lastFrameNanos = System.nanoTime();
    }

    @Override
    public void m_7379_() {
        // Clears the pose source keyed by the actor's m_20148_ value before dropping the actor, so
        // the static PoseSources registry keeps no entry for it.
        if (actor != null) {
            PoseSources.clear(actor.m_20148_());
            actor = null;
        }
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Arc's own roles split into two fixed sections by membership in AIR; roles from other
     * namespaces use their declared group. layoutRoles and drawRoles both group by this, so they
     * must agree.
     */
    static String section(Role role) {
        if ("arc".equals(role.namespace())) {
            return AIR.contains(role.id()) ? "In the air" : "On the ground";
        }
        return role.group();
    }

    /**
     * Gives each row a y offset, inserting GROUP_H before the first row of a new section. Three
     * roles in sections ground, ground, air get 26, 88 and 176 (26 + 62, then 150 + 26). A section
     * is only detected when it differs from the row before, so a section that comes back after
     * another one gets a second header.
     */
    private void layoutRoles() {
        roleTops = new float[roles.size()];
        float y = 0;
        String group = null;
        for (int i = 0; i < roles.size(); i++) {
            String s = section(roles.get(i));
            if (!s.equals(group)) {
                y += GROUP_H;
                group = s;
            }
            roleTops[i] = y;
            y += ROW_PITCH;
        }
    }

    private float rolesHeight() {
        // Height of the whole list: the last row's top plus one row, without the trailing gap.
        // Zero when there are no roles.
        return roleTops.length == 0 ? 0 : roleTops[roleTops.length - 1] + ROW_H;
    }

    private Role role() {
        // The index is clamped, so a stale index still yields a role; returns null only when the
        // list is empty.
        return roles.isEmpty() ? null : roles.get(Math.max(0, Math.min(selectedRole, roles.size() - 1)));
    }

    private Baselines.Assignment assignment(Role role) {
        // Looks up the user's local assignment by role id. Null means the role plays its default.
        return role == null ? null : LocalBaselines.choices().get(role.id());
    }

    /**
     * Clamps the index and restarts the title slide only when the selection actually changes. Then
     * it previews the role's assignment, or clears the stage when there is none, and scrolls the
     * row into view.
     */
    private void selectRole(int index) {
        if (roles.isEmpty()) return;
        int before = selectedRole;
        selectedRole = Math.max(0, Math.min(index, roles.size() - 1));
        if (before != selectedRole) titleFade.set(false);

        // Preview whatever the role already has.
        Baselines.Assignment a = assignment(role());
        choose(a == null ? null : a.clip());
        ensureRoleVisible();
    }

    /** Puts this clip on the stage as a preview; assigning it is {@code set()}'s job. */
    private void choose(String name) {
        // Choosing the clip already on the stage does nothing, so playback does not restart. A
        // null name always gets through and resets the clock.
        if (name != null && name.equals(chosen)) return;
        chosen = name;
        clipTime = 0;
        playing = true;
        previewFade.set(false);

        // Moves keyboard focus to the clip's card when it is in the current filtered list;
        // otherwise focusedClip keeps its old value. indexOf relies on record equality, and a null
        // from info() is never in the list.
        int i = filtered().indexOf(info(name));
        if (i >= 0) focusedClip = i;
    }

    /**
     * Looks in the visible library first, then in the clips the test hook hid. Returns null for a
     * null key or an unknown one.
     */
    private ClipInfo info(String name) {
        if (name == null) return null;
        for (ClipInfo c : clips) if (c.name().equals(name)) return c;
        for (ClipInfo c : hidden) if (c.name().equals(name)) return c;
        return null;
    }

    private String displayOf(String key) {
        ClipInfo c = info(key);
        // A key with no saved clip is shown as-is when a content pack supplies it, and marked as
        // deleted otherwise.
        return c != null ? c.display() : ContentPackClips.has(key) ? key : key + " (deleted)";
    }

    static String nameOf(Role role) {
        // Uses the translation when I18n reports the role name as a known key, otherwise shows the
        // name unchanged.
        return I18n.m_118936_(role.name()) ? I18n.m_118938_(role.name()) : role.name();
    }

    /** What plays here when nothing of yours does. */
    static String defaultName(Role role) {
        // A pack clip takes precedence over Arc's fallback, and Arc's fallback over the game's. A
        // null role reads as the Minecraft default.
        String pack = role == null ? null : PackClient.nameFor(role.id());
        if (pack != null) return "Pack default · " + pack;
        return role != null && !role.fallsBackToVanilla() ? "Arc default" : "Minecraft default";
    }

    private boolean fits(ClipInfo c) {
        Role role = role();
        // With no role every clip counts as fitting; otherwise Baselines.whyNot must return no
        // reason.
        return role == null || Baselines.whyNot(role, c.clip()) == null;
    }

    /**
     * Applies the search text, then the fit filter, keeping library order; a blank query matches
     * everything. The list is rebuilt on every call, and card indices in drawing, clicks and keys
     * all refer to it rather than to clips.
     */
    private List<ClipInfo> filtered() {
        String q = query.toLowerCase(Locale.ROOT);
        List<ClipInfo> out = new ArrayList<>();
        for (ClipInfo c : clips) {
            if (!q.isBlank() && !c.display().toLowerCase(Locale.ROOT).contains(q)) continue;
            if (fitsOnly && !fits(c)) continue;
            out.add(c);
        }
        return out;
    }

    private int fitCount() {
        int n = 0;
        for (ClipInfo c : clips) if (fits(c)) n++;
        return n;
    }

    /**
     * Counts roles that have a local assignment, for the "N of M yours" header.
     */
    private int customCount() {
        int n = 0;
        for (Role r : roles) if (assignment(r) != null) n++;
        return n;
    }

    /**
     * Returns null when Set may proceed, otherwise the reason shown as the Set button's tooltip.
     * The clip already assigned to the role is refused, so Set never rewrites an assignment
     * unchanged.
     */
    private String whyNotSet() {
        Role role = role();
        ClipInfo c = info(chosen);
        if (role == null) return "No roles";
        if (c == null) return "Choose a clip on the right first";
        Baselines.Assignment a = assignment(role);
        if (a != null && a.clip().equals(c.name())) return "That is already your " + nameOf(role);
        return Baselines.whyNot(role, c.clip());
    }

    private void set() {
        Role role = role();
        // Checks whyNotSet again so Enter and a click share one guard. LocalBaselines.set can
        // still refuse, and its reason replaces the success banner.
        if (role == null || whyNotSet() != null) return;
        String why = LocalBaselines.set(role.id(), chosen);
        flash(why == null ? nameOf(role) + " set" : why);
    }

    private void reset() {
        Role role = role();
        // Acts only when an assignment exists. On success it clears the stage so the role's
        // default shows there.
        if (role == null || assignment(role) == null) return;
        String why = LocalBaselines.reset(role.id());
        if (why == null) {
            flash(nameOf(role) + " is back to " + defaultName(role));
            choose(null);
        } else flash(why);
    }

    private void flash(String text) {
        // The banner lasts 1.6 s, and drawBanner fades it over the last 300 ms.
        banner = text;
        bannerMillis = 1600;
    }

    private String statusText() {
        // statusText, statusDot and statusExplained are three views of the same server state:
        // label, dot colour and tooltip. Each switch covers all three states.
        return switch (ArcServerStatus.state()) {
            case CUSTOM_ON -> "Server allows custom animations";
            case CUSTOM_OFF -> "Custom animations off on this server";
            case LOCAL -> "Only you see these";
        };
    }

    private int statusDot() {
        return switch (ArcServerStatus.state()) {
            case CUSTOM_ON -> 0xFF57D68D;
            case CUSTOM_OFF -> 0xFFFF8A5B;
            case LOCAL -> 0xFF6E6E78;
        };
    }

    private String statusExplained() {
        return switch (ArcServerStatus.state()) {
            case CUSTOM_ON -> "Everyone on this server sees your baselines.";
            case CUSTOM_OFF -> "This server keeps custom animations to yourself: you see yours, others see the defaults.";
            case LOCAL -> "These play on you. Other players see them on servers that have Arc.";
        };
    }

    // ====================================================================
    // Geometry. The panels hang off the window edges and the centre takes what is left.
    // ====================================================================

    private float leftX() { return MARGIN; }

    /**
     * The right column is pinned to the right edge and follows the view width; the left column
     * stays at MARGIN.
     */
    private float rightX() { return vw - MARGIN - COLUMN; }

    private float centreX() { return MARGIN + COLUMN + GUTTER; }

    /**
     * The centre takes whatever the columns leave: 620 at the reference width and 1260 when the
     * view is 1920 wide.
     */
    private float centreW() { return vw - 2 * MARGIN - 2 * COLUMN - 2 * GUTTER; }

    private float stageMid() { return centreX() + centreW() / 2; }

    /**
     * The column bottom moves with the view height: 704 at 720 high, 884 at 900 high.
     */
    private float columnBottom() { return COLUMN_BOTTOM + (vh - REF_H); }

    /**
     * The track panel ends 20 units above the bottom. With platformY 72 above it, a 720-high view
     * puts the top of the dais at 528.
     */
    private float trackY() { return vh - 20 - TRACK_H; }

    /** The top of the dais the figure stands on. */
    private float platformY() { return trackY() - 72; }

    // ---- column rects, in unscaled space ----

    private float[] roleRect(int i) {
        // Returns [x, y, w, h]. y subtracts roleScroll, so rows scrolled away get tops above
        // ROWS_TOP or below the view.
        return new float[] {leftX(), ROWS_TOP + roleTops[i] - roleScroll, COLUMN, ROW_H};
    }

    private float[] searchRect() { return new float[] {rightX(), SEARCH_TOP, COLUMN, SEARCH_H}; }

    private float[] filterRect(int i) {
        // Each chip is sized to its label, and the second starts 4 units after the first. The
        // labels contain live counts, so both widths change when the counts do.
        float w0 = 16 + textWidth(filterLabel(0), 11);
        float w1 = 16 + textWidth(filterLabel(1), 11);
        return i == 0
                ? new float[] {rightX(), FILTERS_TOP, w0, 22}
                : new float[] {rightX() + w0 + 4, FILTERS_TOP, w1, 22};
    }

    private String filterLabel(int i) {
        Role role = role();
        // The fit count covers every clip and ignores the search text.
        return i == 0 ? "All · " + clips.size() : "Fits " + (role == null ? "" : nameOf(role)) + " · " + fitCount();
    }

    /**
     * Reset sits at the column bottom and Set 6 units above it. Each rect reads the one below it,
     * so changing one height moves everything above.
     */
    private float[] resetRect() { return new float[] {rightX(), columnBottom() - RESET_H, COLUMN, RESET_H}; }

    private float[] setRect() { return new float[] {rightX(), resetRect()[1] - 6 - SET_H, COLUMN, SET_H}; }

    /** The panel that shows and drags the pace, for stride roles. */
    private float[] pacePanelRect() { return new float[] {rightX(), setRect()[1] - 8 - PACE_H, COLUMN, PACE_H}; }

    private float[] paceRect() {
        float[] p = pacePanelRect();
        // An 8-high strip inset 12 on each side and 32 below the panel top.
        return new float[] {p[0] + 12, p[1] + 32, p[2] - 24, 8};
    }

    private float cardsBottom() {
        // Cards stop 10 units above the pace panel when it is shown, otherwise 10 above Set.
        return (showsPace() ? pacePanelRect() : setRect())[1] - 10;
    }

    private float[] cardRect(int i) {
        // Rect for index i of the filtered list, shifted up by clipScroll.
        return new float[] {rightX(), CARDS_TOP + i * CARD_PITCH - clipScroll, COLUMN, CARD_H};
    }

    private float[] doneRect() {
        // Done is anchored at the right margin. Status, Accent and Foot IK each sit 12 units left
        // of the one before, so all of them shift when a label to their right changes width, such
        // as the status text.
        float w = 32 + textWidth("Done", 13);
        return new float[] {vw - MARGIN - w, 10, w, 32};
    }

    private float[] statusRect() {
        float w = 34 + textWidth(statusText(), 12);
        float[] d = doneRect();
        return new float[] {d[0] - 12 - w, 10, w, 32};
    }

    private float[] accentRect() {
        float w = 50 + textWidth("Accent", 12);
        float[] s = statusRect();
        return new float[] {s[0] - 12 - w, 10, w, 32};
    }

    private float[] footIkRect() {
        float w = 54 + textWidth("Foot IK", 12);
        float[] a = accentRect();
        return new float[] {a[0] - 12 - w, 10, w, 32};
    }

    private float[] popRect() {
        float[] a = accentRect();
        // The popover hangs 6 units below the Accent button, left-aligned with it unless that
        // would push it past the right margin.
        return new float[] {Math.min(a[0], vw - MARGIN - POP_W), a[1] + a[3] + 6, POP_W, POP_H};
    }

    private float[] swatchRect(int i) {
        float[] p = popRect();
        float w = 56.5f;
        // Four swatches per row, each 56.5 wide with 6 between. Index 5 lands in column 1 of row
        // 1, at x + 12 + 62.5 and y + 30 + 40.
        return new float[] {p[0] + 12 + i % 4 * (w + 6), p[1] + 30 + i / 4 * 40, w, 34};
    }

    private float[] hueRect() {
        float[] p = popRect();
        return new float[] {p[0] + 12, p[1] + 132, POP_W - 24, 10};
    }

    private float[] toggleRect(int i) {
        float[] p = popRect();
        return new float[] {p[0] + 12, p[1] + 156 + i * 26, POP_W - 24, 20};
    }

    private float[] viewRect(int i) {
        // Buttons are laid right to left from 26 units inside the stage's right edge, each 16 plus
        // its label wide, with a 2-unit gap left of every button except the rightmost. The loop
        // subtracts the widths from the last button down to i to find i's left edge.
        float right = centreX() + centreW() - 26;
        float x = right;
        for (int k = VIEWS.length - 1; k >= i; k--) {
            x -= 16 + textWidth(VIEWS[k], 11) + (k < VIEWS.length - 1 ? 2 : 0);
        }
        return new float[] {x, 104, 16 + textWidth(VIEWS[i], 11), 22};
    }

    static final String[] VIEWS = {"Front", "Side", "Back", "Spin"};

    /**
     * Yaws for the first three views only; Spin has none, so code reading this array must stop
     * below VIEWS.length - 1.
     */
    static final float[] VIEW_YAWS = {DEFAULT_YAW, SIDE_YAW, BACK_YAW};

    private float[] trackPanelRect() {
        return new float[] {centreX() + 26, trackY(), centreW() - 52, TRACK_H};
    }

    private float[] playRect() {
        float[] t = trackPanelRect();
        return new float[] {t[0] + 14, t[1] + 12, 28, 28};
    }

    private float[] lanesRect() {
        float[] t = trackPanelRect();
        return new float[] {t[0] + 52, t[1] + 50, t[2] - 66, 32};
    }

    private boolean showsPace() {
        // The pace panel shows only for a stride role whose assignment is the clip now on the
        // stage, and only when that clip is in the library.
        Role role = role();
        return role != null && role.stride()
                && assignment(role) != null
                && info(chosen) != null
                && assignment(role).clip().equals(chosen);
    }

    /** The area that can be dragged to turn the figure. */
    private float[] stageRect() {
        // Dragging area for turning the figure: from y 170 down to 40 below the dais top. At 720
        // high that ends at 568, above the track panel at 600.
        return new float[] {centreX(), 170, centreW(), platformY() + 40 - 170};
    }

    private static boolean in(float[] r, double x, double y) {
        // Half-open test: left and top edges are inside, right and bottom edges outside, so two
        // touching rects never both claim a point.
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private boolean inClipList(double x, double y) {
        // Bounds hover and clicks to the visible band of cards, so a card scrolled behind the
        // filters or the panels below cannot be hit.
        return x >= rightX() && x < rightX() + COLUMN && y >= CARDS_TOP && y < cardsBottom();
    }

    private boolean inRoleList(double x, double y) {
        // The role band runs from ROWS_TOP to 8 units above the bottom of the view.
        return x >= leftX() && x < leftX() + COLUMN && y >= ROWS_TOP && y < vh - 8;
    }

    /**
     * Converts GUI coordinates to reference units, the inverse of the render scale.
     */
    private double vx(double guiX) { return guiX / scale; }

    private double vy(double guiY) { return guiY / scale; }

    private static int light() {
        // When tinting is on, the stage light is the accent mixed with white at 0.35.
        return Accent.tintsStage() ? Tokens.mix(Tokens.ACCENT, -1, 0.35f) : 0xFFE6E6EA;
    }

    private static int rim() {
        return Accent.tintsStage() ? Tokens.ACCENT : 0xFF9A9AA4;
    }

    private static int dim(int colour, float t) {
        // Mixes the background colour with the given colour at weight t, for the dark thumbnail
        // gradients.
        return Tokens.mix(0xFF0B0C10, colour, t);
    }

    // ====================================================================
    // Rendering
    // ====================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // The delta is capped at 100 ms so a stall does not jump playback or fling the camera.
        float dtMillis = Math.min(100, (now - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = now;

        // The smaller ratio wins, so the reference fits and the view extends in whichever
        // direction has room.
        scale = Math.min(f_96543_ / REF_W, f_96544_ / REF_H);
        vw = f_96543_ / scale;
        vh = f_96544_ / scale;

        // State advances before anything is drawn, so every panel in this frame sees the same
        // clipTime and yaw.
        advance(dtMillis / 1000f);
        if (bannerMillis > 0) bannerMillis -= dtMillis;

        // V and C are polled as held keys rather than events. The search box and the open picker
        // disable both, and V takes precedence over C.
        boolean keys = f_96541_ != null && focus != Focus.SEARCH && !accentOpen;
        comparing = compareForced || keys && InputConstants.m_84830_(f_96541_.m_91268_().m_85439_(), GLFW.GLFW_KEY_V);
        comparingCurrent = !comparing && keys
                && InputConstants.m_84830_(f_96541_.m_91268_().m_85439_(), GLFW.GLFW_KEY_C);

        double mx = vx(mouseX), my = vy(mouseY);
        // Hover over the open popover is passed to the panels beneath as (-1, -1) so none of them
        // lights up; the picker itself still gets the real pointer.
        boolean overPop = accentOpen && in(popRect(), mx, my);
        // A panel is not over the list behind it.
        double hx = overPop ? -1 : mx, hy = overPop ? -1 : my;

        // The background is filled in GUI coordinates, before the scale is pushed.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0B0C10);

        // Everything between this push and the pop is drawn in reference units; tooltips come
        // after the pop, in GUI pixels.
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_85841_(scale, scale, 1);

        // Drawn back to front: the stage first so the bars and columns cover its light, the accent
        // picker last.
        drawStage(g, hx, hy, dtMillis);
        drawTopBar(g, hx, hy, dtMillis);
        drawRoles(g, hx, hy, dtMillis);
        drawClips(g, hx, hy, dtMillis);
        drawBanner(g);
        if (accentOpen) drawAccentPicker(g, mx, my, dtMillis);

        ps.m_85849_();

        // Tooltips test the real pointer, not the hover coordinates masked for the popover, and
        // are skipped while the picker is open.
        if (!accentOpen) drawTooltips(g, mx, my, mouseX, mouseY);
    }

    /**
     * Draws the bar's gradient, a logo tile and the breadcrumb, then the four buttons at the same
     * rects the click handler tests.
     */
    private void drawTopBar(GuiGraphics g, double mx, double my, float dt) {
        vgrad(g, 0, 0, vw, TOP_BAR, Fade.alpha(0xFF111218, 230), Fade.alpha(0xFF0B0C10, 153));
        fill(g, 0, TOP_BAR - 1, vw, 1, 0xFF1F2027);

        glow(g, MARGIN, 15, 22, 22, Tokens.ACCENT, 3);
        vgrad(g, MARGIN, 15, 22, 22, Tokens.mix(Tokens.ACCENT, -1, 0.15f), Tokens.mix(Tokens.ACCENT, 0xFF000000, 0.12f));
        textCentred(g, "A", MARGIN + 11, 26, 13, 0xFF0B0B0F);

        float x = MARGIN + 34;
        // text() returns the drawn width, which advances the breadcrumb left to right with 8-unit
        // gaps.
        x += text(g, "Arc", x, 26, 13, 0xFF9A9AA4) + 8;
        x += text(g, "/", x, 26, 13, 0xFF4A4A55) + 8;
        text(g, "Baselines", x, 26, 13, 0xFFE6E6EA);

        float[] done = doneRect();
        float hover = fade("done", in(done, mx, my), dt);
        fill(g, done[0], done[1], done[2], done[3], Fade.mix(0xFFE6E6EA, 0xFFF4F4F7, hover));
        textCentred(g, "Done", done[0] + done[2] / 2, done[1] + 16, 13, 0xFF0B0B0F);

        float[] s = statusRect();
        fill(g, s[0], s[1], s[2], s[3], Fade.alpha(0xFF111218, 204));
        outline(g, s, 0xFF2E2F37);
        fill(g, s[0] + 12, s[1] + 13, 6, 6, statusDot());
        text(g, statusText(), s[0] + 24, s[1] + 16, 12, 0xFF9A9AA4);

        float[] a = accentRect();
        float ah = fade("accent", accentOpen || in(a, mx, my), dt);
        fill(g, a[0], a[1], a[2], a[3], Fade.mix(Fade.alpha(0xFF111218, 204), 0xFF17181F, ah));
        outline(g, a, Fade.mix(0xFF2E2F37, 0xFF35353C, ah));
        fill(g, a[0] + 10, a[1] + 10, 12, 12, Tokens.ACCENT);
        text(g, "Accent", a[0] + 30, a[1] + 16, 12, 0xFF9A9AA4);
        triangleDown(g, a[0] + a[2] - 16, a[1] + 14, 7, 4, 0xFF6E6E78);

        float[] f = footIkRect();
        boolean on = MovementProcedural.footIk();
        float fh = fade("footik", in(f, mx, my), dt);
        fill(g, f[0], f[1], f[2], f[3], Fade.mix(Fade.alpha(0xFF111218, 204), 0xFF17181F, fh));
        outline(g, f, Fade.mix(0xFF2E2F37, 0xFF35353C, fh));
        text(g, "Foot IK", f[0] + 12, f[1] + 16, 12, on ? 0xFFE6E6EA : 0xFF9A9AA4);
        // The Foot IK switch: the knob sits at the right end when on and at the left end when off,
        // and the state is read fresh from MovementProcedural each frame.
        float[] sw = {f[0] + f[2] - 12 - 26, f[1] + 9, 26, 14};
        fill(g, sw[0], sw[1], sw[2], sw[3], on ? Tokens.ACCENT : 0xFF2E2F37);
        fill(g, on ? sw[0] + sw[2] - 12 : sw[0] + 2, sw[1] + 2, 10, 10, on ? 0xFF0B0B0F : 0xFF6E6E78);
    }

    private void drawRoles(GuiGraphics g, double mx, double my, float dt) {
        caption(g, "ROLES", leftX(), HEADER_Y);
        // The tail " of N yours" is drawn right-aligned first; its width then places the
        // accent-coloured count just left of it.
        String total = " of " + roles.size() + " yours";
        float tw = textRight(g, total, leftX() + COLUMN, HEADER_Y, 11, 0xFF9A9AA4);
        textRight(g, String.valueOf(customCount()), leftX() + COLUMN - tw, HEADER_Y, 11, Tokens.ACCENT);

        // Scissor in GUI pixels from the list top to the window bottom, so rows scrolled up
        // disappear under the header. It reaches 4 units past the column so the focus outline, 3
        // units outside the row, still shows.
        g.m_280588_(0, Math.round(ROWS_TOP * scale) - 1, Math.round((leftX() + COLUMN + 4) * scale), f_96544_);

        String group = null;
        for (int i = 0; i < roles.size(); i++) {
            Role role = roles.get(i);
            float[] r = roleRect(i);

            // Group headers are drawn before the culling check below, so a header still appears
            // when its first row is off the band; it sits GROUP_H above that row's top.
            String s = section(role);
            if (!s.equals(group)) {
                float cy = r[1] - GROUP_H + 14;
                float w = caption(g, s.toUpperCase(Locale.ROOT), r[0], cy);
                fill(g, r[0] + w + 8, cy, COLUMN - w - 8, 1, 0xFF1F2027);
                group = s;
            }
            // Skips rows that are wholly below the view or above the list band.
            if (r[1] > vh || r[1] + r[3] < ROWS_TOP) continue;

            boolean selected = i == selectedRole;
            Baselines.Assignment a = assignment(role);
            // Hover counts only inside the list band, so a row partly under the header does not
            // light up from outside it.
            float hover = fade("role" + i, in(r, mx, my) && inRoleList(mx, my), dt);
            float sel = fade("roleSel" + i, selected, dt);

            // The hover background fades out as the selection highlight fades in.
            fill(g, r[0], r[1], r[2], r[3], Fade.alpha(0xFF14151B, Math.round(255 * hover * (1 - sel))));
            if (sel > 0) {
                hgrad(g, r[0], r[1], r[2], r[3],
                        Fade.alpha(Tokens.ACCENT, Math.round(41 * sel)),
                        Fade.alpha(Tokens.ACCENT, Math.round(8 * sel)));
                outline(g, r, Fade.alpha(Tokens.TAG_CUSTOM_BORDER, Math.round(255 * sel)));
                glow(g, r[0] - 1, r[1] - 1, 3, r[3] + 2, Fade.alpha(Tokens.ACCENT, Math.round(255 * sel)), 3);
                fill(g, r[0] - 1, r[1] - 1, 3, r[3] + 2, Fade.alpha(Tokens.ACCENT, Math.round(255 * sel)));
            }
            if (focus == Focus.ROLES && selected) outline(g, new float[] {r[0] - 3, r[1] - 3, r[2] + 6, r[3] + 6}, Fade.alpha(Tokens.ACCENT, 102));

            float[] t = {r[0] + 8, r[1] + 6, 40, 46};
            boolean custom = a != null;
            tile(g, t, custom);
            // The selected row shows the previewed clip; others show what is assigned, or the pack clip.
            String key = selected && chosen != null ? chosen : a == null ? null : a.clip();
            ClipInfo ci = info(key);
            // With no key the role's pack clip, if any, is shown; a key whose clip is missing
            // shows no pose.
            AnimationClip shown = ci != null ? ci.clip()
                    : key == null ? PackClient.clipFor(role.id()) : null;
            // The clock key includes the clip key, or the pack name and whether a pack clip
            // exists, so any change starts a fresh clock a third of the way in. moving is true, so
            // role thumbnails keep animating.
            Skeleton p = glideThumb("role:" + role.id() + ":" + (key != null ? key
                            : "pack:" + PackClient.nameFor(role.id()) + ":" + (shown != null)),
                    shown, true, dt / 1000f);
            // Scissor for the tile, its top clamped to ROWS_TOP so a tile scrolled partly up does
            // not draw over the header.
            g.m_280588_(Math.round(t[0] * scale), Math.round(Math.max(t[1], ROWS_TOP) * scale),
                    Math.round((t[0] + t[2]) * scale), Math.round((t[1] + t[3]) * scale));
            // With no pose the actor is left to the game's own animation, crouched for crouch
            // roles and with limb swing for stride roles.
            figure(g, t[0] + t[2] / 2, t[1] + t[3] - 2, THUMB_SCALE, p,
                    DEFAULT_YAW, p == null && crouches(role), p == null ? limbStrength(role) : 0);
            g.m_280618_();
            // Unassigned roles are dimmed, except the selected row while it previews a clip.
            if (!custom && (!selected || chosen == null)) fill(g, t[0], t[1], t[2], t[3], Fade.alpha(0xFF0B0C10, 128));
            outline(g, t, custom ? Tokens.TAG_CUSTOM_BORDER : 0xFF1F2027);

            text(g, nameOf(role), r[0] + 60, r[1] + 21, 14, 0xFFE6E6EA);
            String sub;
            int subColour;
            // Subtitle order: a preview that differs from the assignment, then the assignment,
            // then a pack problem, then the default. A pack default is shown in a brighter grey
            // than the built-in ones.
            if (selected && chosen != null && (a == null || !a.clip().equals(chosen))) {
                sub = "Previewing " + displayOf(chosen);
                subColour = 0xFF9A9AA4;
            } else if (a != null) {
                sub = displayOf(a.clip());
                subColour = Tokens.TEXT_ASSIGNED;
            } else if (PackClient.problemFor(role.id()) != null) {
                sub = "Pack clip skipped: " + PackClient.problemFor(role.id());
                subColour = 0xFFFF8A5B;
            } else {
                sub = defaultName(role);
                subColour = PackClient.nameFor(role.id()) != null ? 0xFF9A9AA4 : 0xFF6E6E78;
            }
            // Cut to 168 units at size 11, with an ellipsis.
            text(g, ellipsize(sub, 11, 168), r[0] + 60, r[1] + 39, 11, subColour);

            String kind = role.kind() == RoleKind.ONCE ? "ONCE" : "LOOP";
            // The kind badge is as wide as its letter-spaced text plus 9 units.
            float kw = spacedWidth(kind, 8, 0.12f) + 9;
            float[] k = {r[0] + r[2] - 12 - kw, r[1] + 12, kw, 15};
            outline(g, k, 0xFF2E2F37);
            spaced(g, kind, k[0] + 5, k[1] + 8, 8, 0.12f, 0xFF6E6E78);

            // The custom dot has its own fade key, so assigning or resetting fades it in or out
            // instead of toggling it.
            float tag = fade("tag" + i, custom, dt);
            if (tag > 0) {
                float dx = k[0] + k[2] - 6;
                glow(g, dx, r[1] + 36, 6, 6, Fade.alpha(Tokens.ACCENT, Math.round(255 * tag)), 3);
                fill(g, dx, r[1] + 36, 6, 6, Fade.alpha(Tokens.ACCENT, Math.round(255 * tag)));
            }
        }
        g.m_280618_();
    }

    /** The thumbnail background shared by role rows and clip cards. */
    private void tile(GuiGraphics g, float[] t, boolean lit) {
        if (lit) {
            vgrad(g, t[0], t[1], t[2], t[3], dim(Tokens.ACCENT, 0.08f), dim(Tokens.ACCENT, 0.20f));
            glow(g, t[0] + 4, t[1] + t[3] - 4, t[2] - 8, 2, Fade.alpha(Tokens.ACCENT, 153), 3);
        } else {
            vgrad(g, t[0], t[1], t[2], t[3], 0xFF12131B, 0xFF1A1B26);
        }
    }

    // ====================================================================
    // The stage
    // ====================================================================

    private void drawStage(GuiGraphics g, double mx, double my, float dt) {
        // Layers from back to front: light pool, floor grid, beam, dust, dais with rim and dial,
        // contact shadow, figure, then titles, view buttons, hint text and the track panel.
        float mid = stageMid();
        float py = platformY();
        float cx = centreX();
        float cw = centreW();
        Role role = role();
        int light = light();

        g.m_280262_();

        // A soft pool of light centred 60 units above the dais, its alpha falling through three
        // stops.
        radial(g, mid, py - 60, 520, 380, new float[] {0, 0.4f, 1}, new int[] {0x1A, 0x0A, 0x00}, light);

        // Floor grid, in perspective from the horizon.
        float horizon = py - 88;
        // The grid is scissored to the centre column from the horizon down to the bottom of the
        // window.
        g.m_280588_(Math.round(cx * scale), Math.round(horizon * scale), Math.round((cx + cw) * scale), f_96544_);
        int grid = Accent.tintsStage() ? Tokens.mix(0xFF2A2B3D, Tokens.ACCENT, 0.18f) : 0xFF2A2B3D;
        for (int k = -4; k <= 4; k++) {
            // Nine rays fan out from the horizon midpoint, spacing wider with |k|: k = 4 passes 4
            // × 120 × 1.48 = 710.4 from mid at py + 192. Each ray is extended to the bottom of the
            // view by similar triangles and fades in toward the viewer.
            float bottom = mid + k * 120 * (1 + Math.abs(k) * 0.12f);
            float far = horizon, near = vh;
            float x1 = mid + (bottom - mid) * (near - far) / (py + 192 - far);
            gradLine(g, mid, far, x1, near, 1, Fade.alpha(grid, 0), Fade.alpha(grid, 230));
        }
        // Horizontal lines at growing offsets below the horizon, brighter the nearer they are, to
        // suggest perspective.
        float[] rows = {18, 31, 53, 88, 148};
        int[] rowAlpha = {0x10, 0x1F, 0x38, 0x59, 0x8C};
        for (int k = 0; k < rows.length; k++) fill(g, cx, horizon + rows[k], cw, 1, Fade.alpha(grid, rowAlpha[k]));
        g.m_280618_();

        // The spotlight beam, widening from the lamp to the floor.
        float beamTop = 52;
        // The beam is a trapezoid 80 wide at the lamp and 380 at the floor. A second layer
        // brightens it down to a knee 70 units below the lamp, and a third fades from the knee to
        // the floor.
        quad(g, mid - 40, beamTop, mid + 40, beamTop, mid + 190, py, mid - 190, py,
                Fade.alpha(light, 0), Fade.alpha(light, 0), Fade.alpha(light, 5), Fade.alpha(light, 5));
        float knee = beamTop + 70;
        // Half-width at the knee, found by interpolating from 40 to 190 along the beam's height;
        // at the reference size it is 40 + 150 × 70 / 476 ≈ 62.
        float kneeHalf = 40 + 150 * (knee - beamTop) / (py - beamTop);
        quad(g, mid - 40, beamTop, mid + 40, beamTop, mid + kneeHalf, knee, mid - kneeHalf, knee,
                Fade.alpha(light, 0), Fade.alpha(light, 0), Fade.alpha(light, 26), Fade.alpha(light, 26));
        quad(g, mid - kneeHalf, knee, mid + kneeHalf, knee, mid + 190, py, mid - 190, py,
                Fade.alpha(light, 26), Fade.alpha(light, 26), Fade.alpha(light, 5), Fade.alpha(light, 5));
        // A brighter core inside the beam.
        quad(g, mid - 20, beamTop, mid + 20, beamTop, mid + 120, py, mid - 120, py,
                Fade.alpha(light, 16), Fade.alpha(light, 16), Fade.alpha(light, 3), Fade.alpha(light, 3));

        // Dust rising in the light, a pure function of the clock and the mote index.
        int mote = Tokens.mix(light, -1, 0.6f);
        for (int i = 0; i < 16; i++) {
            // Speed is 6 plus i·37 mod 11, so motes rise at 6 to 16 units per second. The offset
            // i·53.7 spreads their starting heights over the span.
            float speed = 6 + (i * 37 % 11);
            float span = py - beamTop - 40;
            // The rise wraps over the span, so each mote starts 20 units above the dais and
            // reappears there after reaching the top.
            float y = (py - 20) - ((seconds * speed + i * 53.7f) % span);
            // x stays inside the beam: u lies in [-0.8, 0.8), scaled by the beam's half-width at
            // that height, plus a 5-unit sway.
            float half = 40 + 150 * (y - beamTop) / (py - beamTop);
            float u = ((i * 0.618034f) % 1) * 1.6f - 0.8f;
            float x = mid + u * half + (float) Math.sin(seconds * 0.4f + i) * 5;
            float life = ((py - 20) - y) / span;
            // Alpha follows a sine over the mote's life, zero at both ends, times a flicker.
            // Negative values are clamped to zero when filling.
            float a = (float) Math.sin(Math.PI * life) * (0.45f + 0.25f * (float) Math.sin(seconds * 1.7f + i * 2.1f));
            float size = i % 3 == 0 ? 2 : 1;
            fill(g, x, y, size, size, Fade.alpha(mote, Math.round(255 * Math.max(0, a) * 0.8f)));
        }

        // Bloom under the dais.
        radial(g, mid, py + 2, 260, 78, new float[] {0, 0.5f, 1}, new int[] {0x59, 0x1A, 0}, rim());

        ellipse(g, mid, py + 8, 168, 44, 0xFF07060B);
        int disc = Accent.tintsStage() ? Tokens.mix(0xFF17181F, Tokens.ACCENT, 0.08f) : 0xFF17181F;
        radial(g, mid, py, 168, 44, new float[] {0, 1}, new int[] {0xFF, 0xFF}, disc);
        // The rim: a soft band either side of a bright line.
        ring(g, mid, py, 163, 40, 172, 48,
                Fade.alpha(rim(), 0), Fade.alpha(rim(), 0));
        ring(g, mid, py, 165, 41.5f, 168, 44,
                Fade.alpha(rim(), 0), Fade.alpha(rim(), 46));
        ring(g, mid, py, 168, 44, 172, 48,
                Fade.alpha(rim(), 46), Fade.alpha(rim(), 0));
        ring(g, mid, py, 167.25f, 43.25f, 168.75f, 44.75f,
                Fade.alpha(rim(), 230), Fade.alpha(rim(), 230));
        int inner = Accent.tintsStage() ? Tokens.mix(0xFF2A2B3D, Tokens.ACCENT, 0.12f) : 0xFF2A2B3D;
        ring(g, mid, py, 121.5f, 30.5f, 121.5f + 1, 30.5f + 1, inner, inner);

        // A dial round the dais that turns with the camera.
        int dial = dim(rim(), 0.38f);
        // 36 ticks at 10-degree steps, each 2.2 degrees long, offset by -yaw so the dial turns
        // with the camera, on an ellipse 196 by 54.
        for (int k = 0; k < 36; k++) {
            double a0 = Math.toRadians(k * 10 - yaw);
            double a1 = a0 + Math.toRadians(2.2);
            line(g, mid + (float) Math.cos(a0) * 196, py + (float) Math.sin(a0) * 54,
                    mid + (float) Math.cos(a1) * 196, py + (float) Math.sin(a1) * 54, 1.2f, dial);
        }
        triangleUp(g, mid, py + 48, 12, 9, rim()); // a bearing, where you are looking from

        // Contact shadow under the figure's feet.
        ellipse(g, mid, py - 4, 70, 13, 0x73000000);
        // The stage shows the chosen clip's pose. V swaps in the role's default; C swaps in the
        // assigned clip at the same clipTime, or the default when there is none. A null pose means
        // the game animates the figure.
        Skeleton shown = pose;
        boolean vanilla = false;
        if (comparing) {
            shown = defaultPose();
            // No default clip: the game's own animation plays instead.
            vanilla = shown == null;
        } else if (comparingCurrent) {
            Baselines.Assignment current = assignment(role);
            ClipInfo clip = current == null ? null : info(current.clip());
            // An assignment whose clip is no longer in the library also falls back to the default.
            shown = clip == null ? defaultPose() : poseAt(clip.clip(), clipTime);
            vanilla = shown == null;
        }
        figure(g, mid, py - 2, FIGURE_SCALE, shown, yaw,
                vanilla && crouches(role), vanilla ? limbStrength(role) : 0);

        // The title slides in from 12 units to the left as titleFade rises.
        float tf = titleFade.step(true, dt);
        float tx = cx + 26 - (1 - tf) * 12;

        int ta = Math.round(255 * tf);
        float w = caption(g, "NOW EDITING", cx + 26, 78);
        w += spaced(g, "/", cx + 26 + w + 6, 78, 11, 0.14f, 0xFF4A4A55) + 12;
        caption(g, role == null ? "" : section(role).toUpperCase(Locale.ROOT), cx + 26 + w, 78);

        text(g, role == null ? "" : nameOf(role), tx, 112, 44, Fade.alpha(0xFFE6E6EA, Math.max(ta, 1)));

        if (role != null) {
            float chipX = cx + 26;
            chipX += chip(g, role.kind() == RoleKind.ONCE ? "Plays once" : "Loop", chipX, 144, false) + 6;
            if (role.stride()) chip(g, "Carries the feet", chipX, 144, true);
        }

        // The key hint is built right to left: each textRight or keyCap returns a width that is
        // added to hw to place the next piece.
        float right = cx + cw - 26;
        float hw = textRight(g, "yours", right, 88, 11, comparingCurrent ? Tokens.ACCENT : 0xFF9A9AA4);
        hw += keyCap(g, "C", right - hw - 6, 88, comparingCurrent) + 14;
        hw += textRight(g, "default", right - hw, 88, 11, comparing ? Tokens.ACCENT : 0xFF9A9AA4);
        hw += keyCap(g, "V", right - hw - 6, 88, comparing) + 14;
        textRight(g, "hold", right - hw, 88, 11, 0xFF6E6E78);

        // A fixed view is lit once the wrapped difference to its yaw is under 3 degrees with no
        // approach pending, or while an approach to exactly its yaw is under way.
        for (int i = 0; i < VIEWS.length; i++) {
            float[] v = viewRect(i);
            // Spin is lit while spinning; the others while at, or heading for, their angle.
            boolean on = i == VIEWS.length - 1
                    ? spinning
                    : !spinning && Math.abs(wrap(yaw - VIEW_YAWS[i])) < 3 && !Float.isFinite(yawTarget)
                    || !spinning && Float.isFinite(yawTarget) && yawTarget == VIEW_YAWS[i];
            float h = fade("view" + i, in(v, mx, my), dt);
            fill(g, v[0], v[1], v[2], v[3], on ? Tokens.BG_SELECTED_LIBRARY : Fade.mix(Fade.alpha(0xFF111218, 179), 0xFF17181F, h));
            outline(g, v, on ? Tokens.TAG_CUSTOM_BORDER : 0xFF2E2F37);
            textCentred(g, VIEWS[i], v[0] + v[2] / 2, v[1] + 11, 11,
                    on ? Tokens.ACCENT : Fade.mix(0xFF6E6E78, 0xFFE6E6EA, h));
        }

        float[] tp = trackPanelRect();
        float hintY = tp[1] - 22;
        // The hint line over the track panel reports which compare mode is active, or how to turn
        // the figure when neither is.
        if (comparing) {
            text(g, "Showing " + defaultName(role) + noAnimation(role) + " · let go of V", tp[0], hintY, 11, Tokens.ACCENT);
        } else if (comparingCurrent) {
            Baselines.Assignment current = assignment(role);
            String what = current == null
                    ? "No clip of yours on " + (role == null ? "" : nameOf(role)) + " yet: " + defaultName(role)
                    : "Showing your " + (role == null ? "" : nameOf(role)) + ", " + displayOf(current.clip());
            text(g, what + " · let go of C", tp[0], hintY, 11, Tokens.ACCENT);
        } else {
            text(g, "Drag to turn · double-click for the front", tp[0], hintY, 11, 0xFF6E6E78);
        }

        vgrad(g, tp[0], tp[1], tp[2], tp[3], Fade.alpha(0xFF17181F, 235), Fade.alpha(0xFF111218, 235));
        outline(g, tp, 0xFF2E2F37);
        fill(g, tp[0] + 1, tp[1] + 1, tp[2] - 2, 1, 0xFF1F2027);

        ClipInfo c = info(chosen);
        // With nothing previewed, the panel shows only the default's name and a hint; no play
        // button, time or lanes are drawn.
        if (c == null) {
            text(g, defaultName(role), tp[0] + 16, tp[1] + 26, 13, 0xFF9A9AA4);
            text(g, "Choose a clip on the right to preview it here", tp[0] + 16, tp[1] + 60, 11, 0xFF6E6E78);
            return;
        }

        float[] play = playRect();
        float ph = fade("play", in(play, mx, my), dt);
        glow(g, play[0], play[1], play[2], play[3], Fade.alpha(Tokens.ACCENT, Math.round(153 + 102 * ph)), 4);
        fill(g, play[0], play[1], play[2], play[3], Fade.mix(Tokens.ACCENT, Tokens.ACCENT_LIBRARY_HOVER, ph));
        if (playing) {
            fill(g, play[0] + 10, play[1] + 9, 3, 10, 0xFF0B0B0F);
            fill(g, play[0] + 15, play[1] + 9, 3, 10, 0xFF0B0B0F);
        } else {
            triangleRight(g, play[0] + 11, play[1] + 8, 9, 12, 0xFF0B0B0F);
        }

        float nx = tp[0] + 52;
        nx += text(g, ellipsize(c.display(), 13, 180), nx, tp[1] + 26, 13, 0xFFE6E6EA) + 10;
        text(g, c.meta(), nx, tp[1] + 26, 11, 0xFF6E6E78);

        // The time readout is right-aligned at the panel edge, and the rate status is placed 12
        // units to its left.
        float length = c.clip().getDuration();
        float rx = tp[0] + tp[2] - 14;
        rx -= textRight(g, String.format(Locale.ROOT, "%.2f / %.2f s", clipTime, length),
                rx, tp[1] + 26, 11, 0xFF6E6E78) + 12;
        if (role != null && role.stride()) {
            // stageRate() gives the rate; a 1.25 pace on the walk role reads "Plays at 1.25x at
            // walking speed".
            String status = String.format(Locale.ROOT,
                    "Plays at %.2fx at %s speed",
                    stageRate(),
                    SPRINT_ROLES.contains(role.id()) ? "sprinting" : "walking");
            textRight(g, status, rx, tp[1] + 26, 11, 0xFF9A9AA4);
        } else {
            textRight(g, "Plays as made", rx, tp[1] + 26, 11, 0xFF6E6E78);
        }

        // Foot contact lanes: where each foot is on the ground across the clip.
        float[] lanes = lanesRect();
        // Stride.contacts returns one boolean array per foot, drawn here as L then R. Each run of
        // true samples becomes one bar from i/n to j/n of the lane width.
        boolean[][] down = Stride.contacts(c.clip());
        String[] side = {"L", "R"};
        for (int f = 0; f < 2; f++) {
            float ly = lanes[1] + f * 18;
            spaced(g, side[f], lanes[0] - 18, ly + 6, 8, 0.1f, 0xFF6E6E78);
            fill(g, lanes[0], ly + 6, lanes[2], 1, 0xFF2E2F37);
            int top = f == 0
                    ? Tokens.mix(Tokens.ACCENT, -1, 0.20f)
                    : Tokens.mix(Tokens.ACCENT, -1, 0.05f);
            int bottom = f == 0
                    ? Tokens.mix(Tokens.ACCENT, 0xFF000000, 0.20f)
                    : Tokens.mix(Tokens.ACCENT, 0xFF000000, 0.35f);
            int n = down[f].length;
            int i = 0;
            // Run scan: false samples are skipped, j extends over the run, and setting i = j
            // resumes after it. Samples F T T F with n = 4 give one bar from 1/4 to 3/4 of the
            // lane.
            while (i < n) {
                if (!down[f][i]) {
                    i++;
                    continue;
                }
                int j = i;
                while (j < n && down[f][j]) j++;
                float x0 = lanes[0] + lanes[2] * i / n;
                float x1 = lanes[0] + lanes[2] * j / n;
                glow(g, x0, ly + 2, x1 - x0, 9, Fade.alpha(Tokens.ACCENT, 0x80), 3);
                vgrad(g, x0, ly + 2, x1 - x0, 9, top, bottom);
                i = j;
            }
        }
        // Eleven ticks under the lanes mark tenths of the clip.
        for (int k = 0; k <= 10; k++) {
            fill(g, lanes[0] + lanes[2] * k / 10, lanes[1] + lanes[3] + 6, 1, 4, 0xFF2E2F37);
        }
        // Playhead.
        float t = length > 0 ? clipTime / length : 0;
        // The playhead sits at clipTime over length; a zero-length clip pins it at the start.
        float hx = lanes[0] + lanes[2] * t;
        glow(g, hx - 1, lanes[1] - 4, 2, lanes[3] + 8, Fade.alpha(0xFFF2F2F5, 0x80), 3);
        fill(g, hx - 1, lanes[1] - 4, 2, lanes[3] + 8, 0xFFF2F2F5);
        triangleDown(g, hx, lanes[1] - 9, 10, 5, 0xFFF2F2F5);
    }

    /**
     * Returns the chip's width so callers can lay chips out in a row.
     */
    private float chip(GuiGraphics g, String s, float x, float y, boolean lit) {
        float w = 14 + textWidth(s, 11);
        fill(g, x, y, w, 20, lit ? Tokens.BG_SELECTED_LIBRARY : Fade.alpha(0xFF111218, 179));
        outline(g, new float[] {x, y, w, 20}, lit ? Tokens.TAG_CUSTOM_BORDER : 0xFF2E2F37);
        text(g, s, x + 7, y + 10, 11, lit ? Tokens.ACCENT : 0xFF9A9AA4);
        return w;
    }

    /** A drawn key, pressed in while {@code down}. */
    private float keyCap(GuiGraphics g, String s, float right, float midY, boolean down) {
        // Anchored by its right edge. A pressed key moves its label down 1 unit and loses the
        // bottom lip.
        float w = spacedWidth(s, 9, 0.1f) + 12;
        float[] k = {right - w, midY - 10, w, 20};
        fill(g, k[0], k[1], k[2], k[3], down ? Tokens.BG_SELECTED_LIBRARY : 0xFF16171D);
        outline(g, k, down ? Tokens.ACCENT : 0xFF2E2F37);
        if (!down) fill(g, k[0], k[1] + k[3] - 2, k[2], 2, 0xFF2E2F37);
        spaced(g, s, k[0] + 6, midY + (down ? 1 : 0), 9, 0.1f, down ? Tokens.ACCENT : 0xFFE6E6EA);
        return w;
    }

    // ====================================================================
    // The library
    // ====================================================================

    private void drawClips(GuiGraphics g, double mx, double my, float dt) {
        caption(g, "YOUR CLIPS", rightX(), HEADER_Y);
        textRight(g, clips.size() + " saved", rightX() + COLUMN, HEADER_Y, 11, 0xFF9A9AA4);

        float[] s = searchRect();
        fill(g, s[0], s[1], s[2], s[3], 0xFF13141A);
        outline(g, s, focus == Focus.SEARCH ? Tokens.SELECTION_LIBRARY : 0xFF26272F);
        magnifier(g, s[0] + 11, s[1] + 9, 0xFF6E6E78);
        // The caret blinks every 500 ms from the wall clock.
        boolean caret = focus == Focus.SEARCH && (System.currentTimeMillis() / 500) % 2 == 0;
        if (query.isEmpty()) {
            text(g, "Search clips", s[0] + 32, s[1] + 16, 12, 0xFF6E6E78);
            if (caret) fill(g, s[0] + 32, s[1] + 9, 1, 14, 0xFFE6E6EA);
        } else {
            float w = text(g, query, s[0] + 32, s[1] + 16, 12, 0xFFE6E6EA);
            if (caret) fill(g, s[0] + 33 + w, s[1] + 9, 1, 14, 0xFFE6E6EA);
        }

        for (int i = 0; i < 2; i++) {
            float[] f = filterRect(i);
            // Chip 0 is on when fitsOnly is false, chip 1 when it is true.
            boolean on = (i == 1) == fitsOnly;
            float h = fade("filter" + i, in(f, mx, my), dt);
            fill(g, f[0], f[1], f[2], f[3], on ? 0xFF17181F : Fade.alpha(0xFF17181F, Math.round(255 * h)));
            outline(g, f, on ? 0xFF35353C : 0xFF1F2027);
            text(g, filterLabel(i), f[0] + 8, f[1] + 11, 11, on ? 0xFFE6E6EA : 0xFF6E6E78);
        }

        // The click handler and the tooltip rebuild this same list, so card indices match between
        // drawing and input.
        List<ClipInfo> list = filtered();
        Role role = role();
        Baselines.Assignment a = assignment(role);

        int sx0 = Math.round(rightX() * scale) - 1, sx1 = Math.round((rightX() + COLUMN) * scale) + 1;
        // Scissor between CARDS_TOP and cardsBottom, one GUI pixel wider on each side.
        g.m_280588_(sx0, Math.round(CARDS_TOP * scale) - 1, sx1, Math.round(cardsBottom() * scale));

        // No saved clips comes first; a fits-only message is used when no search text narrows the
        // list; otherwise a generic no-match.
        if (list.isEmpty()) {
            text(g, clips.isEmpty() ? "No saved clips yet"
                            : fitsOnly && query.isBlank() ? "None of your clips fit " + nameOf(role)
                            : "No clips match",
                    rightX() + 4, CARDS_TOP + 14, 12, 0xFF6E6E78);
        }

        for (int i = 0; i < list.size(); i++) {
            ClipInfo c = list.get(i);
            float[] r = cardRect(i);
            // Skips cards wholly outside the band.
            if (r[1] > cardsBottom() || r[1] + r[3] < CARDS_TOP) continue;

            boolean selected = c.name().equals(chosen);
            boolean assigned = a != null && a.clip().equals(c.name());
            boolean fit = fits(c);
            boolean hovered = in(r, mx, my) && inClipList(mx, my);

            // Card fades are keyed by clip name rather than index, so a clip keeps its fade when
            // filtering moves its card.
            float hover = fade("card" + c.name(), hovered, dt);
            float sel = fade("cardSel" + c.name(), selected, dt);

            // Clips that don't fit the role are dimmed.
            int alpha = fit ? 255 : 0x73;
            fill(g, r[0], r[1], r[2], r[3], Fade.mix(Fade.alpha(0xFF111218, 191), 0xFF17181F, hover));
            if (sel > 0) {
                hgrad(g, r[0], r[1], r[2], r[3], Fade.alpha(Tokens.ACCENT, Math.round(46 * sel)), Fade.alpha(Tokens.ACCENT, Math.round(13 * sel)));
                glow(g, r[0], r[1], r[2], r[3], Fade.alpha(Tokens.ACCENT, Math.round(64 * sel)), 6);
            }
            outline(g, r, Fade.mix(0xFF1F2027, Tokens.ACCENT, sel));
            if (focus == Focus.CLIPS && i == focusedClip) {
                outline(g, new float[] {r[0] - 3, r[1] - 3, r[2] + 6, r[3] + 6}, Fade.alpha(Tokens.ACCENT, 102));
            }

            float[] t = {r[0] + 8, r[1] + 6, 40, 46};
            tile(g, t, selected);
            // Clip thumbnails animate only while hovered or selected, and otherwise hold where
            // they stopped.
            Skeleton p = glideThumb("clip:" + c.name(), c.clip(),
                    hovered || selected, dt / 1000f);
            g.m_280588_(Math.round(t[0] * scale), Math.round(t[1] * scale),
                    Math.round((t[0] + t[2]) * scale), Math.round((t[1] + t[3]) * scale));
            figure(g, t[0] + t[2] / 2, t[1] + t[3] - 2, THUMB_SCALE, p, DEFAULT_YAW, false, 0);
            g.m_280618_();
            if (!fit) fill(g, t[0], t[1], t[2], t[3], Fade.alpha(0xFF0B0C10, 153));
            outline(g, t, selected ? Tokens.TAG_CUSTOM_BORDER : 0xFF1F2027);

            text(g, ellipsize(c.display(), 14, 156), r[0] + 60, r[1] + 21, 14, Fade.alpha(0xFFE6E6EA, alpha));
            float bx = r[0] + 60;
            // Clips that fit get a step bar and a tick count; others show "loops" or "plays once"
            // in the same place.
            if (fit) {
                stepBar(g, c.clip(), bx, r[1] + 37, 46, selected);
                bx += 52;
            }
            text(g, fit ? c.ticks() + " ticks" : c.clip().isLoop() ? "loops" : "plays once",
                    bx, r[1] + 39, 11, Fade.alpha(0xFF85858F, alpha));

            float right = r[0] + r[2] - 14;
            // Right-hand slot: a no-entry mark for misfits, "in use" for the assigned clip,
            // "previewing" for the chosen one. A clip that is both assigned and chosen shows "in
            // use".
            if (!fit) {
                noEntry(g, right - 6, r[1] + r[3] / 2, 0xFF6E6E78);
            } else if (assigned) {
                float w = textRight(g, "in use", right, r[1] + r[3] / 2, 11, 0xFF57D68D);
                fill(g, right - w - 9, r[1] + r[3] / 2 - 2, 4, 4, 0xFF57D68D);
            } else if (selected) {
                textRight(g, "previewing", right, r[1] + r[3] / 2, 11, Tokens.ACCENT);
            }
        }
        g.m_280618_();

        if (showsPace()) drawPace(g, mx, my, dt);

        String roleName = role == null ? "" : nameOf(role);
        float[] set = setRect();
        // Set is live only when whyNotSet gives no reason, and its hover fade runs only while it
        // is live.
        boolean canSet = whyNotSet() == null;
        float sh = fade("set", canSet && in(set, mx, my), dt);
        if (canSet) {
            glow(g, set[0], set[1], set[2], set[3], Fade.alpha(Tokens.ACCENT, Math.round(128 + 64 * sh)), 8);
            int top = Tokens.mix(Tokens.ACCENT, -1, 0.18f + 0.10f * sh);
            vgrad(g, set[0], set[1], set[2], set[3], top, Tokens.mix(Tokens.ACCENT, 0xFF000000, 0.08f - 0.08f * sh));
            fill(g, set[0], set[1], set[2], 1, Fade.alpha(0xFFFFFFFF, 0x66));
        } else {
            fill(g, set[0], set[1], set[2], set[3], Fade.alpha(Tokens.ACCENT, 0x40));
        }
        int setText = canSet ? 0xFF0B0B0F : Fade.alpha(0xFF0B0B0F, 153);
        String label = "Set as " + roleName;
        float lw = textWidth(label, 15);
        float kw = spacedWidth("ENTER", 8, 0.12f) + 12;
        // The label and the ENTER cap are centred together over a total width of lw + 10 + kw.
        float lx = set[0] + set[2] / 2 - (lw + 10 + kw) / 2;
        text(g, label, lx, set[1] + 23, 15, setText);
        float[] k = {lx + lw + 10, set[1] + 14, kw, 18};
        fill(g, k[0], k[1], k[2], k[3], Fade.alpha(0xFF000000, 38));
        outline(g, k, Fade.alpha(0xFF0B0B0F, canSet ? 89 : 51));
        spaced(g, "ENTER", k[0] + 6, k[1] + 9, 8, 0.12f, setText);

        float[] reset = resetRect();
        // Reset is available only while the role has an assignment.
        boolean canReset = a != null;
        float rh = fade("reset", canReset && in(reset, mx, my), dt);
        fill(g, reset[0], reset[1], reset[2], reset[3], Fade.alpha(0xFF17181F, Math.round(255 * rh)));
        outline(g, reset, Fade.mix(0xFF2E2F37, 0xFF35353C, rh));
        int resetText = canReset ? Fade.mix(0xFF9A9AA4, 0xFFE6E6EA, rh) : 0xFF4A4A55;
        textCentred(g, "Back to " + defaultName(role), reset[0] + reset[2] / 2, reset[1] + 17, 13, resetText);
    }

    /** The left foot's ground contacts across the clip, as a thin bar. */
    private void stepBar(GuiGraphics g, AnimationClip clip, float x, float y, float w, boolean lit) {
        // Uses the same run scan as the stage lanes, over the first contact array only.
        fill(g, x, y, w, 5, 0xFF1F2027);
        boolean[] down = Stride.contacts(clip)[0];
        int n = down.length;
        int colour = lit ? Tokens.ACCENT : 0xFF6E6E78;
        int i = 0;
        while (i < n) {
            if (!down[i]) {
                i++;
                continue;
            }
            int j = i;
            while (j < n && down[j]) j++;
            fill(g, x + w * i / n, y, w * (j - i) / n, 5, colour);
            i = j;
        }
    }

    private void drawPace(GuiGraphics g, double mx, double my, float dt) {
        float[] p = pacePanelRect();
        fill(g, p[0], p[1], p[2], p[3], 0xFF111218);
        outline(g, p, 0xFF2E2F37);
        caption(g, "PACE", p[0] + 12, p[1] + 16);
        // Shows the draft while dragging, otherwise the saved pace. showsPace() has already
        // required an assignment, so a.pace() has one to read.
        float value = Float.isFinite(paceDraft) ? paceDraft : assignment(role()).pace();
        textRight(g, String.format(Locale.ROOT, "%.2fx", value), p[0] + p[2] - 12, p[1] + 16, 15, 0xFFE6E6EA);

        float[] bar = paceRect();
        // Ten segments on a log scale from 0.5x to 2x.
        float f = (float) ((Math.log(value) / Math.log(2) + 1) / 2);
        // f = (log2(value) + 1) / 2 maps 0.5x to 0, 1x to 0.5 and 2x to 1. For 1.5x, f ≈ 0.79 and
        // 8 segments are filled.
        int filled = Math.round(f * 10);
        // Ten segments with 2-unit gaps; the 18 taken off is the nine gaps.
        float sw = (bar[2] - 18) / 10;
        // The hover area extends 8 units above and below the bar, matching the click area.
        boolean hot = in(new float[] {bar[0], bar[1] - 8, bar[2], bar[3] + 16}, mx, my) || draggingPace;
        for (int i = 0; i < 10; i++) {
            float x = bar[0] + i * (sw + 2);
            if (i < filled) {
                vgrad(g, x, bar[1], sw, bar[3], Tokens.mix(Tokens.ACCENT, -1, 0.2f),
                        Tokens.mix(Tokens.ACCENT, 0xFF000000, 0.2f));
            } else {
                fill(g, x, bar[1], sw, bar[3], hot ? 0xFF35353C : 0xFF2E2F37);
            }
            // The fifth segment ends at 1x.
            if (i == 4) outline(g, new float[] {x - 2, bar[1] - 2, sw + 4, bar[3] + 4}, 0xFFE6E6EA);
        }
        float ly = p[1] + 60;
        text(g, "slower", bar[0], ly, 11, 0xFF6E6E78);
        textCentred(g, "matched", bar[0] + bar[2] / 2, ly, 11, 0xFF6E6E78);
        textRight(g, "quicker", bar[0] + bar[2], ly, 11, 0xFF6E6E78);
    }

    private void drawAccentPicker(GuiGraphics g, double mx, double my, float dt) {
        float[] p = popRect();
        g.m_280262_();
        // Depth is cleared so nothing drawn earlier, such as a figure, can hide the popover.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        glow(g, p[0], p[1] + 4, p[2], p[3], Fade.alpha(0xFF000000, 179), 12);
        fill(g, p[0], p[1], p[2], p[3], 0xFF15161F);
        outline(g, p, 0xFF35353C);
        caption(g, "ACCENT COLOUR", p[0] + 12, p[1] + 16);

        Accent.Preset[] presets = Accent.Preset.values();
        // One swatch per preset, then a last one for a custom hue.
        for (int i = 0; i <= presets.length; i++) {
            // Swatch positions match clickAccentPicker's, index for index.
            float[] s = swatchRect(i);
            boolean custom = i == presets.length;
            // The custom swatch is marked when no preset is selected.
            boolean on = custom ? Accent.preset() == null : Accent.preset() == presets[i];
            float h = fade("swatch" + i, in(s, mx, my), dt);
            if (custom) hueBar(g, s[0], s[1], s[2], s[3]);
            else fill(g, s[0], s[1], s[2], s[3], presets[i].argb);
            if (h > 0) fill(g, s[0], s[1], s[2], s[3], Fade.alpha(0xFFFFFFFF, Math.round(38 * h)));
            if (on) outline(g, new float[] {s[0] - 3, s[1] - 3, s[2] + 6, s[3] + 6}, 0xFFE6E6EA);
            text(g, custom ? "Custom" : presets[i].label, s[0] + 5, s[1] + s[3] - 8, 9, 0xFF0B0B0F);
        }

        caption(g, "CUSTOM HUE", p[0] + 12, p[1] + 120);
        float[] hue = hueRect();
        hueBar(g, hue[0], hue[1], hue[2], hue[3]);
        // The marker sits at the hue fraction across the bar; hueTo keeps the hue in [0, 1].
        float hx = hue[0] + hue[2] * Accent.hue();
        fill(g, hx - 3, hue[1] - 4, 6, hue[3] + 8, 0xFF000000);
        fill(g, hx - 2, hue[1] - 3, 4, hue[3] + 6, 0xFFFFFFFF);

        String[] labels = {"Tint the spotlight and floor", "Use across all of Arc"};
        boolean[] states = {Accent.tintsStage(), Accent.everywhere()};
        for (int i = 0; i < 2; i++) {
            float[] t = toggleRect(i);
            float h = fade("toggle" + i, in(t, mx, my), dt);
            text(g, labels[i], t[0], t[1] + 10, 11, Fade.mix(0xFF9A9AA4, 0xFFE6E6EA, h));
            float[] sw = {t[0] + t[2] - 26, t[1] + 3, 26, 14};
            fill(g, sw[0], sw[1], sw[2], sw[3], states[i] ? Tokens.ACCENT : 0xFF2E2F37);
            fill(g, states[i] ? sw[0] + sw[2] - 12 : sw[0] + 2, sw[1] + 2, 10, 10,
                    states[i] ? 0xFF0B0B0F : 0xFF6E6E78);
        }
    }

    /**
     * Six gradients between hues i/6 and (i + 1)/6, each 0.5 wider to hide the seams.
     */
    private static void hueBar(GuiGraphics g, float x, float y, float w, float h) {
        for (int i = 0; i < 6; i++) {
            hgrad(g, x + w * i / 6, y, w / 6 + 0.5f, h, Accent.hsv(i / 6f, 0.55f, 1),
                    Accent.hsv((i + 1) / 6f, 0.55f, 1));
        }
    }

    private void drawBanner(GuiGraphics g) {
        if (banner == null || bannerMillis <= 0) return;
        // Fades out over its last 300 ms.
        float a = Math.min(1, bannerMillis / 300);
        // With 150 ms left, a is 0.5. The banner is centred at the top of the view, over the top
        // bar.
        float w = textWidth(banner, 13) + 32;
        float x = vw / 2 - w / 2;
        float y = 11;
        fill(g, x, y, w, 30, Fade.alpha(Tokens.BG_SELECTED_LIBRARY, Math.round(240 * a)));
        outline(g, new float[] {x, y, w, 30}, Fade.alpha(Tokens.SELECTION_LIBRARY, Math.round(255 * a)));
        textCentred(g, banner, x + w / 2, y + 15, 13, Fade.alpha(0xFFE6E6EA, Math.round(255 * a)));
    }

    private void drawTooltips(GuiGraphics g, double mx, double my, int guiX, int guiY) {
        // The first matching area wins. In the card loop the last card under the pointer gives its
        // misfit reason, or no tip when it fits.
        String tip = null;
        if (in(setRect(), mx, my)) {
            tip = whyNotSet();
        } else if (in(statusRect(), mx, my)) {
            tip = statusExplained();
        } else if (in(accentRect(), mx, my)) {
            tip = "Pick Arc's colour";
        } else if (in(footIkRect(), mx, my)) {
            tip = "Foot IK: plants your feet where they land as you walk and stand, so you can check a walk you're making. Off by default; only you see it.";
        } else if (showsPace() && in(pacePanelRect(), mx, my)) {
            tip = "Pace: at 1x the clip plays as you made it at normal speed. Raise it if the feet slide, lower it for a lazier step.";
        } else if (info(chosen) != null && in(lanesRect(), mx, my)) {
            tip = "When each foot is on the ground. Click or drag to scrub.";
        } else if (inClipList(mx, my)) {
            List<ClipInfo> list = filtered();
            for (int i = 0; i < list.size(); i++) {
                if (in(cardRect(i), mx, my) && role() != null) tip = Baselines.whyNot(role(), list.get(i).clip());
            }
        }
        // Drawn at GUI coordinates with the screen's font.
        if (tip != null) g.m_280557_(f_96547_, Component.m_237113_(tip), guiX, guiY);
    }

    /**
     * The clock of one thumbnail, kept per key and advanced only while {@code moving}.
     * Starts a third of the way in; a clip that does not loop holds its last pose briefly
     * before starting over.
     */
    private Skeleton glideThumb(String key, AnimationClip clip, boolean moving, float dt) {
        // A clip with no length has nothing to show.
        if (clip == null || clip.getDuration() <= 0) return null;
        float length = clip.getDuration();

        // A key seen for the first time starts a third of the way in.
        float t = thumbClocks.getOrDefault(key, length / 3);
        if (moving) {
            // Non-looping clips get 0.6 s extra, during which the time is clamped to the end, so
            // the last pose holds. A 1 s clip cycles over 1.6 s, holding from 1.0 to 1.6.
            float period = clip.isLoop() ? length : length + 0.6f;
            t = (t + dt) % period;
        }
        thumbClocks.put(key, t);

        // A fresh skeleton on every call, so callers never share a pose.
        Skeleton p = new HumanoidSkeleton();
        clip.evaluate(Math.min(t, length), p);
        return p;
    }

    /** The playback rate on the stage: the pace for a stride role's assigned clip, else 1x. */
    private float stageRate() {
        Role role = role();
        ClipInfo c = info(chosen);
        if (role == null || c == null || !role.stride()) return 1;
        Baselines.Assignment a = assignment(role);
        // The draft wins while dragging; otherwise the saved pace applies only when the stage
        // shows the assigned clip, and any other clip plays at 1x.
        return Float.isFinite(paceDraft) ? paceDraft : a != null && a.clip().equals(c.name()) ? a.pace() : 1;
    }

    private void advance(float dtSeconds) {
        seconds += dtSeconds;

        ClipInfo c = info(chosen);
        if (c == null) {
            pose = null;
        } else {
            float length = c.clip().getDuration();
            // Time advances at the stage rate and wraps modulo length: length 1.0 at 1.5x, 0.1 s
            // after 0.95 gives 0.10. Paused, scrubbing or zero-length clips hold still.
            if (playing && !scrubbing && length > 0) clipTime = (clipTime + dtSeconds * stageRate()) % length;
            Skeleton s = new HumanoidSkeleton();
            // Time is clamped to the length before evaluating.
            c.clip().evaluate(Math.min(clipTime, length), s);
            pose = s;
        }

        // Turning: a spin, an approach to a chosen view, or coasting after a drag.
        if (draggingStage) return;
        // The return above leaves yaw to the drag handler while dragging. Otherwise spinning beats
        // an approach to a view, and an approach beats coasting.
        if (spinning) {
            yaw += SPIN_DEGREES_PER_SECOND * dtSeconds;
        } else if (Float.isFinite(yawTarget)) {
            // Each second closes all but 0.05% of the remaining gap, whatever the frame rate; at
            // 60 fps one frame closes about 12%.
            float d = wrap(yawTarget - yaw);
            // Exponential approach, snapped once close.
            yaw += d * (1 - (float) Math.pow(0.0005, dtSeconds));
            if (Math.abs(d) < 0.2f) {
                yaw = yawTarget;
                yawTarget = Float.NaN;
            }
        } else {
            yaw += yawVelocity * dtSeconds;
            // Velocity falls to 2% of itself per second and stops below 1 degree per second.
            yawVelocity *= (float) Math.pow(0.02, dtSeconds);
            if (Math.abs(yawVelocity) < 1f) yawVelocity = 0;
        }
    }

    private static float wrap(float degrees) {
        // Maps into [-180, 180] so differences go the short way round: wrap(350) is -10 and
        // wrap(-350) is 10.
        float d = degrees % 360;
        if (d > 180) d -= 360;
        else if (d < -180) d += 360;
        return d;
    }

    /** The role's Arc fallback clip at the current time, or null when the game's own animation is the default. */
    private Skeleton defaultPose() {
        Role role = role();
        if (role == null || role.fallsBackToVanilla()) return null;
        // Loads the fallback clip from disk on each call and evaluates it at the stage's clipTime
        // wrapped to the fallback's own length.
        AnimationClip clip = AnimationStorage.loadAnimation(role.fallback(), ForgePaths.getAnimationDirectory());
        if (clip == null || clip.getDuration() <= 0) return null;
        Skeleton p = new HumanoidSkeleton();
        clip.evaluate(clipTime % clip.getDuration(), p);
        return p;
    }

    private void figure(GuiGraphics g, float x, float feetY, int size, Skeleton p, float yawDegrees, boolean crouch,
            float limbs) {
        // Without an actor nothing is drawn.
        if (actor == null) return;
        // The pose and limb state are set for this draw and put back afterwards, because one actor
        // serves every figure on the screen.
        actor.m_20124_(crouch ? Pose.CROUCHING : Pose.STANDING);
        // Limb position grows by 20 per second times the strength; a strength of 0 keeps the limbs
        // still.
        PoseSources.setLimbs(seconds * 20 * limbs, limbs);
        // The yaw is written, then every other angle field here is copied from m_146908_ and pitch
        // is set to 0, so each value read during the draw agrees.
        actor.m_146922_(180 + yawDegrees);
        actor.f_19859_ = actor.m_146908_();
        actor.f_20883_ = actor.f_20884_ = actor.m_146908_();
        actor.f_20885_ = actor.f_20886_ = actor.m_146908_();
        actor.m_146926_(0);
        actor.f_19860_ = 0;
        // The supplier below reads drawPose when called, so it returns the pose of the figure
        // being drawn rather than capturing it.
        drawPose = p;
        // No pose: the game animates the actor itself.
        if (p == null) PoseSources.set(actor.m_20148_(), PoseSources.GAME);
        else PoseSources.set(actor.m_20148_(), () -> drawPose);
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // The figure is placed at whole pixels; the fractional part is applied first as a
        // translation, so placement stays smooth.
        ps.m_252880_(x - Math.round(x), feetY - Math.round(feetY), 0);
        InventoryScreen.m_280432_(g, Math.round(x), Math.round(feetY), size, new Quaternionf().rotateZ((float) Math.PI),
                null, actor);
        ps.m_85849_();
        g.m_280262_();
        PoseSources.clearLimbs();
        actor.m_20124_(Pose.STANDING);
        // Clearing depth keeps this figure from hiding whatever is drawn after it.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    private static boolean crouches(Role role) {
        return role != null && CROUCH_ROLES.contains(role.id());
    }

    private static String noAnimation(Role role) {
        return role != null && role.fallsBackToVanilla() && STILL_ROLES.contains(role.id())
                ? " (Minecraft has no " + nameOf(role).toLowerCase(Locale.ROOT) + " animation)" : "";
    }

    /** How strongly the game's own limb swing is driven for a stride role. */
    private static float limbStrength(Role role) {
        // referenceSpeed times 4, capped at 1; a reference speed of 0.1 gives 0.4.
        return role != null && role.stride() ? Math.min(1, role.referenceSpeed() * 4) : 0;
    }

    private static Skeleton poseAt(AnimationClip clip, float time) {
        if (clip == null || clip.getDuration() <= 0) return null;
        Skeleton p = new HumanoidSkeleton();
        // Wraps the time to the clip's length, so the assigned clip follows the stage clock even
        // when lengths differ.
        clip.evaluate(time % clip.getDuration(), p);
        return p;
    }

    @Override
    public boolean m_6375_(double guiX, double guiY, int button) {
        double mx = vx(guiX), my = vy(guiY);
        // Only button 0 is handled; other buttons return false without reaching the base class.
        if (button != 0) return false;

        // While the picker is open it takes every click.
        if (accentOpen) return clickAccentPicker(mx, my);

        if (in(doneRect(), mx, my)) { m_7379_(); return true; }
        if (in(accentRect(), mx, my)) { accentOpen = true; return true; }
        // Flips the setting read from MovementProcedural and stores it through ArcSettings.
        if (in(footIkRect(), mx, my)) {
            boolean on = !MovementProcedural.footIk();
            ArcSettings.setFootIk(on);
            flash(on ? "Foot IK on: feet stay planted as you walk" : "Foot IK off");
            return true;
        }

        if (in(searchRect(), mx, my)) { focus = Focus.SEARCH; return true; }
        for (int i = 0; i < 2; i++) {
            // Changing the filter resets the clip scroll.
            if (in(filterRect(i), mx, my)) { fitsOnly = i == 1; clipScroll = 0; return true; }
        }

        // Rows and cards are hit-tested only inside their list bands, so anything scrolled behind
        // the header or the panels below cannot be clicked.
        if (inRoleList(mx, my)) {
            for (int i = 0; i < roles.size(); i++) {
                if (in(roleRect(i), mx, my)) { focus = Focus.ROLES; selectRole(i); return true; }
            }
        }
        if (inClipList(mx, my)) {
            List<ClipInfo> list = filtered();
            for (int i = 0; i < list.size(); i++) {
                // i indexes the filtered list, the same one the cards were drawn from.
                if (in(cardRect(i), mx, my)) {
                    focus = Focus.CLIPS;
                    focusedClip = i;
                    choose(list.get(i).name());
                    return true;
                }
            }
        }

        if (in(setRect(), mx, my)) { set(); return true; }
        if (in(resetRect(), mx, my)) { reset(); return true; }

        for (int i = 0; i < VIEWS.length; i++) {
            if (in(viewRect(i), mx, my)) {
                if (i == VIEWS.length - 1) {
                    spinning = !spinning;
                } else {
                    spinning = false;
                    yawVelocity = 0;
                    yawTarget = VIEW_YAWS[i];
                }
                return true;
            }
        }

        // The pace hit area reaches 8 units above and below the bar, as the drawn hover area does.
        if (showsPace()) {
            float[] p = paceRect();
            if (in(new float[] {p[0], p[1] - 8, p[2], p[3] + 16}, mx, my)) {
                draggingPace = true;
                paceTo(mx);
                return true;
            }
        }
        if (info(chosen) != null) {
            if (in(playRect(), mx, my)) { playing = !playing; return true; }
            float[] l = lanesRect();
            // The lanes hit area reaches 10 units above and below them, for easier scrubbing.
            if (in(new float[] {l[0], l[1] - 10, l[2], l[3] + 20}, mx, my)) {
                scrubbing = true;
                scrubTo(mx);
                return true;
            }
        }

        if (in(stageRect(), mx, my)) {
            long now = System.currentTimeMillis();
            // A press on the stage stops the spin and any coasting and starts a drag. A
            // double-click target survives the drag, because advance() skips turning only while
            // dragging and then approaches the front after release.
            spinning = false;
            // A double click turns back to the front.
            if (now - lastStageClick < 300) {
                yawTarget = DEFAULT_YAW;
                yawVelocity = 0;
            } else {
                yawTarget = Float.NaN;
            }
            lastStageClick = now;
            draggingStage = true;
            yawVelocity = 0;
            return true;
        }

        // A click on empty space leaves the search box.
        if (focus == Focus.SEARCH) focus = Focus.ROLES;
        return super.m_6375_(guiX, guiY, button);
    }

    private boolean clickAccentPicker(double mx, double my) {
        if (!in(popRect(), mx, my)) {
            accentOpen = false;
            return true; // clicking away dismisses, and does nothing else
        }

        Accent.Preset[] presets = Accent.Preset.values();
        for (int i = 0; i <= presets.length; i++) {
            if (in(swatchRect(i), mx, my)) {
                // The custom swatch re-chooses the current hue, which switches from the preset to
                // a custom colour. Each change is saved at once.
                if (i == presets.length) Accent.chooseHue(Accent.hue());
                else Accent.choose(presets[i]);
                Accent.save();
                return true;
            }
        }
        float[] h = hueRect();
        if (in(new float[] {h[0], h[1] - 6, h[2], h[3] + 12}, mx, my)) {
            draggingHue = true;
            hueTo(mx);
            return true;
        }
        for (int i = 0; i < 2; i++) {
            if (in(toggleRect(i), mx, my)) {
                if (i == 0) Accent.setTintStage(!Accent.tintsStage());
                else Accent.setEverywhere(!Accent.everywhere());
                Accent.save();
                return true;
            }
        }
        // A click inside the popover that hits no control is still consumed.
        return true;
    }

    private void hueTo(double mx) {
        float[] h = hueRect();
        // The pointer's fraction across the bar, clamped to [0, 1].
        Accent.chooseHue((float) Math.max(0, Math.min(1, (mx - h[0]) / h[2])));
    }

    @Override
    public boolean m_7979_(double guiX, double guiY, int button, double dx, double dy) {
        double mx = vx(guiX);
        if (draggingHue) { hueTo(mx); return true; }
        if (scrubbing) { scrubTo(mx); return true; }
        if (draggingPace) { paceTo(mx); return true; }
        if (draggingStage) {
            // Horizontal drag only; the last step carries on as velocity after release.
            float degrees = (float) (dx / scale) * 0.6f;
            // 0.6 degrees per reference unit dragged. The velocity treats each drag step as a
            // sixtieth of a second, so the figure coasts on after release.
            yaw += degrees;
            yawVelocity = degrees * 60;
            return true;
        }
        return super.m_7979_(guiX, guiY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double guiX, double guiY, int button) {
        // The dragged pace is saved only here, on release.
        if (draggingPace && Float.isFinite(paceDraft)) {
            // The drafted pace is stored through LocalBaselines, and a refusal is shown as a
            // banner.
            String why = LocalBaselines.setPace(role().id(), paceDraft);
            if (why != null) flash(why);
        }
        // The hue is saved once on release rather than on every step of the drag.
        if (draggingHue) Accent.save();

        scrubbing = false;
        draggingPace = false;
        draggingStage = false;
        draggingHue = false;
        // Clearing the draft returns stageRate and drawPace to the saved pace.
        paceDraft = Float.NaN;
        return super.m_6348_(guiX, guiY, button);
    }

    private void scrubTo(double mx) {
        ClipInfo c = info(chosen);
        float[] t = lanesRect();
        // The pointer's fraction across the lanes, clamped to [0, 1].
        float f = (float) Math.max(0, Math.min(1, (mx - t[0]) / t[2]));
        // Just short of the end, so the wrap in advance() does not send it back to zero.
        clipTime = c == null ? 0 : f * c.clip().getDuration() * 0.9999f;
        // Scrubbing pauses playback; it stays paused after release.
        playing = false;
    }

    /** Maps the bar onto 0.5x to 2x on a log scale, snapping near 1x and otherwise to twentieths. */
    private void paceTo(double mx) {
        float[] p = paceRect();
        double f = Math.max(0, Math.min(1, (mx - p[0]) / p[2]));

        // f of 0 gives 0.5x, 0.5 gives 1x and 1 gives 2x. For f = 0.7, 2^0.4 ≈ 1.3195, which
        // rounds to 1.30.
        float pace = (float) Math.pow(2, f * 2 - 1);
        // Within 0.04 of 1 snaps to exactly 1; otherwise rounds to the nearest 0.05.
        paceDraft = Math.abs(pace - 1) < 0.04f ? 1 : Math.round(pace * 20) / 20f;
    }

    @Override
    public boolean m_6050_(double guiX, double guiY, double delta) {
        double mx = vx(guiX), my = vy(guiY);
        // While the picker is open the wheel is swallowed.
        if (accentOpen) return true;

        if (inClipList(mx, my)) {
            // Maximum scroll is the content height less the last card's 6-unit gap, minus the
            // visible band, never below 0. Each notch moves one card pitch.
            float max = Math.max(0, filtered().size() * CARD_PITCH - 6 - (cardsBottom() - CARDS_TOP));
            clipScroll = (float) Math.max(0, Math.min(max, clipScroll - delta * CARD_PITCH));
            return true;
        }
        if (inRoleList(mx, my)) {
            // Maximum role scroll is the total list height minus the band from ROWS_TOP to 8 above
            // the bottom. Each notch moves one row pitch.
            float max = Math.max(0, rolesHeight() - (vh - 8 - ROWS_TOP));
            roleScroll = (float) Math.max(0, Math.min(max, roleScroll - delta * ROW_PITCH));
            return true;
        }
        return super.m_6050_(guiX, guiY, delta);
    }

    private void ensureRoleVisible() {
        // Uses the current roleScroll and view height, so it reflects the last rendered layout.
        if (roleTops.length == 0) return;
        float[] r = roleRect(selectedRole);
        // For the first row, keep its group header in view too.
        float top = selectedRole == 0 ? r[1] - GROUP_H : r[1];
        // Scrolls by exactly the overshoot at whichever edge the row crosses, then keeps the
        // scroll from going negative.
        if (top < ROWS_TOP) roleScroll -= ROWS_TOP - top;
        else if (r[1] + ROW_H > vh - 8) roleScroll += (r[1] + ROW_H) - (vh - 8);
        roleScroll = Math.max(0, roleScroll);
    }

    private void ensureClipVisible() {
        // Nothing to do when no card has focus.
        if (focusedClip < 0) return;
        float[] r = cardRect(focusedClip);
        if (r[1] < CARDS_TOP) clipScroll -= CARDS_TOP - r[1];
        else if (r[1] + CARD_H > cardsBottom()) clipScroll += r[1] + CARD_H - cardsBottom();
    }

    // ====================================================================
    // Keys
    // ====================================================================

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While the picker is open, Escape closes it and every other key is swallowed.
        if (accentOpen) {
            if (key == GLFW.GLFW_KEY_ESCAPE) accentOpen = false;
            return true;
        }

        if (focus == Focus.SEARCH) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Escape clears a non-empty query first and leaves search only on a second press.
                if (query.isEmpty()) focus = Focus.ROLES;
                else { query = ""; clipScroll = 0; }
                return true;
            }
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (!query.isEmpty()) {
                    query = query.substring(0, query.length() - 1);
                    clipScroll = 0;
                }
                return true;
            }
            // Enter or Down moves into the list at the first card, or to -1 when the list is
            // empty.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_DOWN) {
                focus = Focus.CLIPS;
                focusedClip = filtered().isEmpty() ? -1 : 0;
                return true;
            }
            if (key == GLFW.GLFW_KEY_TAB) {
                // Tab moves to the list and keeps the previous focused card.
                focus = Focus.CLIPS;
                return true;
            }
            // Typed characters arrive through m_5534_.
            return true;
        }

        // Space toggles playback whenever search does not have focus.
        if (key == GLFW.GLFW_KEY_SPACE) { playing = !playing; return true; }

        switch (key) {
            case GLFW.GLFW_KEY_F: // with Ctrl
                if (m_96637_()) {
                    focus = Focus.SEARCH;
                    return true;
                }
                break;
            // Escape closes the whole screen here, unlike in search or the picker.
            case GLFW.GLFW_KEY_ESCAPE: m_7379_(); return true;
            case GLFW.GLFW_KEY_ENTER:
            case GLFW.GLFW_KEY_KP_ENTER:
                set();
                return true;
            case GLFW.GLFW_KEY_TAB:
                // Cycles focus from roles to search to clips and back.
                focus = switch (focus) {
                    case ROLES -> Focus.SEARCH;
                    case SEARCH -> Focus.CLIPS;
                    case CLIPS -> Focus.ROLES;
                };
                return true;
            case GLFW.GLFW_KEY_DELETE: reset(); return true;
            case GLFW.GLFW_KEY_DOWN:
            case GLFW.GLFW_KEY_UP: {
                // Moves one step, clamped at both ends. In the clip list the stage previews the
                // new card and scrolls to it; otherwise the role selection moves.
                int step = key == 265 ? -1 : 1;
                if (focus == Focus.CLIPS) {
                    List<ClipInfo> list = filtered();
                    if (!list.isEmpty()) {
                        // From -1, either step clamps to card 0.
                        focusedClip = Math.max(0, Math.min(list.size() - 1, focusedClip + step));
                        choose(list.get(focusedClip).name());
                        ensureClipVisible();
                    }
                } else {
                    selectRole(selectedRole + step);
                }
                return true;
            }
            default:
                break;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        // While the picker is open, typed characters are swallowed.
        if (accentOpen) return true;

        if (focus == Focus.SEARCH) {
            // Printable characters only, up to 40.
            if (c >= ' ' && query.length() < 40) {
                // Each change to the query resets the clip scroll so the first match is in view.
                query += c;
                clipScroll = 0;
            }
            return true;
        }

        // Slash jumps to the search box without being typed into it.
        if (c == '/') {
            focus = Focus.SEARCH;
            return true;
        }
        return super.m_5534_(c, mods);
    }

    // ====================================================================
    // Drawing primitives
    // ====================================================================

    private float fade(String key, boolean on, float dt) {
        // All fades share one map, so keys must be unique per element; card keys use the clip name
        // and role keys the index.
        return fades.computeIfAbsent(key, k -> new Fade()).step(on, dt);
    }

    /**
     * Draws a 1×1 fill scaled to the rect, so positions and sizes need not be whole units.
     */
    private static void fill(GuiGraphics g, float x, float y, float w, float h, int colour) {
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x, y, 0);
        ps.m_85841_(w, h, 1);
        g.m_280509_(0, 0, 1, 1, colour);
        ps.m_85849_();
    }

    /**
     * Four 1-unit strips inside the rect; the sides leave out the corners the top and bottom
     * already cover.
     */
    private static void outline(GuiGraphics g, float[] r, int colour) {
        fill(g, r[0], r[1], r[2], 1, colour);
        fill(g, r[0], r[1] + r[3] - 1, r[2], 1, colour);
        fill(g, r[0], r[1] + 1, 1, r[3] - 2, colour);
        fill(g, r[0] + r[2] - 1, r[1] + 1, 1, r[3] - 2, colour);
    }

    /** A soft edge fading out to {@code spread} on all four sides of the rectangle. */
    private static void glow(GuiGraphics g, float x, float y, float w, float h, int colour, float spread) {
        // Four trapezoids fade from the colour at the rect's edge to transparent at spread beyond
        // it; the rect itself is not filled.
        int on = colour;
        int off = Fade.alpha(colour, 0);
        g.m_280262_();
        quad(g, x - spread, y - spread, x + w + spread, y - spread, x + w, y, x, y, off, off, on, on);
        quad(g, x, y + h, x + w, y + h, x + w + spread, y + h + spread, x - spread, y + h + spread, on, on, off, off);
        quad(g, x - spread, y - spread, x, y, x, y + h, x - spread, y + h + spread, off, on, on, off);
        quad(g, x + w, y, x + w + spread, y - spread, x + w + spread, y + h + spread, x + w, y + h, on, off, off, on);
    }

    /**
     * Turns on blending and turns off culling, so vertex order does not hide a shape, then starts
     * a position-and-colour buffer. end() must follow to draw it and turn culling back on.
     */
    private static void begin(VertexFormat.Mode mode) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator.m_85913_().m_85915_().m_166779_(mode, DefaultVertexFormat.f_85815_);
    }

    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
        // Splits ARGB into red, green, blue and alpha; >>> keeps the alpha unsigned.
        b.m_252986_(m, x, y, 0).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    private static void end() {
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
    }

    /**
     * Each call is its own begin and end. The corners are emitted in the order 0, 3, 2, 1.
     */
    private static void quad(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int c0, int c1, int c2, int c3) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.QUADS);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, m, x0, y0, c0);
        vertex(b, m, x3, y3, c3);
        vertex(b, m, x2, y2, c2);
        vertex(b, m, x1, y1, c1);
        end();
    }

    private static void vgrad(GuiGraphics g, float x, float y, float w, float h, int top, int bottom) {
        // Top colour on the upper two corners, bottom colour on the lower two.
        quad(g, x, y, x + w, y, x + w, y + h, x, y + h, top, top, bottom, bottom);
    }

    private static void hgrad(GuiGraphics g, float x, float y, float w, float h, int left, int right) {
        // Left colour on the left corners, right colour on the right ones.
        quad(g, x, y, x + w, y, x + w, y + h, x, y + h, left, right, right, left);
    }

    /** The text scale for {@code size}, rounded to a whole number of screen pixels per font pixel. */
    private float pixelUnit(float size) {
        // Window pixels per reference unit is this screen's scale times the window scale from
        // m_85449_. Size / 10 font pixels per unit is rounded to whole pixels, at least 1: size 13
        // at 2 pixels per unit gives round(2.6) = 3, so 1.5.
        double perUnit = scale * (f_96541_ == null ? 1 : f_96541_.m_91268_().m_85449_());
        long pixels = Math.max(1, Math.round(size / 10.0 * perUnit));
        return (float) (pixels / perUnit);
    }

    private float text(GuiGraphics g, String s, float x, float centreY, float size, int colour) {
        float unit = pixelUnit(size);
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // Moves up 4 font pixels so centreY lands near the middle of the glyph row.
        ps.m_252880_(x, centreY - 4 * unit, 0);
        ps.m_85841_(unit, unit, 1);
        g.m_280056_(f_96547_, s, 0, 0, colour, false);
        ps.m_85849_();
        // Returns the width in reference units, which callers use to place the next piece.
        return f_96547_.m_92895_(s) * unit;
    }

    private float textWidth(String s, float size) {
        return f_96547_.m_92895_(s) * pixelUnit(size);
    }

    private void textCentred(GuiGraphics g, String s, float cx, float centreY, float size, int colour) {
        text(g, s, cx - textWidth(s, size) / 2, centreY, size, colour);
    }

    private float textRight(GuiGraphics g, String s, float rightEdge, float centreY, float size, int colour) {
        return text(g, s, rightEdge - textWidth(s, size), centreY, size, colour);
    }

    /**
     * Drops characters until the text plus an ellipsis fits, stopping at one character, so even a
     * very narrow width keeps one character before the ellipsis.
     */
    private String ellipsize(String s, float size, float maxWidth) {
        if (textWidth(s, size) <= maxWidth) return s;
        String cut = s;
        while (cut.length() > 1 && textWidth(cut + "\u2026", size) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "\u2026";
    }

    /** Letter-spaced text, widened by a fraction of its size per character. */
    private float spaced(GuiGraphics g, String s, float x, float centreY, float size, float tracking, int colour) {
        // Draws each character separately and advances by its width plus size times tracking;
        // spacedWidth measures the same way for layout.
        float at = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            at += text(g, ch, at, centreY, size, colour) + size * tracking;
        }
        return at - x;
    }

    /**
     * Matches spaced() exactly, including the tracking after the last character.
     */
    private float spacedWidth(String s, float size, float tracking) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += textWidth(String.valueOf(s.charAt(i)), size) + size * tracking;
        }
        return w;
    }

    /**
     * Every caption uses the same size, tracking and grey.
     */
    private float caption(GuiGraphics g, String s, float x, float centreY) {
        return spaced(g, s, x, centreY, 11, 0.14f, 0xFF6E6E78);
    }

    /**
     * A fan from the centre through SEGMENTS + 1 rim points, the last repeating the first to close
     * the shape.
     */
    private static void ellipse(GuiGraphics g, float cx, float cy, float rx, float ry, int colour) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLE_FAN);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, m, cx, cy, colour);
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            vertex(b, m, (float) (cx + Math.cos(a) * rx), (float) (cy + Math.sin(a) * ry), colour);
        }
        end();
    }

    /**
     * Segments around every ellipse and ring.
     */
    private static final int SEGMENTS = 72;

    /**
     * A strip between two ellipses, the inner colour on the inner edge and the outer colour on the
     * outer edge, so a band can fade across its width.
     */
    private static void ring(GuiGraphics g, float cx, float cy, float rx0, float ry0, float rx1, float ry1, int inner, int outer) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLE_STRIP);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            float c = (float) Math.cos(a);
            float s = (float) Math.sin(a);
            vertex(b, m, cx + c * rx0, cy + s * ry0, inner);
            vertex(b, m, cx + c * rx1, cy + s * ry1, outer);
        }
        end();
    }

    /** An elliptical gradient through the given stops, a fan for the centre and rings beyond it. */
    private static void radial(GuiGraphics g, float cx, float cy, float rx, float ry, float[] stops, int[] alphas, int colour) {
        // A stop of 0 is drawn as a fan; later stops are drawn as rings between consecutive stops.
        // Stops {0, 0.4, 1} give a fan out to 0.4, then a ring from 0.4 to 1.
        for (int i = 0; i < stops.length - 1; i++) {
            int a0 = Fade.alpha(colour, alphas[i]);
            int a1 = Fade.alpha(colour, alphas[i + 1]);
            if (stops[i] == 0) {
                Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                begin(VertexFormat.Mode.TRIANGLE_FAN);
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                vertex(b, m, cx, cy, a0);
                for (int k = 0; k <= SEGMENTS; k++) {
                    double a = 2 * Math.PI * k / SEGMENTS;
                    vertex(b, m, (float) (cx + Math.cos(a) * rx * stops[i + 1]),
                            (float) (cy + Math.sin(a) * ry * stops[i + 1]), a1);
                }
                end();
            } else {
                ring(g, cx, cy, rx * stops[i], ry * stops[i], rx * stops[i + 1], ry * stops[i + 1], a0, a1);
            }
        }
    }

    /**
     * A single solid triangle, used for the arrows, the play icon and the bearing mark.
     */
    private static void triangle(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int colour) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.TRIANGLES);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        vertex(b, m, x0, y0, colour);
        vertex(b, m, x1, y1, colour);
        vertex(b, m, x2, y2, colour);
        end();
    }

    private static void triangleRight(GuiGraphics g, float x, float y, float w, float h, int colour) {
        triangle(g, x, y, x, y + h, x + w, y + h / 2, colour);
    }

    private static void triangleDown(GuiGraphics g, float cx, float y, float w, float h, int colour) {
        triangle(g, cx - w / 2, y, cx + w / 2, y, cx, y + h, colour);
    }

    private static void triangleUp(GuiGraphics g, float cx, float y, float w, float h, int colour) {
        triangle(g, cx, y, cx + w / 2, y + h, cx - w / 2, y + h, colour);
    }

    private static void noEntry(GuiGraphics g, float cx, float cy, int colour) {
        ring(g, cx, cy, 4.6f, 4.6f, 6.0f, 6.0f, colour, colour);
        line(g, cx - 3.5f, cy + 3.5f, cx + 3.5f, cy - 3.5f, 1.4f, colour);
    }

    private static void magnifier(GuiGraphics g, float x, float y, int colour) {
        ring(g, x + 6, y + 6, 3.7f, 3.7f, 5.3f, 5.3f, colour, colour);
        line(g, x + 9.5f, y + 9.5f, x + 13, y + 13, 1.6f, colour);
    }

    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float width, int colour) {
        gradLine(g, x0, y0, x1, y1, width, colour, colour);
    }

    /**
     * Offsets both ends by half the width along the perpendicular, making a quad whose colour runs
     * from a to b along its length.
     */
    private static void gradLine(GuiGraphics g, float x0, float y0, float x1, float y1, float width, int a, int b) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        begin(VertexFormat.Mode.QUADS);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        vertex(buf, m, x0 + nx, y0 + ny, a);
        vertex(buf, m, x0 - nx, y0 - ny, a);
        vertex(buf, m, x1 - nx, y1 - ny, b);
        vertex(buf, m, x1 + nx, y1 + ny, b);
        end();
    }

    // ----------------------------------------------------------------
    // Hooks for tests.
    // ----------------------------------------------------------------

    /** Shows a role and clip at a fraction of the clip's length, with the title fully in. */
    public void showForTest(String roleId, String clip, float fraction, boolean play) {
        // The last role with a matching id is selected. The clock is set after choose(), which
        // would otherwise reset it to zero, and the title is forced fully in.
        for (int i = 0; i < roles.size(); i++) {
            if (roles.get(i).id().equals(roleId)) selectRole(i);
        }
        if (clip != null) choose(clip);
        ClipInfo c = info(chosen);
        if (c != null) this.clipTime = fraction * c.clip().getDuration();
        this.playing = play;
        titleFade.set(true);
    }

    /** Clips hidden from the library by {@link #onlyClipsForTest}; still found by {@code info()}. */
    private final List<ClipInfo> hidden = new ArrayList<>();

    /**
     * Moves every clip not named in keys into hidden, so info() still finds them, then removes
     * them from the library.
     */
    public void onlyClipsForTest(Collection<String> keys) {
        for (ClipInfo c : clips) if (!keys.contains(c.name())) hidden.add(c);
        clips.removeIf(c -> !keys.contains(c.name()));
        // In the order given.
        List<String> order = new ArrayList<>(keys);
        // Sorts the remaining clips by their position in keys.
        clips.sort(Comparator.comparingInt(c -> order.indexOf(c.name())));
    }

    /** The clip on the stage now. */
    public String chosenForTest() { return chosen; }

    public Role roleForTest() { return role(); }

    public void setForTest() { set(); }

    public void accentPickerForTest(boolean open) { accentOpen = open; }

    /** Shows the default on the stage, as holding V does. */
    public void compareForTest(boolean on) { compareForced = on; }
}
