/*
 * Draws the character's path track and turns its clicks into edits. The Key button records
 * WorldView's base position and yaw at the replay clock's tick, a click in the lane either grabs a
 * key within GRAB pixels or reports SCRUB to the caller, and Delete or easing edits work on the
 * selected key. Every edit builds a whole new key list and hands the host a Change command that
 * swaps the scene's path between a before list and an after list. The selection is held as a key
 * value and is checked against the current path on each read.
 */
package com.zalletor.client.flash;

import com.zalletor.client.screen.history.EditorCommand;
import com.zalletor.client.screen.theme.Motion;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.flash.ScenePath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The Scene page's timeline track for the character's path: a CHAR label, a Key
 * button and a lane with a diamond on every key. Edits run through the host's
 * history as undoable commands.
 */
public final class ScenePathRow
{
    /** Width of the Key button. */
    private static final int KEY_W = 22;
    /** How far from a key, in pixels, a click still grabs it. */
    private static final int GRAB = 4;
    private final Host host;
    /** The selected key; selected() drops it once the path no longer contains it. */
    private ScenePath.Key selected = null;

    public ScenePathRow(Host host)
    {
        this.host = host;
    }

    private static List<ScenePath.Key> path()
    {
        FlashScene scene = FlashScene.current();

        // With no current scene this is an empty list, so the drawing and hit-testing code below
        // simply find no keys.
        return scene == null ? List.of() : scene.actor().path;
    }

    public ScenePath.Key selected()
    {
        // The check uses contains, so it matches by equality: after an undo or redo, a key equal
        // to the held one still counts as selected.
        return this.selected != null && path().contains(this.selected) ? this.selected : null;
    }

    public boolean hasSelection()
    {
        return selected() != null;
    }

    public void clearSelection()
    {
        this.selected = null;
    }

    private static int length()
    {
        FlashReplay replay = FlashReplay.active();

        // The length never drops below 1, so xAt never divides by zero, even when there is no
        // replay or the clock is empty.
        return replay == null ? 1 : Math.max(1, replay.clock.length());
    }

    /** The lane pixel a tick stands at. */
    private static int xAt(int[] lane, int tick, int length)
    {
        // Example: a lane starting at x 100 and 200 px wide, with a length of 400 ticks, puts tick
        // 100 at 100 + round(200 * 0.25) = 150.
        return lane[0] + (int) Math.round(lane[2] * ((double) tick / length));
    }

    private static int[] keyButton(Font font, int[] row)
    {
        // The button sits 2 px right of the measured CHAR label and spans the full row height.
        // Render and mouseClicked both call this, so the drawn button and the clickable button
        // match.
        return new int[] {row[0] + font.m_92895_("CHAR") + 2, row[1], KEY_W, row[3]};
    }

    private void change(List<ScenePath.Key> after, String what)
    {
        FlashScene scene = FlashScene.current();

        if (scene != null)
        {
            // The before list is copied from the path as it stands now, before the command runs,
            // so undo restores exactly this state.
            this.host.execute(new Change(scene, new ArrayList<>(path()), after, what));
        }
    }

    /** Key the character where it stands at the current tick. */
    public void key()
    {
        FlashReplay replay = FlashReplay.active();

        if (replay == null || FlashScene.current() == null)
        {
            return;
        }

        // The tick shown in the messages is divided by 20 ticks per second; for example, tick 50
        // reads as 2.50s.
        int tick = replay.clock.tick();
        String easing = "Smooth";

        // A key already at this tick keeps its easing.
        for (ScenePath.Key k : path())
        {
            if (k.tick() == tick)
            {
                easing = k.easing();
            }
        }

        ScenePath.Key key = new ScenePath.Key(tick, WorldView.baseX(), WorldView.baseY(),
                                              WorldView.baseZ(), WorldView.baseYaw(), easing);

        change(ScenePath.put(path(), key), "Key Character");
        // Selecting the new key highlights it in the lane. If the path does not end up containing
        // it, selected() reports nothing.
        this.selected = key;
        this.host.message(path().size() == 1
                ? String.format("The character stands here at %.2fs - move it, go to another time and Key again", tick / 20.0)
                : String.format("Character keyed at %.2fs", tick / 20.0));
    }

    /** Deletes the selected key; false when none is selected. */
    public boolean deleteSelected()
    {
        ScenePath.Key key = selected();

        if (key == null)
        {
            return false;
        }

        change(ScenePath.remove(path(), key), "Delete Character Key");
        this.selected = null;
        this.host.message("Deleted the character key");
        return true;
    }

    public void setEasing(String easing)
    {
        ScenePath.Key key = selected();

        if (key == null || easing.equals(key.easing()))
        {
            return;
        }

        // withEasing gives a new key, so the selection moves to it because the old key leaves the
        // path.
        ScenePath.Key with = key.withEasing(easing);

        change(ScenePath.replace(path(), key, with), "Character Key Easing");
        this.selected = with;
    }

