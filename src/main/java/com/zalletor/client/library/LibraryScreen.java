/*
 * A Screen that shows the saved animation clips as a scrollable four-column grid beside a detail
 * panel for one clip. reload() reads the clips from the animation folder into all, and refilter()
 * derives shown from that using the filter, search query and sort. Each frame m_88315_ advances
 * the clocks, then paints the grid, tabs, header, detail panel, banner and any modal, in that
 * order. Mouse and key handlers test the same rectangle functions the painters use, then route to
 * selection, the file operations (rename, duplicate, delete), the share flow through ShareClient,
 * or hand-offs to the LibraryHost. Opening or creating a clip goes through guarded(), which asks
 * first when the host reports unsaved work.
 */
package com.zalletor.client.library;

import com.zalletor.client.ArcAccess;
import com.zalletor.client.ArcServerStatus;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.client.baseline.StageScreen;
import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.client.flash.PoseSources;
import com.zalletor.client.screen.AnimationEditorScreen.EditorMode;
import com.zalletor.client.screen.VirtualCanvas;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.client.share.ShareClient;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.baseline.Baselines;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.ServerPolicy;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The clip collection: a grid of saved clips beside a detail panel for the
 * selected one.
 *
 * <p>This screen never edits a pose. Opening a clip hands it to Animate.</p>
 */
public final class LibraryScreen extends Screen {

    // ---- geometry ---------------------------------------------------------
    static final float MODES_H = 40, MARGIN = 24, HEAD_Y = 56, HEAD_H = 44;
    /**
     * Every measure here is in virtual canvas units, scaled to the window by canvas.scale() in
     * m_88315_. CARD_H covers the thumbnail well (TILE_H) plus the info strip below it, so that
     * strip is 232 - 160 = 72 units tall. GRID_TOP is where the first card row sits when scroll is
     * 0.
     */
    static final float GRID_TOP = 116, GAP = 12, CARD_H = 232, TILE_H = 160;
    static final float DETAIL_W = 340, DSTAGE_H = 250;
    /**
     * Used by cardRect to wrap cards into rows, by maxScroll to count rows, and by moveSelection
     * as the step for Up and Down.
     */
    static final int COLUMNS = 4;

    /**
     * Parallel to TAB_NAMES: index i in one names the mode at index i in the other. tabRect,
     * drawModes and the click handler all rely on that pairing.
     */
    private static final EditorMode[] TABS =
        {EditorMode.ANIMATE, EditorMode.EVENTS, EditorMode.LIBRARY, EditorMode.FLASH};
    private static final String[] TAB_NAMES = {"Animate", "Events", "Library", "Flash"};

    /**
     * The index into this array is the value of the filter field, and refilter's switch maps 1, 2
     * and 3 to loops, one-shots and clips in use. Any other value keeps every clip.
     */
    static final String[] FILTERS = {"All", "Loops", "One-shots", "In use"};

    /**
     * Receives every hand-off out of this screen: switching modes, opening or starting a clip,
     * renaming, deletion notices and the unsaved-work check.
     */
    private final LibraryHost host;
    /**
     * Null until m_7856_ runs. maxScroll checks for null because refilter can run before the
     * canvas exists.
     */
    private VirtualCanvas canvas;

    // ---- the collection ---------------------------------------------------
    /** A clip on disk: the JSON is the truth, this just carries it to the grid. */
    record Card(String key, AnimationClip clip, long modified) {
        /**
         * Falls back to the storage key when the clip has no name or only whitespace, so every
         * card has a label to show and search.
         */
        String display() {
            String n = clip.getName();
            return n != null && !n.isBlank() ? n : key;
        }
    }

    /**
     * Every clip that loaded, regardless of filter. card() searches this list, not shown, so the
     * selection can point at a clip the current filter hides.
     */
    private final List<Card> all = new ArrayList<>();
    /** What the grid actually shows: the collection, filtered and sorted. */
    private List<Card> shown = List.of();
    /** Storage key of the selected card. */
    private String selected;

    // filters
    private String query = "";
    /**
     * True while the search field has focus. Typed characters then go to query, unless a rename is
     * in progress, which m_5534_ checks first.
     */
    private boolean searching;
    /**
     * Index into FILTERS.
     */
    private int filter;
    /**
     * False sorts by modified time, newest first. True sorts by display name.
     */
    private boolean byName;

    /**
     * Vertical offset of the grid in virtual units. cardRect subtracts it, and every writer clamps
     * it to the range 0 to maxScroll().
     */
    private float scroll;

    // ---- the figure, rendered through a live entity -----------------------
    // One ArcActor draws every figure on the screen; figure() sets its pose
    // for each draw.
    private ArcActor actor;
    /**
     * Read by the pose supplier that figure() registers. Because the supplier reads this field and
     * does not capture a value, it always returns the pose set by the most recent figure() call.
     */
    private Skeleton drawPose;          // null → the actor just idles

    // ---- the selected clip ------------------------------------------------
    private float clipTime;
    /**
     * playing advances clipTime each frame. scrubbing is set by a press on the scrub bar, keeps
     * that advance paused, makes drags move the time, and is cleared on release.
     */
    private boolean playing = true, scrubbing;
    /**
     * Timestamp of the previous frame, used to compute dt. m_7856_ resets it so the first frame
     * after opening does not see a huge gap.
     */
    private long lastFrameNanos;
    /**
     * Total time the screen has been running, in seconds. It drives only the caret blink:
     * (int)(seconds * 2) % 2 is 0 for the first half of each second.
     */
    private float seconds;

    // thumbnails animate too, so the collection reads as live. Cached per clip.
    private final Map<String, Float> thumbClocks = new HashMap<>();

    // hover fades keyed by id.
    private final Map<String, Float> fades = new HashMap<>();

    // ---- sharing ----------------------------------------------------------
    private boolean requestsOpen;
    /** The waiting share being previewed on the detail stage, or null for the local clip. */
    private ShareClient.Waiting previewing;
    /** The share pane asking who it goes to. */
    private Boolean picking;            // null hidden, false = share, true = give
    /**
     * Non-null while a rename is in progress and holds the text typed so far. Null means the
     * detail panel shows the plain name.
     */
    private String renaming;
    /**
     * Null, "delete", "new" or "open:<key>". The last two are the actions guarded() held back and
     * will run once the modal is answered.
     */
    private String modal;        // "delete" | "new" | "open:<key>"
    /**
     * banner is the toast text. bannerMillis counts down by dt each frame, and the toast stops
     * drawing at 0.
     */
    private String banner;
    private float bannerMillis;

    /**
     * Time of the last card click in wall-clock milliseconds, for the 350 ms double-click test in
     * m_6375_.
     */
    private long lastCardClick;

    // ---- injectable set (tests) -------------------------------------------
    private Set<String> onlyKeys;
    /**
     * With onlyKeys set, a key is kept if it is in that set or starts with this prefix. While
     * onlyKeys is null, the prefix is never consulted.
     */
    private String onlyPrefix;

    /**
     * The title Component is the literal "Library". The host is kept for hand-offs, and a host
     * that is itself a Screen is returned to when this one closes.
     */
    public LibraryScreen(LibraryHost host) {
        super(Component.m_237113_("Library"));
        this.host = host;
    }

    /**
     * Bails out through m_7379_ when ArcAccess refuses. Otherwise it builds the canvas from
     * f_96547_, loads the collection and creates the actor if the game objects it needs exist.
     */
    @Override
    protected void m_7856_() {
        // Without access the screen closes at once.
        if (!ArcAccess.allowed()) { m_7379_(); return; }
        // The canvas must exist before reload(), because refilter() calls maxScroll(), which needs
        // the canvas to clamp scroll.
        canvas = new VirtualCanvas(f_96547_);
        reload();
        // The actor is created once and kept; figure() re-asserts its pose on
        // every draw rather than trusting it to have survived the last one.
        if (actor == null && f_96541_ != null
            && f_96541_.f_91073_ != null && f_96541_.f_91074_ != null) {
            // The actor is built only when f_96541_, f_91073_ and f_91074_ are all present.
            // Without them actor stays null and figure() draws nothing.
            actor = new ArcActor(f_96541_.f_91073_, f_96541_.f_91074_);
        }
        lastFrameNanos = System.nanoTime();
    }

    /** Scan the animation folder, rereading every clip. */
    void reload() {
        // Reload starts from empty, so clips deleted from disk since the last scan disappear.
        all.clear();
        File dir = ForgePaths.getAnimationDirectory();
        for (String key : AnimationStorage.listSavedAnimations(dir)) {
            // Test filter: while onlyKeys is set, a key passes only if it is in the set or has the
            // prefix. In normal use onlyKeys is null and every listed key passes.
            if (onlyKeys != null && !onlyKeys.contains(key)
                && (onlyPrefix == null || !key.startsWith(onlyPrefix))) continue;
            // A clip that fails to load (null) is skipped silently and gets no card. The card's
            // modified time is read from <key>.json in the same folder.
            AnimationClip c = AnimationStorage.loadAnimation(key, dir);
            if (c != null) all.add(new Card(key, c, new File(dir, key + ".json").lastModified()));
        }
        refilter();
        // The selection survives a reload only if its key still loaded. card() searches all, so a
        // selected clip that is merely filtered out is kept. Otherwise the first shown card is
        // chosen, or null when nothing is shown.
        if (selected == null || card(selected) == null) {
            selected = shown.isEmpty() ? null : shown.get(0).key();
            clipTime = 0;
        }
    }

    /**
     * Rebuilds shown from all using the current filter, query and sort, then clamps scroll,
     * because a shorter list may have a smaller maxScroll. It calls usesByClip() once per pass, so
     * the "In use" filter reflects the baseline table at the moment of the call.
     */
    private void refilter() {
        String q = query.toLowerCase(Locale.ROOT);
        Map<String, String> uses = usesByClip();
        List<Card> out = new ArrayList<>();
        for (Card c : all) {
            // A card must pass the filter and then the query. The query matches,
            // case-insensitively, either the display name or the storage key. An empty query
            // matches all.
            boolean keep = switch (filter) {
                case 1 -> c.clip().isLoop();
                case 2 -> !c.clip().isLoop();
                case 3 -> uses.containsKey(c.key());
                default -> true;
            };
            if (keep && (q.isEmpty()
                || c.display().toLowerCase(Locale.ROOT).contains(q)
                || c.key().toLowerCase(Locale.ROOT).contains(q))) out.add(c);
        }
        // Recent by default: what you just touched is what you do next.
        out.sort(byName
            ? Comparator.comparing(cd -> cd.display().toLowerCase(Locale.ROOT))
            : Comparator.comparingLong(Card::modified).reversed());
        // shown is replaced with a new list, never changed in place. scroll is clamped so that,
        // for example, after filtering a long grid down to three cards it cannot stay pointing
        // past the end.
        shown = out;
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /**
     * Clears this actor's entry in PoseSources and drops the actor before leaving, so the pose
     * registration does not outlive the screen. When the host is not a Screen, null is passed to
     * m_91152_.
     */
    @Override
    public void m_7379_() {
        if (actor != null) { PoseSources.clear(actor.m_20148_()); actor = null; }
        // Back to the host screen, if the host is one.
        if (f_96541_ != null) f_96541_.m_91152_(host instanceof Screen s ? s : null);
    }

    /**
     * Always returns false, the override's answer for this screen.
     */
    @Override
    public boolean m_7043_() { return false; }

    // ---- hand-offs to the other modes -------------------------------------

    private void toEditor(EditorMode mode) {
        // This screen is left first and only then is the host told which mode to show, so the host
        // acts after the Library has let go of the actor.
        m_7379_();
        host.showMode(mode);
    }

    // ---- state ------------------------------------------------------------

    private Card card(String key) {
        // Linear search of all by storage key. It returns null for a null key or a key that did
        // not load, and callers treat null as "nothing selected".
        if (key == null) return null;
        for (Card c : all) if (c.key().equals(key)) return c;
        return null;
    }

    /** Role names grouped by clip key, from the local baseline table. */
    private static Map<String, String> usesByClip() {
        // Groups role display names by the clip key each local baseline choice points at. A role
        // id missing from RoleRegistry is shown as its raw id. Two roles on one clip become "Idle,
        // Walk" style text. Only the key set is read, by the "In use" filter.
        Map<String, List<String>> roles = new HashMap<>();
        for (Map.Entry<String, Baselines.Assignment> e : LocalBaselines.choices().entrySet()) {
            Role r = RoleRegistry.get(e.getKey());
            roles.computeIfAbsent(LocalBaselines.clipKey(e.getValue().clip()), k -> new ArrayList<>())
                .add(r == null ? e.getKey() : r.name());
        }
        Map<String, String> out = new HashMap<>();
        roles.forEach((k, v) -> out.put(k, String.join(", ", v)));
        return out;
    }

    /**
     * Same lookup as usesByClip but for one clip, returning names in the iteration order of
     * LocalBaselines.choices(). It is called per card on every frame by drawCard, and also by
     * drawDetail and modalText.
     */
    private static List<String> rolesOf(String clipKey) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Baselines.Assignment> e : LocalBaselines.choices().entrySet()) {
            if (LocalBaselines.clipKey(e.getValue().clip()).equals(clipKey)) {
                Role r = RoleRegistry.get(e.getKey());
                out.add(r == null ? e.getKey() : r.name());
            }
        }
        return out;
    }

    // ---- geometry ---------------------------------------------------------

    private float gridW() { return canvas.width() - MARGIN * 3 - DETAIL_W; }
    /**
     * Four equal columns share the grid width less three 12-unit gaps. For example, a grid 1000
     * wide gives (1000 - 36) / 4 = 241 per card. The grid width is the canvas less three margins
     * and the 340-wide detail panel.
     */
    private float cardW() { return (gridW() - GAP * (COLUMNS - 1)) / COLUMNS; }
    private float gridBottom() { return canvas.height() - MARGIN; }

    /** Card i (0 = the "new" card) in virtual space. */
    float[] cardRect(int i) {
        // Index 0 is the dashed "new" card, so shown.get(k) sits at index k + 1. For example, i =
        // 5 falls in column 1, row 1, at x = 24 + cardW + 12 and y = 116 + 244 - scroll.
        int col = i % COLUMNS, row = i / COLUMNS;
        return new float[]{
            MARGIN + col * (cardW() + GAP),
            GRID_TOP + row * (CARD_H + GAP) - scroll,
            cardW(), CARD_H};
    }

    /**
     * The content height minus the visible band, never below 0. For example, 7 shown cards plus
     * the new card make 8 cards in 2 rows, 2 * 244 - 12 = 476 tall. With a canvas 600 high the
     * band is 576 - 116 = 460, so the limit is 16.
     */
    private float maxScroll() {
        if (canvas == null) return 0;          // not laid out yet, nothing to scroll
        int cards = shown.size() + 1;
        int rows = (cards + COLUMNS - 1) / COLUMNS;
        float content = rows * (CARD_H + GAP) - GAP;
        return Math.max(0, content - (gridBottom() - GRID_TOP));
    }

    /**
     * Right-aligned panel from the grid top to the bottom margin: x = width - 24 - 340.
     */
    private float[] detailRect() {
        return new float[]{canvas.width() - MARGIN - DETAIL_W, GRID_TOP,
            DETAIL_W, gridBottom() - GRID_TOP};
    }

    // header ---------------------------------------------------------------

    /** Mode tab i in virtual space. */
    private float[] tabRect(int i) {
        // Tabs are laid out left to right from x = 52. Each is its label width at size 13 plus 24
        // of padding, with 6 between tabs, so tab i's x adds up the widths of the tabs before it.
        float x = 52;
        for (int j = 0; j < i; j++)
            x += canvas.textWidth(TAB_NAMES[j], 13) + 24 + 6;
        return new float[]{x, 0, canvas.textWidth(TAB_NAMES[i], 13) + 24, MODES_H};
    }

    /**
     * Right edge of the "Library" title plus its count, which anchors the search box. It always
     * measures " clips", even though the header prints " clip" for exactly one.
     */
    private float titleRight() {
        return MARGIN + canvas.textWidth("Library", 26) + 10
            + canvas.textWidth(all.size() + " clips", 12);
    }

    /**
     * The search field starts 18 units after the title and is 240 wide, so a longer clip count
     * pushes it, and the filters after it, to the right.
     */
    private float[] searchRect() {
        return new float[]{titleRight() + 18, 63, 240, 30};
    }

    /**
     * Filter pills follow 12 units after the 240-wide search box. Each is its label width plus 18,
     * with a gap of 6, in the same adding-up scheme as tabRect.
     */
    private float[] filterRect(int i) {
        float x = searchRect()[0] + 240 + 12;
        for (int j = 0; j < i; j++)
            x += canvas.textWidth(FILTERS[j], 11) + 18 + 6;
        return new float[]{x, 66, canvas.textWidth(FILTERS[i], 11) + 18, 24};
    }

    /**
     * The Baselines button is pinned 24 units from the right edge and is 190 wide. The sort button
     * and share-requests button are placed leftward from it.
     */
    private float[] baselinesRect() {
        return new float[]{canvas.width() - MARGIN - 190, 61, 190, 34};
    }

    /**
     * The width follows the current label, so toggling between "Recent" and "Name" also shifts the
     * share-requests button, which is placed relative to this rectangle.
     */
    private float[] sortRect() {
        float w = canvas.textWidth(byName ? "Name ▾" : "Recent ▾", 11) + 20;
        return new float[]{baselinesRect()[0] - 10 - w, 64, w, 28};
    }

    // grid -----------------------------------------------------------------

    private float[] actionRect(int i, int which) {
        // Three 22-wide buttons with 4 between, ending 8 units inside the card's right edge. which
        // = 0 starts at right - 82, 1 at right - 56 and 2 at right - 30. Because they derive from
        // cardRect, they scroll with their card.
        float[] r = cardRect(i);
        // rename / duplicate / delete, left to right, just inside the corner.
        return new float[]{r[0] + r[2] - 8 - 22 * (3 - which) - 4 * (2 - which), r[1] + 8, 22, 22};
    }

    // detail ---------------------------------------------------------------

    private float bodyY() { return detailRect()[1] + DSTAGE_H + 14; }

    /**
     * Six stat boxes in a 3 by 2 grid: i % 3 picks the column and i / 3 the row, each box 40 high.
     * drawDetail reads statRect(5) to place the "used as" line below the grid.
     */
    private float[] statRect(int i) {
        float[] d = detailRect();
        float w = (d[2] - 32) / 3;
        return new float[]{d[0] + 16 + (i % 3) * w, bodyY() + 52 + (i / 3) * 40, w, 40};
    }

    private float[] dStageRect() {
        float[] d = detailRect();
        return new float[]{d[0], d[1], d[2], DSTAGE_H};
    }

    /**
     * Play button in the bottom-left of the detail stage. scrubRect starts at s[0] + 46, just
     * right of it, and runs to 12 units from the stage's right edge.
     */
    private float[] playRect() {
        float[] s = dStageRect();
        return new float[]{s[0] + 12, s[1] + s[3] - 38, 26, 26};
    }

    private float[] scrubRect() {
        float[] s = dStageRect();
        return new float[]{s[0] + 46, s[1] + s[3] - 30, s[2] - 58, 10};
    }

    /**
     * The full-width primary button, 166 units below the name. The ghost buttons and the share
     * picker are all placed from this rectangle.
     */
    private float[] openRect() {
        float[] d = detailRect();
        return new float[]{d[0] + 16, bodyY() + 166, d[2] - 32, 38};
    }

    /**
     * Ghost buttons go two per row, 36 apart, below the open button: i = 0 and 1 on the first row,
     * 2 and 3 on the second, 4 and 5 on the third. The same indices serve a share preview, whose 0
     * and 1 are Decline and Back.
     */
    private float[] ghostRect(int i) {
        float[] o = openRect();
        float w = (o[2] - 6) / 2;
        // 4 = the share button; it takes the whole row when Give is not
        // offered, so the layout never leaves a hole.
        if (i == 4 && !canGive()) return new float[]{o[0], o[1] + o[3] + 6 + 72, o[2], 30};
        return new float[]{o[0] + (i % 2) * (w + 6), o[1] + o[3] + 6 + (i / 2) * 36, w, 30};
    }

    /** Giving needs permission level 2 and a server with Arc. */
    private boolean canGive() {
        // Checked on every frame by drawDetail and ghostRect, so the Give button appears or
        // disappears as soon as permission or server support changes. Every object in the chain
        // must be non-null for a true result.
        return f_96541_ != null && f_96541_.f_91074_ != null
            && f_96541_.f_91074_.m_20310_(2) && ArcServerStatus.serverHasArc();
    }

    // share requests -------------------------------------------------------

    /** Only offered while something is actually waiting. */
    private float[] requestsRect() {
        // Returns null whenever ShareClient.waiting() is empty, and every caller checks for null.
        // The button sits 10 units left of sortRect with the same y and height.
        int n = ShareClient.waiting().size();
        if (n == 0) return null;
        float w = canvas.textWidth("Share requests", 11) + 34;
        float[] so = sortRect();
        return new float[]{so[0] - 10 - w, so[1], w, so[3]};
    }

    private float[] requestsPanel() {
        // Sized for at least one row even when nothing waits, so "Nothing waiting." has room: 44 +
        // 56 = 100 units for an empty list. It spans the grid width from the grid's top.
        int n = Math.max(1, ShareClient.waiting().size());
        return new float[]{MARGIN, GRID_TOP, gridW(), 44 + n * 56};
    }

    /**
     * The three buttons (Preview, Accept, Decline) are 78 wide with 6 between, 246 in all,
     * starting at right - 246, so the trio ends exactly at right, which is 14 inside the panel
     * edge. Row i sits 56 units below row i - 1.
     */
    private float[] requestButton(int i, int which) {
        float[] p = requestsPanel();
        float y = p[1] + 40 + i * 56 + 12;
        float right = p[0] + p[2] - 14;
        float[] widths = {78, 78, 78};
        float x = right - (widths[0] + widths[1] + widths[2]) - 12;
        for (int j = 0; j < which; j++) x += widths[j] + 6;
        return new float[]{x, y, widths[which], 30};
    }

    /** Everyone online except you, by name. */
    private List<PlayerInfo> pickable() {
        // Compares each entry's profile id with the local player's id to leave the local player
        // out, then sorts by lower-cased name. It returns an empty list when any of the needed
        // game objects is missing.
        List<PlayerInfo> out = new ArrayList<>();
        if (f_96541_ == null || f_96541_.m_91403_() == null || f_96541_.f_91074_ == null) return out;
        for (PlayerInfo info : f_96541_.m_91403_().m_105142_()) {
            if (!info.m_105312_().getId().equals(f_96541_.f_91074_.m_20148_())) out.add(info);
        }
        out.sort(Comparator.comparing(p -> p.m_105312_().getName().toLowerCase(Locale.ROOT)));
        // At most eight rows: the picker does not scroll.
        return out.subList(0, Math.min(8, out.size()));
    }

    /**
     * Anchored 6 units above Give (5) when picking is true, and above Share (4) otherwise, growing
     * upward by 30 per person. At least one row is reserved so the "nobody" message fits.
     */
    private float[] pickerRect() {
        float[] anchor = ghostRect(Boolean.TRUE.equals(picking) ? 5 : 4);
        float[] d = detailRect();
        int rows = Math.max(1, pickable().size());
        float h = 40 + rows * 30;
        return new float[]{d[0] + 16, anchor[1] - 6 - h, d[2] - 32, h};
    }

    /**
     * Rows start 34 units below the picker's top, under its heading, and are 30 apart. The click
     * handler tests the same rows, so drawing and hit-testing stay in step.
     */
    private float[] pickRow(int i) {
        float[] p = pickerRect();
        return new float[]{p[0] + 6, p[1] + 34 + i * 30, p[2] - 12, 28};
    }

    // modal ---------------------------------------------------------------

    private float[] modalRect() {
        // A fixed 400 by 140 box centred on the canvas.
        float w = 400, h = 140;
        return new float[]{canvas.width() / 2f - w / 2, canvas.height() / 2f - h / 2, w, h};
    }

    /**
     * Splits the inner width evenly among count buttons with 8 between. For example, with three
     * buttons each is (400 - 32 - 16) / 3, about 117.3 wide. Index 0 is leftmost and is the one
     * Enter triggers through answerModal(0).
     */
    private float[] modalButton(int i, int count) {
        float[] m = modalRect();
        float w = (m[2] - 32 - 8 * (count - 1)) / count;
        return new float[]{m[0] + 16 + i * (w + 8), m[1] + m[3] - 46, w, 32};
    }

    // ------------------------------------------------------------------ paint

    @Override
    public void m_88315_(GuiGraphics g, int sx, int sy, float pt) {
        // dt is the frame time in milliseconds, capped at 100, so after a stall the clocks jump at
        // most a tenth of a second.
        long now = System.nanoTime();
        float dt = Math.min(100, (now - lastFrameNanos) / 1_000_000f);
        lastFrameNanos = now;
        seconds += dt / 1000f;

        // Refits the canvas to the current f_96543_ and f_96544_ on every frame, so each rectangle
        // below reflects the present size.
        canvas.fit(f_96543_, f_96544_);
        // The clip being played is the share preview when one is active, otherwise the selected
        // local card.
        Card sel = previewing != null ? previewCard() : card(selected);
        // clipTime advances only while playing, not scrubbing, and with a positive duration. It
        // wraps with %: for example, 1.95 + 0.1 on a 2.0 s clip gives 0.05.
        if (sel != null && playing && !scrubbing && sel.clip().getDuration() > 0)
            clipTime = (clipTime + dt / 1000f) % sel.clip().getDuration();
        if (bannerMillis > 0) bannerMillis -= dt;

        // Mouse position converted to virtual units. When a modal is open the painters underneath
        // get -1, -1, so no hover shows, while the modal itself gets the real position.
        double mx = canvas.vx(sx), my = canvas.vy(sy);
        // While a modal is open, nothing underneath lights up on hover.
        double hx = modal == null ? mx : -1, hy = modal == null ? my : -1;

        // A full-window clear in screen pixels, drawn before the pose is scaled to virtual units.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0B0C10);
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_85841_(canvas.scale(), canvas.scale(), 1f);

        // Drawing order sets the layering: each later call paints over the earlier ones, and the
        // modal comes last.
        drawGrid(g, hx, hy, dt);   // first: the head and titlebar sit on top of it
        drawModes(g, hx, hy);
        drawHeader(g, hx, hy, dt);
        drawDetail(g, hx, hy, dt);
        drawBanner(g);
        // Only drawModal receives the real mouse position, so its buttons light on hover while
        // everything behind stays unlit.
        if (modal != null) drawModal(g, mx, my);

        ps.m_85849_();
    }

    /**
     * Per-key hover animation: v moves toward 1 while on and toward 0 while off, by dt /
     * Tokens.FADE_MS per frame. It returns the smoothstep v²(3 - 2v), so v = 0.5 gives 0.5 and v =
     * 0.25 gives about 0.16. Keys used include "new", "open", "baselines", "filter<i>" and
     * "card:<key>".
     */
    private float fade(String key, boolean on, float dt) {
        float v = fades.getOrDefault(key, 0f);
        float step = dt / Tokens.FADE_MS;
        v = on ? Math.min(1, v + step) : Math.max(0, v - step);
        fades.put(key, v);
        return v * v * (3 - 2 * v);
    }

    // modes ---------------------------------------------------------------

    private void drawModes(GuiGraphics g, double mx, double my) {
        // The tab bar background is repainted across the full width, covering any grid content
        // scrolled behind it.
        VirtualCanvas.fill(g, 0, 0, canvas.width(), MODES_H, 0xFF0B0C10);
        VirtualCanvas.fill(g, 0, MODES_H - 1, canvas.width(), 1, 0xFF1F2027);
        int a = Tokens.ACCENT_LIBRARY;
        VirtualCanvas.glow(g, MARGIN - 8, 10, 20, 20, VirtualCanvas.alpha(a, 85), 8);
        VirtualCanvas.fill(g, MARGIN - 8, 10, 20, 20, a);
        canvas.textCentred(g, "A", MARGIN + 2, MODES_H / 2f + 0.5f, 12, 0xFF0B0B0F);
        // The LIBRARY tab is always the lit one here, with an accent underline 2 units tall.
        for (int i = 0; i < TABS.length; i++) {
            float[] r = tabRect(i);
            boolean on = TABS[i] == EditorMode.LIBRARY, hov = VirtualCanvas.in(r, mx, my);
            canvas.textCentred(g, TAB_NAMES[i], r[0] + r[2] / 2, MODES_H / 2f, 13,
                on ? 0xFFE6E6EA : hov ? 0xFF9A9AA4 : 0xFF6E6E78);
            if (on) VirtualCanvas.fill(g, r[0], MODES_H - 2, r[2], 2, a);
        }
    }

    // header ---------------------------------------------------------------

    private void drawHeader(GuiGraphics g, double mx, double my, float dt) {
        // Title and count are centred on the header band. The count reads "1 clip" or "N clips"
        // from the size of all, not shown.
        float mid = HEAD_Y + HEAD_H / 2;
        float w = canvas.text(g, "Library", MARGIN, mid, 26, 0xFFE6E6EA);
        // The count text starts 10 units after the title width that canvas.text just returned.
        canvas.text(g, all.size() + (all.size() == 1 ? " clip" : " clips"),
            MARGIN + w + 10, mid + 4, 12, 0xFF6E6E78);

        float[] s = searchRect();
        VirtualCanvas.fill(g, s, 0xFF12131B);
        VirtualCanvas.outline(g, s, searching ? Tokens.ACCENT_LIBRARY : 0xFF26272F);
        VirtualCanvas.magnifier(g, s[0] + 9, s[1] + 8, 0xFF6E6E78);
        // The caret blinks while the field has focus.
        boolean caret = searching && (int) (seconds * 2) % 2 == 0;
        // The placeholder shows only when the query is empty and the field is unfocused. Otherwise
        // the query is ellipsized to the field width less 44, and the caret is drawn just past the
        // visible text.
        if (query.isEmpty() && !searching)
            canvas.text(g, "Search your clips", s[0] + 30, s[1] + s[3] / 2, 12, 0xFF6E6E78);
        else {
            String visibleQuery = canvas.ellipsize(query, 12, s[2] - 44);
            float tw = canvas.text(g, visibleQuery, s[0] + 30, s[1] + s[3] / 2, 12, 0xFFE6E6EA);
            if (caret) VirtualCanvas.fill(g, s[0] + 31 + tw, s[1] + 8, 1, s[3] - 16, 0xFFE6E6EA);
        }

        // Filters: the active one is lit.
        for (int i = 0; i < FILTERS.length; i++) {
            // The selected filter keeps a fixed fill, and the others blend toward a lighter fill
            // by their hover fade.
            float[] r = filterRect(i);
            boolean on = filter == i;
            float h = fade("filter" + i, VirtualCanvas.in(r, mx, my), dt);
            VirtualCanvas.fill(g, r, on ? 0xFF1A1B26 : VirtualCanvas.mix(0xFF0B0C10, 0xFF12131B, h));
            VirtualCanvas.outline(g, r, on ? 0xFF2A2B3D : 0xFF1F2027);
            canvas.textCentred(g, FILTERS[i], r[0] + r[2] / 2, r[1] + r[3] / 2, 11,
                on ? 0xFFE6E6EA : 0xFF6E6E78);
        }

        // Share requests: only once something is waiting, so it is never a menu
        // you open to find it empty. It sits left of Sort.
        float[] rq = requestsRect();
        // The button's badge count and its existence both come from ShareClient.waiting(), so it
        // appears only while that list is non-empty.
        if (rq != null) {
            boolean over = VirtualCanvas.in(rq, mx, my);
            int a = Tokens.ACCENT_LIBRARY;
            VirtualCanvas.fill(g, rq, requestsOpen || over
                ? VirtualCanvas.alpha(a, 42) : VirtualCanvas.alpha(a, 20));
            VirtualCanvas.outline(g, rq, a);
            canvas.text(g, "Share requests", rq[0] + 10, rq[1] + rq[3] / 2, 11, 0xFFE6E6EA);
            String n = String.valueOf(ShareClient.waiting().size());
            float bx = rq[0] + rq[2] - 20;
            VirtualCanvas.fill(g, bx, rq[1] + 6, 14, rq[3] - 12, a);
            canvas.textCentred(g, n, bx + 7, rq[1] + rq[3] / 2, 10, 0xFF0B0B0F);
        }

        // Sort sits just left of the baselines button.
        float[] so = sortRect();
        VirtualCanvas.fill(g, so, 0xFF12131B);
        VirtualCanvas.outline(g, so, VirtualCanvas.in(so, mx, my) ? 0xFF2A2B3D : 0xFF26272F);
        canvas.textCentred(g, byName ? "Name ▾" : "Recent ▾", so[0] + so[2] / 2, so[1] + so[3] / 2,
            11, 0xFF9A9AA4);

        // Baselines jump: the idling figure on an accent gradient.
        float[] b = baselinesRect();
        // The hover fade raises the gradient's opening alpha from 41 up to 61 and blends the
        // outline from faint toward full accent.
        float h = fade("baselines", VirtualCanvas.in(b, mx, my), dt);
        int a = Tokens.ACCENT_LIBRARY;
        VirtualCanvas.hgrad(g, b[0], b[1], b[2], b[3],
            VirtualCanvas.alpha(a, (int) (41 + 20 * h)), VirtualCanvas.alpha(a, 10));
        VirtualCanvas.outline(g, b, VirtualCanvas.mix(
            VirtualCanvas.alpha(a, 112), a, h));
        VirtualCanvas.fill(g, b[0] + 6, b[1] + 3, 24, 28, 0xFF1A1B26);
        // Passing null as the pose lets the actor fall back to the game's own animation, so this
        // small figure idles. The tile is 24 by 28 and the figure is drawn at size 13.
        figure(g, b[0] + 18, b[1] + 30, 13, null, 20);
        canvas.text(g, "Baselines", b[0] + 38, b[1] + 11, 12, 0xFFE6E6EA);
        // The count of local baseline choices set against the count of all registered roles.
        int yours = LocalBaselines.choices().size();
        canvas.text(g, yours + " of " + RoleRegistry.all().size() + " yours  →",
            b[0] + 38, b[1] + 24, 10, a);
    }

    // grid -----------------------------------------------------------------

    private void drawGrid(GuiGraphics g, double mx, double my, float dt) {
        // The scissor band reaches 16 units beyond the grid on each side, converted to screen
        // pixels by canvas.scale(). The call after the loop ends it before the popover is drawn.
        float top = GRID_TOP, bottom = gridBottom();
        // Clip the cards to the grid band so a scrolled card never paints
        // over the header.
        g.m_280588_(0, (int) ((top - 16) * canvas.scale()),
            f_96543_, (int) Math.ceil((bottom + 16) * canvas.scale()));
        // Hover on cards applies only while the pointer is inside the grid band. This stops the
        // part of a card peeking into the header margin from lighting up.
        boolean overGrid = my >= top && my < bottom && mx < MARGIN + gridW();
        // The loop runs to shown.size() inclusive because index 0 is the "new" card. Cards fully
        // above or below the band are skipped before any drawing.
        for (int i = 0; i <= shown.size(); i++) {
            float[] r = cardRect(i);
            if (r[1] + r[3] < top || r[1] > bottom) continue;   // off screen
            boolean hov = overGrid && VirtualCanvas.in(r, mx, my);
            if (i == 0) drawNewCard(g, r, hov, dt);
            else drawCard(g, i, shown.get(i - 1), r, hov, mx, my, dt);
        }
        g.m_280618_();
        // The popover sits on top of the cards, outside the scissor.
        if (requestsOpen) drawRequests(g, mx, my);

        // The message appears only when clips exist but none pass the filter. It sits just right
        // of the "new" card in the first row.
        if (shown.isEmpty() && !all.isEmpty())
            canvas.text(g, "Nothing matches.", MARGIN + cardW() + GAP + 10, top + 40, 12, 0xFF6E6E78);
    }

    private void drawNewCard(GuiGraphics g, float[] r, boolean hov, float dt) {
        // The dashes are 4 long every 8 units. The last dash on each side is trimmed with Math.min
        // so it never runs past the card's edge.
        float h = fade("new", hov, dt);
        // A dashed outline.
        for (float x = r[0]; x < r[0] + r[2]; x += 8) {
            VirtualCanvas.fill(g, x, r[1], Math.min(4, r[0] + r[2] - x), 1, 0xFF2A2B3D);
            VirtualCanvas.fill(g, x, r[1] + r[3] - 1, Math.min(4, r[0] + r[2] - x), 1, 0xFF2A2B3D);
        }
        for (float y = r[1]; y < r[1] + r[3]; y += 8) {
            VirtualCanvas.fill(g, r[0], y, 1, Math.min(4, r[1] + r[3] - y), 0xFF2A2B3D);
            VirtualCanvas.fill(g, r[0] + r[2] - 1, y, 1, Math.min(4, r[1] + r[3] - y), 0xFF2A2B3D);
        }
        // The plus sign is two 2-unit bars crossing at the centre of a 44-unit box whose fill and
        // outline brighten with the hover fade.
        float cx = r[0] + r[2] / 2;
        float[] plus = {cx - 22, r[1] + 78, 44, 44};
        VirtualCanvas.fill(g, plus, VirtualCanvas.mix(0xFF0B0C10, 0xFF1A1B26, h));
        VirtualCanvas.outline(g, plus, VirtualCanvas.mix(0xFF2A2B3D, Tokens.ACCENT_LIBRARY, h));
        VirtualCanvas.fill(g, cx - 7, r[1] + 99, 14, 2, 0xFF9A9AA4);
        VirtualCanvas.fill(g, cx - 1, r[1] + 93, 2, 14, 0xFF9A9AA4);
        canvas.textCentred(g, "New clip", cx, r[1] + 140, 13, 0xFF9A9AA4);
        canvas.textCentred(g, "starts in Animate", cx, r[1] + 158, 10, 0xFF6E6E78);
    }

    private void drawCard(GuiGraphics g, int i, Card c, float[] r, boolean hov,
                          double mx, double my, float dt) {
        // A selected card holds its hover fade at full, so it stays lit when the pointer leaves.
        boolean sel = c.key().equals(selected);
        float h = fade("card:" + c.key(), hov || sel, dt);
        int a = Tokens.ACCENT_LIBRARY;

        // The selected card gets an accent halo, ≤14px, never border neon.
        if (sel) VirtualCanvas.glow(g, r[0], r[1], r[2], r[3], VirtualCanvas.alpha(a, 46), 14);

        // The fade is halved here, so even a fully lit card moves only half way toward the lighter
        // fill.
        VirtualCanvas.fill(g, r, VirtualCanvas.mix(0xFF12131B, 0xFF1A1B26, h * 0.5f));

        // The live thumbnail.
        float tx = r[0], ty = r[1];
        VirtualCanvas.vgrad(g, tx + 1, ty + 1, r[2] - 2, TILE_H - 1, 0xFF0B0C10, 0xFF1A1B26);
        float cx = tx + r[2] / 2;
        // Spotlight from overhead, visible at rest so the well reads as a
        // light source rather than a hole.
        VirtualCanvas.radial(g, cx, ty + TILE_H - 26, 90, 40,
            (hov || sel) ? a : 0xFFE6E6EA,
            (hov || sel) ? 36 : 16);
        VirtualCanvas.ellipse(g, cx, ty + TILE_H - 25, 55, 11, 0xFF07060B);
        if (hov || sel) {
            VirtualCanvas.ring(g, cx, ty + TILE_H - 25, 55, 11, 56.5f, 12.5f,
                VirtualCanvas.alpha(a, (int) (192f * h)),
                VirtualCanvas.alpha(a, (int) (96f * h)));
        }
        // The thumbnail figure is drawn at size 52, turned 24 degrees, using a pose from
        // thumbPose, which advances that card's clock only while the card is hovered.
        figure(g, cx, ty + TILE_H - 22, 52, thumbPose(c, hov, dt), -24);

        // Baseline chips, top-left, in the accent.
        float bx = tx + 8;
        // One accent chip per baseline role that uses this clip, laid left to right, each its
        // spaced-text width plus 10. Long role lists simply run on across the tile.
        for (String role : rolesOf(c.key())) {
            String t = role.toUpperCase(Locale.ROOT);
            float bw = canvas.spacedWidth(t, 8, 0.12f) + 10;
            VirtualCanvas.fill(g, bx, ty + 8, bw, 14, a);
            canvas.spaced(g, t, bx + 5, ty + 15, 8, 0.12f, 0xFF0B0B0F);
            bx += bw + 4;
        }

        // Hover actions: top-right, the universal file-manager trio.
        if (hov && modal == null) {
            // The three buttons appear only while the card is hovered and no modal is open. Index
            // 2 (delete) takes the warning colour under the pointer.
            for (int action = 0; action < 3; action++) {
                float[] ar = actionRect(i, action);
                boolean over = VirtualCanvas.in(ar, mx, my);
                VirtualCanvas.fill(g, ar, over ? 0xFF1A1B26 : VirtualCanvas.alpha(0xFF12131B, 230));
                VirtualCanvas.outline(g, ar, over
                    ? (action == 2 ? 0xFFFF8A5B : 0xFF2A2B3D) : 0xFF2E2F37);
                icon(g, action, ar[0] + 11, ar[1] + 11, over
                    ? (action == 2 ? 0xFFFF8A5B : 0xFFE6E6EA) : 0xFF9A9AA4);
            }
        }

        // Info: the name above the small, muted meta line.
        float infoY = ty + TILE_H;
        // Only the selected card tints its info strip. The gradient fills the 72-unit strip below
        // the thumbnail.
        if (sel) VirtualCanvas.hgrad(g, tx + 1, infoY, r[2] - 2, CARD_H - TILE_H - 1,
            VirtualCanvas.alpha(a, 31), VirtualCanvas.alpha(a, 5));
        canvas.text(g, canvas.ellipsize(c.display(), 14, r[2] - 24), tx + 12, infoY + 22, 14, 0xFFE6E6EA);
        // Meta line: duration to two decimals, then "loop" or "once". For example, 1.5 s on a
        // one-shot reads "1.50 s · once".
        String meta = String.format(Locale.ROOT, "%.2f s · %s",
            c.clip().getDuration(), c.clip().isLoop() ? "loop" : "once");
        canvas.text(g, meta, tx + 12, infoY + 44, 11, 0xFF6E6E78);

        // Sharing state, only when there is something to say.
        String status = ShareClient.statusOf(c.key());
        if (status != null)
            canvas.text(g, canvas.ellipsize(status, 10, r[2] - 24), tx + 12, infoY + 60, 10, a);

        // The outline is the accent while selected. Otherwise it blends with the hover fade.
        VirtualCanvas.outline(g, r, sel ? a : VirtualCanvas.mix(
            0xFF1F2027, 0xFF2A2B3D, h));
    }

    /** Vector glyphs, so they stay crisp at fractional virtual coordinates. */
    private static void icon(GuiGraphics g, int which, float cx, float cy, int c) {
        // which is the action index from actionRect: 0 draws a pencil, 1 two overlapping squares,
        // and any other value a cross. All are drawn as lines and outlines, not text.
        switch (which) {
            case 0 -> {   // pencil
                VirtualCanvas.line(g, cx - 4, cy + 4, cx + 3, cy - 3, 2.2f, c);
                VirtualCanvas.fill(g, cx - 5, cy + 4, 2, 2, c);
            }
            case 1 -> {   // two squares
                VirtualCanvas.outline(g, new float[]{cx - 5, cy - 2, 7, 7}, c);
                VirtualCanvas.outline(g, new float[]{cx - 2, cy - 5, 7, 7}, c);
            }
            default -> {  // a cross
                VirtualCanvas.line(g, cx - 4, cy - 4, cx + 4, cy + 4, 1.6f, c);
                VirtualCanvas.line(g, cx - 4, cy + 4, cx + 4, cy - 4, 1.6f, c);
            }
        }
    }

    // detail ---------------------------------------------------------------

    private void drawDetail(GuiGraphics g, double mx, double my, float dt) {
        // Paints the right panel for the share preview if one is active, else for the selected
        // card. When neither exists only a hint is shown, and it returns before any stage or
        // button is drawn.
        float[] d = detailRect();
        int a = Tokens.ACCENT_LIBRARY;
        VirtualCanvas.vgrad(g, d[0], d[1], d[2], d[3], 0xFF12131B, 0xFF0B0C10);

        // The preview flag decides which labels, button set and "used as" text appear further
        // down.
        boolean preview = previewing != null;
        Card sel = preview ? previewCard() : card(selected);
        if (sel == null) {
            VirtualCanvas.outline(g, d, 0xFF2A2B3D);
            canvas.textCentred(g, all.isEmpty() ? "No clips yet" : "Choose a clip",
                d[0] + d[2] / 2, d[1] + 120, 13, 0xFF6E6E78);
            if (all.isEmpty())
                canvas.textCentred(g, "Make one in Animate, and save it.",
                    d[0] + d[2] / 2, d[1] + 140, 11, 0xFF6E6E78);
            return;
        }

        // Stage: the thumbnail's treatment, enlarged.
        float[] s = dStageRect();
        float sx = s[0] + s[2] / 2;
        // A trapezoid of light that widens from 36 units at the stage top to 240 at its floor,
        // fading from clear to a faint accent.
        VirtualCanvas.quad(g, sx - 18, s[1], sx + 18, s[1], sx + 120, s[1] + s[3], sx - 120, s[1] + s[3],
            VirtualCanvas.alpha(a, 0), VirtualCanvas.alpha(a, 0),
            VirtualCanvas.alpha(a, 26), VirtualCanvas.alpha(a, 26));
        VirtualCanvas.ellipse(g, sx, s[1] + s[3] - 50, 100, 22, 0xFF17181F);
        // The tread: an accent ring with a feathered bloom.
        VirtualCanvas.ring(g, sx, s[1] + s[3] - 50, 100, 22, 101.5f, 23.5f, a, VirtualCanvas.alpha(a, 128));
        VirtualCanvas.ring(g, sx, s[1] + s[3] - 50, 101.5f, 23.5f, 116, 34,
            VirtualCanvas.alpha(a, 64), VirtualCanvas.alpha(a, 0));
        // The detail figure shows the current clipTime. poseAt returns null for a clip of zero
        // length, and the actor then idles.
        figure(g, sx, s[1] + s[3] - 46, 86, poseAt(sel.clip(), clipTime), -18);
        VirtualCanvas.fill(g, s[0], s[1] + s[3] - 1, s[2], 1, 0xFF1F2027);

        // Play and scrub, drawn large for a read-only stage.
        float[] pr = playRect();
        VirtualCanvas.fill(g, pr, a);
        if (playing) {
            VirtualCanvas.fill(g, pr[0] + 9, pr[1] + 8, 3, 10, 0xFF0B0B0F);
            VirtualCanvas.fill(g, pr[0] + 14, pr[1] + 8, 3, 10, 0xFF0B0B0F);
        } else VirtualCanvas.triangle(g, pr[0] + 10, pr[1] + 7, pr[0] + 10, pr[1] + 19,
            pr[0] + 19, pr[1] + 13, 0xFF0B0B0F);
        float[] sc = scrubRect();
        // len is kept at least 0.001 so the progress fraction clipTime / len never divides by
        // zero.
        float len = Math.max(0.001f, sel.clip().getDuration());
        VirtualCanvas.fill(g, sc[0], sc[1] + 3, sc[2], 4, 0xFF2A2B3D);
        VirtualCanvas.fill(g, sc[0], sc[1] + 3, sc[2] * (clipTime / len), 4, a);

        float x = d[0] + 16, y = bodyY();

        // Name: 20px, inline-editable on F2; while renaming the field is drawn.
        if (renaming != null) {
            float[] field = {x - 4, y - 2, d[2] - 24, 28};
            VirtualCanvas.fill(g, field, 0xFF12131B);
            VirtualCanvas.outline(g, field, a);
            float tw = canvas.text(g, renaming, x, y + 12, 18, 0xFFE6E6EA);
            if ((int) (seconds * 2) % 2 == 0)
                VirtualCanvas.fill(g, x + tw + 1, y + 2, 1, 20, 0xFFE6E6EA);
        } else canvas.text(g, canvas.ellipsize(sel.display(), 20, d[2] - 32), x, y + 12, 20, 0xFFE6E6EA);

        // When it was saved, or for a share the sender and the time left to answer.
        canvas.text(g, preview
                ? "Shared by " + previewing.from() + " · expires in " + previewing.minutesLeft() + " min"
                : savedAgo(sel.modified()), x, y + 34, 11,
            preview ? a : 0xFF6E6E78);

        // Six stats: the numbers that tell you what the clip costs and does.
        String[] labels = {"LENGTH", "KEYS", "BONES", "PLAYS", "EVENTS", "RIG"};
        // Six values in the same order as labels. BONES counts only tracks that have keyframes
        // (see bones()). RIG is always the literal "Humanoid".
        String[] values = {
            String.format(Locale.ROOT, "%.2f s", sel.clip().getDuration()),
            String.valueOf(sel.clip().getTotalKeyframeCount()),
            String.valueOf(bones(sel.clip())),
            sel.clip().isLoop() ? "Loop" : "Once",
            String.valueOf(sel.clip().getEvents().size()),
            "Humanoid"};
        // statRect places these left to right, then onto a second row after three.
        for (int i = 0; i < 6; i++) {
            float[] r = statRect(i);
            VirtualCanvas.fill(g, r, 0xFF12131B);
            VirtualCanvas.outline(g, r, 0xFF1F2027);
            canvas.spaced(g, labels[i], r[0] + 9, r[1] + 12, 8, 0.16f, 0xFF6E6E78);
            canvas.text(g, values[i], r[0] + 9, r[1] + 28, 13, 0xFFE6E6EA);
        }

        // USED AS: the baselines this clip fills, from the local table.
        float uy = statRect(5)[1] + 40 + 12;
        // A share preview is not yours yet: answering the roles question from
        // your own table would be wrong.
        List<String> roles = preview ? List.of() : rolesOf(sel.key());
        // A preview only says whether a clip with the same motion already exists locally, judged
        // by ShareClient.sameMotion.
        if (preview) {
            canvas.text(g, alreadyHave(sel.clip()) ? "You already have this clip"
                : "Not in your Library yet", x, uy, 11, 0xFF9A9AA4);
        } else if (roles.isEmpty()) {
            canvas.text(g, "Not in use as a baseline", x, uy, 11, 0xFF6E6E78);
        } else {
            float ux = x + canvas.text(g, "In use as", x, uy, 11, 0xFF9A9AA4) + 6;
            for (String role : roles) {
                float rw = canvas.textWidth(role, 11) + 14;
                VirtualCanvas.fill(g, ux, uy - 9, rw, 18, VirtualCanvas.alpha(a, 26));
                VirtualCanvas.outline(g, new float[]{ux, uy - 9, rw, 18}, VirtualCanvas.alpha(a, 0x80));
                canvas.text(g, role, ux + 7, uy, 11, a);
                ux += rw + 4;
            }
        }

        // Open in Animate (Accept for a share): the accent button, full width.
        float[] o = openRect();
        float oh = fade("open", VirtualCanvas.in(o, mx, my), dt);
        VirtualCanvas.glow(g, o[0], o[1], o[2], o[3], VirtualCanvas.alpha(a, (int) (0x30 + 0x30 * oh)), 12);
        VirtualCanvas.vgrad(g, o[0], o[1], o[2], o[3], VirtualCanvas.mix(a, 0xFFFFFFFF, 0.18f + 0.1f * oh), a);
        String openLabel = preview ? "Accept" : "Open in Animate";
        float lw = canvas.textWidth(openLabel, 14);
        float kw = canvas.spacedWidth("ENTER", 7, 0.1f) + 10;
        // Centres the label and the ENTER key cap together: the free width is split either side of
        // label width + 8 + key width.
        float lx = o[0] + (o[2] - lw - 8 - kw) / 2;
        canvas.text(g, openLabel, lx, o[1] + o[3] / 2, 14, 0xFF0B0B0F);
        float[] key = {lx + lw + 8, o[1] + o[3] / 2 - 8, kw, 16};
        VirtualCanvas.outline(g, key, VirtualCanvas.alpha(0xFF0B0B0F, 96));
        canvas.spaced(g, "ENTER", key[0] + 5, key[1] + 8, 7, 0.1f, 0xFF0B0B0F);

        // Ghost actions: Use as baseline, Duplicate, Rename, Delete, Share and
        // Give; a preview offers Decline and Back instead.
        String[] ghosts = preview
            ? new String[]{"Decline", "Back to your clips"}
            : new String[]{"Use as baseline…", "Duplicate", renaming != null ? "Save name" : "Rename",
                "Delete", "Share…", "Give…"};
        // A preview draws 2 ghost buttons, a local clip 6 when Give is allowed and 5 when not.
        // ghostRect stretches the Share button across the row in the 5 case.
        int count = preview ? 2 : (canGive() ? 6 : 5);
        for (int i = 0; i < count; i++) {
            float[] r = ghostRect(i);
            boolean over = VirtualCanvas.in(r, mx, my);
            // The danger button is Decline (0) in a preview and Delete (3) otherwise, and it is
            // outlined and labelled in the warning colour.
            boolean danger = preview ? i == 0 : i == 3;
            VirtualCanvas.fill(g, r, over ? 0xFF1A1B26 : 0xFF12131B);
            VirtualCanvas.outline(g, r, danger ? (over ? 0xFFFF8A5B
                : VirtualCanvas.mix(0xFF2A2B3D, 0xFFFF8A5B, 0.35f)) : (over ? 0xFF2A2B3D : 0xFF2E2F37));
            canvas.textCentred(g, ghosts[i], r[0] + r[2] / 2, r[1] + r[3] / 2, 12,
                danger ? 0xFFFF8A5B : over ? 0xFFE6E6EA : 0xFF9A9AA4);
        }

        // The panel's own border closes its full height, so Share and Give sit
        // inside the frame instead of floating under it.
        VirtualCanvas.outline(g, d, 0xFF2A2B3D);
        // The picker draws only for a local clip with picking set. It is painted after the panel
        // outline so it sits over the ghost buttons.
        if (picking == null || preview) return;
        drawPicker(g, mx, my);
    }

    /** A share preview has no local file: the delivered clip if cached, else a placeholder. */
    private Card previewCard() {
        AnimationClip clip = ClientDelivery.cached(previewing.hash());
        if (clip == null) {
            // Not delivered yet: a keyless stand-in with the share's own name,
            // length and loop flag.
            clip = new AnimationClip("…", previewing.name(),
                Math.max(0.05f, previewing.seconds()), 20f, previewing.loop());
        }
        // The key is prefixed "share:" with modified time 0.
        return new Card("share:" + previewing.id(), clip, 0);
    }

    /** Same motion, whatever you named it. */
    private boolean alreadyHave(AnimationClip clip) {
        // Matches by motion through ShareClient.sameMotion, not by key or name, so a renamed copy
        // of the same clip still counts as already had.
        for (Card c : all) if (ShareClient.sameMotion(c.clip(), clip)) return true;
        return false;
    }

    private void drawRequests(GuiGraphics g, double mx, double my) {
        List<ShareClient.Waiting> list = ShareClient.waiting();
        float[] p = requestsPanel();
        int a = Tokens.ACCENT_LIBRARY;
        VirtualCanvas.glow(g, p[0], p[1], p[2], p[3], VirtualCanvas.alpha(0xFF000000, 128), 18);
        VirtualCanvas.fill(g, p, 0xFF12131B);
        VirtualCanvas.outline(g, p, a);
        canvas.spaced(g, "SHARE REQUESTS", p[0] + 14, p[1] + 20, 9, 0.16f, 0xFF6E6E78);

        // Reached only when the list empties while the popover is open. requestsPanel reserves
        // room for one row, so the message fits.
        if (list.isEmpty()) {
            canvas.text(g, "Nothing waiting.", p[0] + 14, p[1] + 64, 12, 0xFF6E6E78);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            ShareClient.Waiting w = list.get(i);
            float y = p[1] + 40 + i * 56;
            // Rows are matched to the preview by id. A lit row shows "Previewing" and an accent
            // fill.
            boolean lit = previewing != null && previewing.id() == w.id();
            VirtualCanvas.fill(g, p[0] + 6, y, p[2] - 12, 52,
                lit ? VirtualCanvas.alpha(a, 26) : 0xFF0B0C10);
            // Each row shows the sender's face, name and a summary line of name, length, loop flag
            // and minutes left. The summary is ellipsized to leave 330 units for the buttons.
            face(g, w.from(), p[0] + 16, y + 10, 32);
            canvas.text(g, w.from(), p[0] + 58, y + 16, 12, 0xFFE6E6EA);
            String what = "\"" + w.name() + "\"  ·  "
                + String.format(Locale.ROOT, "%.2f s", w.seconds())
                + "  ·  " + (w.loop() ? "Loop" : "Once")
                + "  ·  expires in " + w.minutesLeft() + " min";
            canvas.text(g, canvas.ellipsize(what, 11, p[2] - 330),
                p[0] + 58, y + 34, 11, 0xFF9A9AA4);

            // Preview · Accept · Decline.
            String[] labels = {lit ? "Previewing" : "Preview", "Accept", "Decline"};
            for (int which = 0; which < 3; which++) {
                float[] r = requestButton(i, which);
                boolean over = VirtualCanvas.in(r, mx, my);
                boolean primary = which == 1;
                VirtualCanvas.fill(g, r, primary
                    ? (over ? VirtualCanvas.mix(a, 0xFFFFFFFF, 0.2f) : a)
                    : (over ? 0xFF1A1B26 : 0xFF12131B));
                VirtualCanvas.outline(g, r, primary ? a
                    : (which == 2 && over ? 0xFFFF8A5B : 0xFF2E2F37));
                canvas.textCentred(g, labels[which], r[0] + r[2] / 2, r[1] + r[3] / 2, 11,
                    primary ? 0xFF0B0B0F : which == 2 ? 0xFFFF8A5B : 0xFF9A9AA4);
            }
        }
    }

    /** A player's head, or a plain square when they are not in the player list. */
    private void face(GuiGraphics g, String name, float x, float y, float size) {
        // Looks the sender up by name through m_104938_ on the connection. With no connection or
        // no match a plain 32-unit square stands in.
        ClientPacketListener conn =
            f_96541_ == null ? null : f_96541_.m_91403_();
        PlayerInfo info =
            conn == null ? null : conn.m_104938_(name);
        if (info == null) { VirtualCanvas.fill(g, x, y, size, size, 0xFF2A2B3D); return; }
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x, y, 0);
        // The face is drawn at 8 units and scaled by size / 8, so size 32 gives a factor of 4,
        // positioned at the translated origin.
        ps.m_85841_(size / 8f, size / 8f, 1f);
        PlayerFaceRenderer.m_280354_(g, info.m_105337_(), 0, 0, 8);
        ps.m_85849_();
    }

    private void drawPicker(GuiGraphics g, double mx, double my) {
        // picking true means give and false means share, which changes the heading and which rule
        // pickBlocked applies.
        boolean give = Boolean.TRUE.equals(picking);
        float[] p = pickerRect();
        int a = Tokens.ACCENT_LIBRARY;
        VirtualCanvas.glow(g, p[0], p[1], p[2], p[3], VirtualCanvas.alpha(0xFF000000, 0x90), 16);
        VirtualCanvas.fill(g, p, 0xFF12131B);
        VirtualCanvas.outline(g, p, a);
        canvas.spaced(g, give ? "GIVE TO" : "SHARE WITH", p[0] + 12, p[1] + 18, 9, 0.16f, 0xFF6E6E78);

        // Say why nobody can be picked, when nobody can.
        String why = pickBlocked(give);
        List<PlayerInfo> people = pickable();
        // A blocking rule takes precedence over an empty player list, and either one replaces the
        // rows, so no row can be picked.
        if (why != null || people.isEmpty()) {
            canvas.text(g, why != null ? why : "Nobody else is online",
                p[0] + 12, p[1] + 50, 11, 0xFF9A9AA4);
            return;
        }
        for (int i = 0; i < people.size(); i++) {
            float[] r = pickRow(i);
            boolean over = VirtualCanvas.in(r, mx, my);
            VirtualCanvas.fill(g, r, over ? 0xFF1A1B26 : 0xFF12131B);
            face(g, people.get(i).m_105312_().getName(), r[0] + 6, r[1] + 6, 16);
            canvas.text(g, people.get(i).m_105312_().getName(), r[0] + 30, r[1] + r[3] / 2,
                12, over ? 0xFFE6E6EA : 0xFF9A9AA4);
        }
    }

    /** The rule this send would break, or null if it may go. */
    private String pickBlocked(boolean give) {
        // A server without Arc blocks both share and give. Only sharing is blocked by the server
        // policy, and a missing policy (null) blocks nothing.
        if (!ArcServerStatus.serverHasArc()) return "Sharing works on servers with Arc";
        ServerPolicy pol = ArcServerStatus.policy();
        if (!give && pol != null && !pol.sharing()) return "Sharing is off on this server";
        return null;
    }

    /** A request was answered somewhere, or the mailbox otherwise changed. */
    public void sharesChanged() {
        // contains() on the waiting list decides whether the preview's request is still open.
        // Otherwise the preview closes, and an empty list also closes the popover before the
        // folder is rescanned.
        if (previewing != null && !ShareClient.waiting().contains(previewing)) previewing = null;
        if (ShareClient.waiting().isEmpty()) requestsOpen = false;
        reload();
    }

    /**
     * Counts tracks with at least one keyframe, so empty tracks in the clip's map are not counted
     * as bones.
     */
    private static int bones(AnimationClip c) {
        int n = 0;
        for (BoneTrack t : c.getTracks().values())
            if (!t.getKeyframes().isEmpty()) n++;
        return n;
    }

    private static String savedAgo(long millis) {
        // Elapsed whole seconds, never negative, bucketed by the largest unit. For example, 5400 s
        // gives 5400 / 3600 = 1 and "Saved 1 hour ago", and 59 s gives "Saved just now".
        long s = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (s < 60) return "Saved just now";
        if (s < 3600) { long m = s / 60; return "Saved " + m + (m == 1 ? " minute ago" : " minutes ago"); }
        if (s < 86400) { long h = s / 3600; return "Saved " + h + (h == 1 ? " hour ago" : " hours ago"); }
        long days = s / 86400;
        return "Saved " + days + (days == 1 ? " day ago" : " days ago");
    }

    private void drawBanner(GuiGraphics g) {
        if (banner == null || bannerMillis <= 0) return;
        // Opacity is 1 until the last 300 ms, then falls with time left. For example, 150 ms left
        // gives 0.5. The toast is centred on the grid, not the window.
        float a = Math.min(1, bannerMillis / 300f);
        float w = canvas.textWidth(banner, 12) + 32;
        float x = MARGIN + (gridW() - w) / 2, y = canvas.height() - 60;
        VirtualCanvas.fill(g, x, y, w, 30, VirtualCanvas.alpha(0xFF1A1B26, (int) (0xF0 * a)));
        VirtualCanvas.outline(g, new float[]{x, y, w, 30}, VirtualCanvas.alpha(0xFF2A2B3D, (int) (0xFF * a)));
        canvas.textCentred(g, banner, x + w / 2, y + 15, 12, VirtualCanvas.alpha(0xFFE6E6EA, (int) (0xFF * a)));
    }

    /**
     * Each message replaces any toast still showing and restarts the 2.2 s timer.
     */
    private void say(String message) { banner = message; bannerMillis = 2200; }

    private void drawModal(GuiGraphics g, double mx, double my) {
        // A translucent wash over the whole canvas dims everything behind the modal box.
        VirtualCanvas.fill(g, 0, 0, canvas.width(), canvas.height(), VirtualCanvas.alpha(0xFF0B0C10, 0xB0));
        float[] m = modalRect();
        VirtualCanvas.fill(g, m, 0xFF12131B);
        VirtualCanvas.outline(g, m, 0xFF2A2B3D);

        String[] lines = modalText();
        canvas.text(g, lines[0], m[0] + 16, m[1] + 24, 14, 0xFFE6E6EA);
        canvas.text(g, canvas.ellipsize(lines[1], 11, m[2] - 32), m[0] + 16, m[1] + 48, 11, 0xFF9A9AA4);

        String[] buttons = modalButtons();
        for (int i = 0; i < buttons.length; i++) {
            float[] r = modalButton(i, buttons.length);
            boolean over = VirtualCanvas.in(r, mx, my);
            boolean primary = i == 0;
            // Only the first button of the delete modal is a danger button. In the unsaved-work
            // modal the first button takes the accent.
            boolean danger = "delete".equals(modal) && primary;
            int edge = danger ? 0xFFFF8A5B : primary ? Tokens.ACCENT_LIBRARY : 0xFF2E2F37;
            VirtualCanvas.fill(g, r, over ? 0xFF1A1B26 : 0xFF0B0C10);
            VirtualCanvas.outline(g, r, over ? VirtualCanvas.mix(edge, 0xFFE6E6EA, 0.2f) : edge);
            canvas.textCentred(g, buttons[i], r[0] + r[2] / 2, r[1] + r[3] / 2, 12,
                danger ? 0xFFFF8A5B : primary ? Tokens.ACCENT_LIBRARY : 0xFF9A9AA4);
        }
    }

    private String[] modalText() {
        // The delete text depends on whether the selected clip still backs a baseline, naming
        // those roles. Every other modal value gets the unsaved-work text.
        Card sel = card(selected);
        if ("delete".equals(modal) && sel != null) {
            List<String> roles = rolesOf(sel.key());
            return new String[]{
                "Delete \"" + sel.display() + "\"?",
                roles.isEmpty() ? "It is removed from your Library. This can't be undone."
                    : "It is your " + String.join(", ", roles) + ": that keeps playing until you change it."};
        }
        // Shared by "new" and "open:<key>", since both replace the clip open in Animate.
        return new String[]{
            "Your animation in Animate isn't saved",
            "Opening another replaces it. Save it first, or let it go?"};
    }

    /**
     * Button order matters: answerModal treats 0 as Delete or "Save, then open", 1 as "Don't
     * save", and anything else as Cancel.
     */
    private String[] modalButtons() {
        return "delete".equals(modal)
            ? new String[]{"Delete", "Cancel"}
            : new String[]{"Save, then open", "Don't save", "Cancel"};
    }

    // ------------------------------------------------------------------ the figure

    /**
     * The sample a thumbnail shows this frame. Each card carries its own clock,
     * so a moving collection does not play in perfect unison.
     */
    private Skeleton thumbPose(Card card, boolean moving, float dt) {
        AnimationClip clip = card.clip();
        // A clip of zero or negative length returns null, and so does a NaN length, since !(NaN >
        // 0) is true.
        if (!(clip.getDuration() > 0)) return null;           // no length: the actor idles
        float len = clip.getDuration();
        // Start at a fixed fraction instead of zero: many clips open at rest.
        float t = thumbClocks.getOrDefault(card.key(), len / 3);
        // A new card's clock starts at a third of its length and ticks only while the card is
        // hovered or selected. Otherwise it is saved unchanged, so a card keeps the frame it was
        // left on.
        if (moving) {
            // One-shots get a beat to hold their last frame between plays.
            float period = clip.isLoop() ? len : len + 0.6f;
            t = (t + dt / 1000f) % period;
        }
        // The clock is stored whether or not it moved, keyed by storage key, so each card keeps
        // its own phase.
        thumbClocks.put(card.key(), t);
        Skeleton s = new HumanoidSkeleton();
        // For a one-shot the period is the length plus 0.6 s and t is capped at len. For example,
        // a 1.2 s clip has a 1.8 s period, and from 1.2 to 1.8 it holds the final frame.
        clip.evaluate(Math.min(t, len), s);
        return s;
    }

    /** The detail stage's pose at time t, or null when the clip has no length. */
    private static Skeleton poseAt(AnimationClip clip, float t) {
        // Returns null for a missing clip or one whose length is not positive, which leaves the
        // actor idling.
        if (clip == null || !(clip.getDuration() > 0)) return null;
        Skeleton s = new HumanoidSkeleton();
        // The time is wrapped again by the duration here, so any t gives a valid sample.
        clip.evaluate(t % clip.getDuration(), s);
        return s;
    }

    /**
     * A live figure at virtual (cx, feetY), drawn by the vanilla inventory
     * renderer so it lights and shades like the rest of Minecraft.
     *
     * <p>The actor is re-posed here, per draw, so no earlier figure's pose
     * carries over.</p>
     */
    private void figure(GuiGraphics g, float cx, float feetY, int size, Skeleton p, float yawDegrees) {
        // With no actor, built without a level in m_7856_, nothing is drawn. Callers pass on
        // regardless.
        if (actor == null) return;          // built without a level
        // The yaw is 180 plus the requested turn. The same value is copied into each yaw and
        // previous-yaw field, and pitch is zeroed, so no value left from an earlier figure carries
        // into this draw.
        actor.m_146922_(180f + yawDegrees);
        actor.f_19859_ = actor.m_146908_();
        actor.f_20883_ = actor.f_20884_ = actor.m_146908_();
        actor.f_20885_ = actor.f_20886_ = actor.m_146908_();
        actor.m_146926_(0); actor.f_19860_ = 0;
        // The pose is served through PoseSources, keyed by the actor's uuid;
        // a null pose hands the actor back to the game's own animation.
        drawPose = p;
        // Registered per draw under the actor's uuid: PoseSources.GAME for null, otherwise a
        // supplier that reads drawPose when the pose is needed.
        if (p == null) PoseSources.set(actor.m_20148_(), PoseSources.GAME);
        else PoseSources.set(actor.m_20148_(), () -> drawPose);

        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // The renderer takes whole pixels; carry the fraction in the pose.
        ps.m_252880_(cx - Math.round(cx), feetY - Math.round(feetY), 0);
        // Positions go in as rounded integers and the translate above supplies the rest. For
        // example, cx = 100.6 passes 101 and translates by -0.4.
        InventoryScreen.m_280432_(g, Math.round(cx), Math.round(feetY), size,
            new Quaternionf().rotateZ(3.1415927f),
            null, actor);
        ps.m_85849_();

        // Flush the batch and clear depth so the figure does not occlude
        // whatever is drawn after it.
        g.m_280262_();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean m_6375_(double sx, double sy, int button) {
        // Clicks are resolved in layers and the first match wins: modal, picker, requests popover,
        // header, grid, share preview, then detail panel.
        double mx = canvas.vx(sx), my = canvas.vy(sy);

        // While a modal is open it takes every click. A button answers it, a click outside the box
        // dismisses it, and nothing underneath reacts.
        if (modal != null) {
            String[] buttons = modalButtons();
            for (int i = 0; i < buttons.length; i++) {
                if (VirtualCanvas.in(modalButton(i, buttons.length), mx, my)) { answerModal(i); return true; }
            }
            // Clearing modal without answerModal drops the held action, so nothing is opened,
            // created or deleted.
            if (!VirtualCanvas.in(modalRect(), mx, my)) modal = null;   // click-off cancels
            return true;
        }

        // Sending also closes the picker. A click outside the picker only closes it, and then
        // falls through so the control under the pointer still responds.
        if (picking != null) {
            // A click on a row sends; any click closes the picker, and one
            // inside it goes no further.
            boolean give = picking;
            List<PlayerInfo> people = pickable();
            // While pickBlocked returns a reason, rows are not tested, matching the painted
            // message that replaces them.
            if (pickBlocked(give) == null) {
                for (int i = 0; i < people.size(); i++)
                    if (VirtualCanvas.in(pickRow(i), mx, my)) { send(people.get(i), give); picking = null; return true; }
            }
            picking = null;
            // pickerRect is computed after picking is cleared, so it anchors to the Share button
            // even if Give was open. A Give click that misses that area falls through.
            if (VirtualCanvas.in(pickerRect(), mx, my)) return true;
        }

        // The requests popover is a layer: it eats clicks on itself, and a
        // click off it over the grid only closes it.
        float[] rq = requestsRect();
        // The requests button toggles the popover whenever it is shown, even while the popover is
        // open.
        if (rq != null && VirtualCanvas.in(rq, mx, my)) {
            requestsOpen = !requestsOpen;
            return true;
        }
        // Buttons are tested in row order. Preview switches the detail stage to that share and
        // restarts its time. Accept and Decline go to answer() with accept true only for the
        // middle button.
        if (requestsOpen) {
            List<ShareClient.Waiting> list = ShareClient.waiting();
            for (int i = 0; i < list.size(); i++) {
                ShareClient.Waiting w = list.get(i);
                if (VirtualCanvas.in(requestButton(i, 0), mx, my)) {
                    previewing = w; clipTime = 0; playing = true;
                    return true;
                }
                if (VirtualCanvas.in(requestButton(i, 1), mx, my)
                    || VirtualCanvas.in(requestButton(i, 2), mx, my)) {
                    answer(w, VirtualCanvas.in(requestButton(i, 1), mx, my));
                    return true;
                }
            }
            if (VirtualCanvas.in(requestsPanel(), mx, my)) return true;
            // A click elsewhere over the grid only closes the popover and is consumed, so it never
            // selects a card by accident.
            if (mx < MARGIN + gridW() && my >= GRID_TOP) { requestsOpen = false; return true; }
        }

        // header
        searching = VirtualCanvas.in(searchRect(), mx, my);
        // Every click that reaches the header sets search focus from whether it hit the box, so a
        // click anywhere else drops focus.
        if (searching) return true;
        // A click anywhere but the Rename button ends a rename by saving it. The Rename button is
        // left to the detail branch, which saves it there.
        if (renaming != null && !VirtualCanvas.in(ghostRect(2), mx, my)) commitRename();

        for (int i = 0; i < TABS.length; i++)
            if (VirtualCanvas.in(tabRect(i), mx, my)) {
                // The Library tab is swallowed, and any other tab leaves through toEditor.
                if (TABS[i] != EditorMode.LIBRARY) toEditor(TABS[i]);
                return true;
            }
        for (int i = 0; i < FILTERS.length; i++)
            if (VirtualCanvas.in(filterRect(i), mx, my)) { filter = i; refilter(); return true; }
        // Flipping the sort re-sorts shown at once. Baselines opens a StageScreen with this screen
        // passed to it.
        if (VirtualCanvas.in(sortRect(), mx, my)) { byName = !byName; refilter(); return true; }
        if (VirtualCanvas.in(baselinesRect(), mx, my)) {
            if (f_96541_ != null) f_96541_.m_91152_(new StageScreen(this));
            return true;
        }

        // grid
        if (my >= GRID_TOP && my < gridBottom() && mx < MARGIN + gridW()) {
            for (int i = 0; i <= shown.size(); i++) {
                if (!VirtualCanvas.in(cardRect(i), mx, my)) continue;
                // Card 0 is "new", routed through guarded so unsaved work is offered a save first.
                if (i == 0) { guarded("new"); return true; }
                Card c = shown.get(i - 1);
                // Action buttons are checked before the card body. They select the card first, so
                // rename, duplicate and delete act on the clicked card rather than the old
                // selection.
                for (int a = 0; a < 3; a++)
                    if (VirtualCanvas.in(actionRect(i, a), mx, my)) {
                        select(c.key());
                        switch (a) {
                            case 0 -> startRename();
                            case 1 -> duplicate();
                            default -> modal = "delete";
                        }
                        return true;
                    }
                // A double click is a second click on the card that was already selected within
                // 350 ms. again is computed before select() and before lastCardClick updates.
                boolean again = c.key().equals(selected)
                    && System.currentTimeMillis() - lastCardClick < 350;
                select(c.key());
                lastCardClick = System.currentTimeMillis();
                if (again) guarded("open:" + c.key());    // double-click opens
                return true;
            }
            // Clicks in the grid band that hit no card are still consumed.
            return true;
        }

        // A previewing share replaces go-to-editor: you never edit keyframes
        // you do not own, so there is nothing to open for it.
        if (previewing != null) {
            // The preview panel has only play, scrub, Accept, Decline and Back. Ghost 0 declines
            // and ghost 1 ends the preview. Any other click in this state is consumed without
            // effect.
            if (VirtualCanvas.in(playRect(), mx, my)) playing = !playing;
            else if (VirtualCanvas.in(scrubRect(), mx, my)) { scrubbing = true; scrubTo(mx); }
            else if (VirtualCanvas.in(openRect(), mx, my)) answer(previewing, true);
            else if (VirtualCanvas.in(ghostRect(0), mx, my)) answer(previewing, false);
            else if (VirtualCanvas.in(ghostRect(1), mx, my)) previewing = null;
            return true;
        }

        // detail
        Card sel = card(selected);
        // The detail buttons respond only when a local card is selected. Share and Give only open
        // the picker, whose rows do the sending.
        if (sel != null) {
            if (VirtualCanvas.in(ghostRect(4), mx, my)) { picking = false; return true; }
            if (canGive() && VirtualCanvas.in(ghostRect(5), mx, my)) { picking = true; return true; }
            if (VirtualCanvas.in(playRect(), mx, my)) { playing = !playing; return true; }
            if (VirtualCanvas.in(scrubRect(), mx, my)) { scrubbing = true; scrubTo(mx); return true; }
            if (VirtualCanvas.in(openRect(), mx, my)) { guarded("open:" + sel.key()); return true; }
            if (VirtualCanvas.in(ghostRect(0), mx, my)) {   // Use as baseline: assign exactly this
                // Opens the stage screen with this clip's key passed through choosing(), for the
                // clip to be assigned as a baseline.
                if (f_96541_ != null) f_96541_.m_91152_(new StageScreen(this).choosing(sel.key()));
                return true;
            }
            if (VirtualCanvas.in(ghostRect(1), mx, my)) { duplicate(); return true; }
            if (VirtualCanvas.in(ghostRect(2), mx, my)) {
                if (renaming == null) startRename(); else commitRename();
                return true;
            }
            if (VirtualCanvas.in(ghostRect(3), mx, my)) { modal = "delete"; return true; }
        }
        // Anything unclaimed goes to the default Screen handling.
        return super.m_6375_(sx, sy, button);
    }

    @Override
    public boolean m_7979_(double sx, double sy, int button, double dx, double dy) {
        // Scrubbing follows the pointer through drags that begin on the scrub bar, even outside
        // the bar, because scrubTo clamps the fraction.
        if (scrubbing) { scrubTo(canvas.vx(sx)); return true; }
        return super.m_7979_(sx, sy, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double sx, double sy, int button) {
        // Any button release ends scrubbing, so playback (if playing) resumes from where the scrub
        // left off.
        scrubbing = false;
        return super.m_6348_(sx, sy, button);
    }

    /**
     * Passes the answer to ShareClient, ends the preview if it was for this request (matched by
     * id), and reports the choice in the banner.
     */
    private void answer(ShareClient.Waiting w, boolean accept) {
        ShareClient.answer(w, accept);
        // The banner says what was sent, not what happened.
        if (previewing != null && previewing.id() == w.id()) previewing = null;
        say(accept ? "Accepted \"" + w.name() + "\"" : "Declined \"" + w.name() + "\"");
    }

    private void send(PlayerInfo who, boolean give) {
        Card sel = card(selected);
        if (sel == null) return;
        // Works on the selected local card. Its display name is captured for the message, and the
        // banner text is set only when ShareClient invokes the callback, with its problem text if
        // there was one.
        String name = who.m_105312_().getName();
        ShareClient.share(sel.key(), sel.clip(), who.m_105312_().getId(), name, give, problem ->
            say(problem != null ? problem
                : give ? "Giving \"" + sel.display() + "\" to " + name
                       : "Shared with " + name + " · waiting for an answer"));
    }

    private void scrubTo(double mx) {
        Card sel = previewing != null ? previewCard() : card(selected);
        if (sel == null) return;
        float[] sc = scrubRect();
        // The pointer's fraction across the bar is clamped to [0, 1]. The 0.9999 factor keeps the
        // time below the duration: at f = 1 on a 2 s clip, clipTime is 1.9998, which poseAt's %
        // does not wrap back to 0.
        float f = (float) Math.max(0, Math.min(1, (mx - sc[0]) / sc[2]));
        clipTime = f * sel.clip().getDuration() * 0.9999f;
    }

    @Override
    public boolean m_6050_(double sx, double sy, double delta) {
        // The wheel scrolls the grid while the pointer is over it.
        if (canvas.vx(sx) < MARGIN + gridW()) {
            // Each wheel step moves 60 units, and a positive delta scrolls toward the top. Only
            // the grid's x range counts, so the wheel over the detail panel falls through.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (float) delta * 60));
            return true;
        }
        return super.m_6050_(sx, sy, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Esc closes an open layer before it closes the Library.
        if (key == GLFW.GLFW_KEY_ESCAPE && (picking != null || requestsOpen || previewing != null)
            && modal == null) {
            // Walk back out in order: the picker, the preview, then the requests.
            if (picking != null) picking = null;
            else if (previewing != null) previewing = null;
            else requestsOpen = false;
            // Escape is used up here so it does not also close the screen through the switch
            // below.
            return true;
        }
        // A modal claims every key: Escape cancels it and Enter takes the first button, the same
        // as clicking it.
        if (modal != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) modal = null;
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) answerModal(0);
            return true;
        }
        // While renaming, keys edit the name. Escape discards it, Enter commits, and Backspace
        // removes the last char, with nothing done on an empty name. Typed characters arrive
        // through m_5534_.
        if (renaming != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) renaming = null;
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitRename();
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !renaming.isEmpty())
                renaming = renaming.substring(0, renaming.length() - 1);
            return true;
        }
        // While searching, Escape, Enter or Tab only drops focus and keeps the query. Backspace
        // trims one char and refilters at once.
        if (searching) {
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_TAB) searching = false;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) {
                query = query.substring(0, query.length() - 1);
                refilter();
            }
            return true;
        }

        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> m_7379_();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter accepts an active preview, or else opens the selected clip through
                // guarded.
                if (previewing != null) answer(previewing, true);
                else if (selected != null) guarded("open:" + selected);
            }
            case GLFW.GLFW_KEY_F2 -> startRename();
            case GLFW.GLFW_KEY_DELETE -> { if (selected != null) modal = "delete"; }
            // Arrow keys move through shown in grid order. See moveSelection.
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> moveSelection(key);
            case GLFW.GLFW_KEY_SPACE -> playing = !playing;
            default -> {
                // Ctrl+F focuses the search. Other unhandled keys go to the default Screen
                // handling.
                if (key == GLFW.GLFW_KEY_F && (mods & GLFW.GLFW_MOD_CONTROL) != 0) {
                    searching = true;     // Ctrl+F
                    return true;
                }
                return super.m_7933_(key, scan, mods);
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char codepoint, int mods) {
        // Control characters below space are refused, and rename takes precedence over search.
        if (codepoint < 0x20) return false;
        if (renaming != null) {
            // Names stop at 64 chars and the query at 48. Extra characters are dropped silently
            // but still reported as handled.
            if (renaming.length() < 64) renaming += codepoint;
            return true;
        }
        if (searching) {
            if (query.length() < 48) { query += codepoint; refilter(); }
            return true;
        }
        return false;
    }

    private void moveSelection(int key) {
        // at stays -1 when the selection is not in shown, for example after a filter hid it. Right
        // then lands on 0, and Left or Up clamp to 0.
        if (shown.isEmpty()) return;
        int at = -1;
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).key().equals(selected)) at = i;
        int next = switch (key) {
            case GLFW.GLFW_KEY_RIGHT -> at + 1;
            case GLFW.GLFW_KEY_LEFT -> at - 1;
            case GLFW.GLFW_KEY_DOWN -> at + COLUMNS;
            default -> at - COLUMNS;
        };
        // The target is clamped into shown, so Down from index 8 of 10 asks for 12 and lands on 9,
        // and nothing wraps.
        next = Math.max(0, Math.min(shown.size() - 1, next));
        select(shown.get(next).key());
        // Keep the selection in view.
        float[] r = cardRect(next + 1);
        // cardRect gets next + 1 because of the "new" card. The grid scrolls by exactly the
        // overhang above or below the band, then is clamped.
        if (r[1] < GRID_TOP) scroll -= GRID_TOP - r[1];
        else if (r[1] + r[3] > gridBottom()) scroll += r[1] + r[3] - gridBottom();
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void select(String key) {
        // A change of clip restarts its time at 0, resumes playing and abandons any rename.
        // Re-selecting the same card changes nothing.
        if (!key.equals(selected)) { selected = key; clipTime = 0; playing = true; renaming = null; }
    }

    // ----------------------------------------------------- confirmations

    /** Asks first when Animate holds unsaved work, unless the action reopens that same clip. */
    private void guarded(String action) {
        // "open:" is 5 characters, so substring(5) is the clip key. Reopening the clip the host
        // already holds skips the prompt, since nothing would be lost.
        boolean same = action.startsWith("open:")
            && action.substring(5).equals(host.openClipKey());
        if (host.hasUnsavedWork() && !same) modal = action;
        else act(action);
    }

    private void answerModal(int button) {
        String m = modal;
        // modal is cleared before acting, so an action that reopens a modal or closes the screen
        // does not find stale state.
        modal = null;
        if ("delete".equals(m)) { if (button == 0) delete(); return; }
        if (button == 0) {
            // Button 0 saves first. If the save fails the user is sent to Animate to deal with it,
            // and the held action is dropped.
            if (!host.saveOpenClip()) { toEditor(EditorMode.ANIMATE); return; }
            act(m);
        } else if (button == 1) {
            act(m);
        }
    }

    private void act(String action) {
        // "new" closes this screen and then asks the host for a fresh clip. Every other action is
        // "open:<key>".
        if (action.equals("new")) { m_7379_(); host.startNewClipFromLibrary(); return; }
        // If the host cannot open the key, the screen stays, shows why and rescans, so a clip
        // removed from disk disappears from the grid.
        String key = action.substring(5);
        if (host.openClip(key)) m_7379_();
        else { say("Couldn't open " + key + ": the file is missing or unreadable"); reload(); }
    }

    // ----------------------------------------------------- file ops

    private void startRename() { Card c = card(selected); if (c != null) renaming = c.display(); }

    private void commitRename() {
        Card sel = card(selected);
        // The name is trimmed. An empty name, or the current name unchanged, ends the rename
        // without touching disk.
        String name = renaming == null ? "" : renaming.trim();
        renaming = null;
        if (sel == null || name.isEmpty() || name.equals(sel.display())) return;
        String problem = host.renameClip(sel.key(), name);
        if (problem != null) { say("Couldn't rename: " + problem); return; }
        // The selection moves to the key the new name stores under before reload, so reload finds
        // it and does not fall back to the first card.
        selected = AnimationStorage.storageKey(name);
        reload();
        say("Renamed to " + name);
    }

    private void duplicate() {
        Card sel = card(selected);
        if (sel == null) return;
        File dir = ForgePaths.getAnimationDirectory();
        // Picks the first name that AnimationStorage.exists reports free in the folder, for
        // example "Walk (2)" for "Walk".
        String name = uniqueName(sel.display(),
            n -> AnimationStorage.exists(n, dir));
        // The copy is read from disk again, then given the new name as both id and name before
        // saving.
        AnimationClip copy = AnimationStorage.loadAnimation(sel.key(), dir);
        if (copy == null) { say("Couldn't read " + sel.display()); return; }
        copy.setId(name);
        copy.setName(name);
        if (!AnimationStorage.saveAnimation(copy, dir)) { say("Couldn't save the copy"); return; }
        // Selecting the copy's storage key before reload keeps the new card selected after the
        // rescan.
        selected = AnimationStorage.storageKey(name);
        reload();
        say("Duplicated as " + name);
    }

    /** First free "Name (2)" style duplicate name. */
    public static String uniqueName(String base, Predicate<String> taken) {
        // The base is returned as is when free. Otherwise a trailing " (n)" is stripped and
        // numbering counts up from 2: with "Walk" and "Walk (2)" taken, "Walk (2)" gives stem
        // "Walk" and returns "Walk (3)".
        if (!taken.test(base)) return base;
        String stem = base.replaceAll(" \\(\\d+\\)$", "");
        // The loop has no upper bound and ends only when the predicate reports a free name.
        for (int i = 2; ; i++) {
            String candidate = stem + " (" + i + ")";
            if (!taken.test(candidate)) return candidate;
        }
    }

    private void delete() {
        Card sel = card(selected);
        if (sel == null) return;
        // On failure the selection and grid stay as they were, and the banner says so.
        if (!AnimationStorage.deleteAnimation(sel.key(), ForgePaths.getAnimationDirectory())) {
            say("Couldn't delete " + sel.display());
            return;
        }
        // The host is told about the deletion before the rescan.
        host.clipDeleted(sel.key());
        String gone = sel.display();
        // The index is taken before reload and the selection cleared, then reapplied to the new
        // shown list. Deleting index 2 of 5 selects the card that followed, the last card falls
        // back one, and a card not in shown (-1) settles on 0.
        int at = shown.indexOf(sel);
        selected = null;
        reload();
        // Settle on a neighbour rather than jumping to the top of the grid.
        if (!shown.isEmpty()) selected = shown.get(Math.max(0, Math.min(at, shown.size() - 1))).key();
        say("Deleted " + gone);
    }

    // ----------------------------------------------------- test handles

    public void onlyClipsForTest(Collection<String> keys, String prefix) {
        // The keys are copied into a HashSet, and the collection is reloaded at once under the new
        // limit.
        onlyKeys = new HashSet<>(keys);
        onlyPrefix = prefix;
        reload();
    }

    public void openRequestsForTest() { requestsOpen = true; }

    public void previewForTest(int index) {
        List<ShareClient.Waiting> list = ShareClient.waiting();
        previewing = index < list.size() ? list.get(index) : null;
        // An out-of-range index clears the preview. The clock is frozen at 0.2 s.
        clipTime = 0.2f; playing = false;     // a real time on the clock, not frame 0
    }

    /**
     * Sets picking directly: null hides the picker, false opens the share picker and true opens
     * the give picker.
     */
    public void pickerForTest(Boolean give) { picking = give; }

    /**
     * Goes through select(), then stops playback and zeroes the time.
     */
    public void selectForTest(String key) { select(key); playing = false; clipTime = 0; }
    /**
     * Keys of shown, in their current order.
     */
    public List<String> shownForTest() { return shown.stream().map(Card::key).toList(); }
    public void filterForTest(int filter, String q) {
        // Sets the filter index and query directly, then refilters.
        this.filter = filter; this.query = q; refilter();
    }
    public void duplicateForTest() { duplicate(); }
    public void deleteForTest() { delete(); }
    public String selectedForTest() { return selected; }
}