    public void render(GuiGraphics g, Font font, int mx, int my, int[] row, int[] lane)
    {
        g.m_280056_(font, "CHAR", row[0], row[1] + 3, 0xFFFF6B5A, false);

        int[] b = keyButton(font, row);
        boolean over = mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
        float hov = Motion.hover(b[0], b[1], b[2], b[3], over);

        g.m_280509_(b[0], b[1], b[0] + b[2], b[1] + b[3], Motion.mix(0xFF2A2A30, 0xFF2C2C33, hov * 0.7F));
        g.m_280509_(b[0], b[1] + b[3] - 1, b[0] + b[2], b[1] + b[3], Motion.mix(0xFF35353C, 0xFFFF6B5A, hov * 0.6F));
        g.m_280056_(font, "Key", b[0] + (b[2] - font.m_92895_("Key")) / 2, b[1] + (b[3] - 7) / 2,
                    Motion.mix(0xFF9A9AA4, 0xFFE6E6EA, hov), false);

        ScenePath.Key sel = selected();
        // The status text shows the selected key first. Failing that, it shows a hint for an empty
        // path, and otherwise the number of keys.
        String about = sel != null
                ? String.format("key %.2fs  %s  (Delete removes it)", sel.tick() / 20.0, sel.easing())
                : (path().isEmpty()
                        ? "Key where the character stands; key it again later and it walks there"
                        : path().size() + " keys - it glides between them");
        int aboutX = b[0] + KEY_W + 4;

        // The text is trimmed to the space between the Key button and the row's right edge.
        g.m_280056_(font, font.m_92834_(about, row[0] + row[2] - aboutX), aboutX, row[1] + 3, 0xFF9A9AA4, false);

        // THE LANE: a line from the first key to the last, a diamond on each key.
        List<ScenePath.Key> keys = path();
        int length = length();
        int cy = lane[1] + lane[3] / 2;


        // The joining line needs two or more keys and runs from the first listed key to the last.
        if (keys.size() > 1)
        {
            g.m_280509_(xAt(lane, keys.get(0).tick(), length), cy,
                        xAt(lane, keys.get(keys.size() - 1).tick(), length) + 1, cy + 1, Motion.alpha(0xFFFF6B5A, 0.5F));
        }

        for (ScenePath.Key k : keys)
        {
            int x = xAt(lane, k.tick(), length);
            int colour = k.equals(sel) ? Tokens.HIGHLIGHT_SELECTED : 0xFFFF6B5A;

            // Two overlapping bars, 3x7 and 7x3, make a plus-shaped marker centred on the key's
            // pixel.
            g.m_280509_(x - 1, cy - 3, x + 2, cy + 4, colour);
            g.m_280509_(x - 3, cy - 1, x + 4, cy + 2, colour);
        }
    }

    public SceneCameraRow.Press mouseClicked(Font font, int mx, int my, int[] row, int[] lane)
    {
        if (in(keyButton(font, row), mx, my))
        {
            key();
            return SceneCameraRow.Press.HANDLED;
        }

        // THE LANE: a key under the cursor selects it, anywhere else in the lane scrubs.
        if (in(new int[] {lane[0] - GRAB, lane[1], lane[2] + GRAB * 2, lane[3]}, mx, my))
        {
            int length = length();

            // The hit area was widened by GRAB on both sides, so keys at the lane's ends can still
            // be grabbed. The first key in list order within GRAB wins: a key at x 150 is grabbed
            // by a click at 153, while a click at 155 scrubs.
            for (ScenePath.Key k : path())
            {
                if (Math.abs(mx - xAt(lane, k.tick(), length)) <= GRAB)
                {
                    this.selected = k;
                    return SceneCameraRow.Press.HANDLED;
                }
            }

            // A miss clears the selection and leaves the scrubbing itself to the caller.
            this.selected = null;
            return SceneCameraRow.Press.SCRUB;
        }

        // Clicks elsewhere in the row are reported as HANDLED so they are consumed here.
        if (in(row, mx, my))
        {
            return SceneCameraRow.Press.HANDLED;
        }

        return SceneCameraRow.Press.NONE;
    }

    private static boolean in(int[] r, int mx, int my)
    {
        // The right and bottom edges are exclusive, matching the hover test in render.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** What the row asks of its page: the command history and messages. */
    public interface Host
    {
        void execute(EditorCommand command);

        void message(String text);
    }

    /** Swaps the whole path: one undo step per edit. */
    private static final class Change implements EditorCommand
    {
        private final FlashScene scene;
        private final List<ScenePath.Key> before;
        private final List<ScenePath.Key> after;
        private final String what;

        Change(FlashScene scene, List<ScenePath.Key> before,
               List<ScenePath.Key> after, String what)
        {
            this.scene = scene;
            this.before = before;
            // The after list is copied at construction, and the before list is a fresh ArrayList
            // from change. Execute and undo therefore swap between the same two fixed lists on
            // every redo and undo.
            this.after = List.copyOf(after);
            this.what = what;
        }

        @Override
        public void execute()
        {
            this.scene.setPath(this.after);
        }

        @Override
        public void undo()
        {
            this.scene.setPath(this.before);
        }

        @Override
        public String getDescription()
        {
            return this.what;
        }
    }
}
