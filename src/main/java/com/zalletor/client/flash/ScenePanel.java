package com.zalletor.client.flash;

import com.zalletor.client.screen.theme.Motion;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ViewRay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Scene page's panel: where the character stands, the clip it plays, the
 * recorded players and the props standing in the world.
 */
public final class ScenePanel
{
    public static final int WIDTH = 236;
    private static final int ROW = 14;
    private static final int PAD = 4;
    private final Host host;
    /** What the next click in the world does to the scene. */
    private enum Armed { NONE, CHARACTER, PROP }
    private Armed armed = Armed.NONE;
    /** The index into SceneProps.TYPES of the prop the next placement stands. */
    private int propType = 0;
    /** A control the panel draws and answers - rebuilt on every layout pass so
     *  drawing and clicking always see the same geometry. */
    private record Control(int[] rect, String label, int colour, boolean live, Runnable act)
    {
    }
    /** A line of text - the title, a value, a section heading. */
    private record Text(int x, int y, String text, int colour)
    {
    }
    private final List<Control> controls = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<int[]> rules = new ArrayList<>();
    private int height;

    public ScenePanel(Host host)
    {
        this.host = host;
    }

    /** True while the next click places something rather than selecting it. */
    public boolean armed()
    {
        return armed != Armed.NONE;
    }

    public boolean armedCharacter()
    {
        return armed == Armed.CHARACTER;
    }

    public void disarm()
    {
        armed = Armed.NONE;
    }

    /** A click in the world when something is armed; disarms either way. */
    public void placeArmed(Vec3 at)
    {
        // The armed mode is read and cleared before acting, so a miss or a failed placement still
        // disarms.
        Armed what = armed;
        armed = Armed.NONE;
        if (at == null)
        {
            this.host.message("Nothing there to stand on");
        }
        else if (what == Armed.CHARACTER)
        {
            // The character stands here, keeping its current facing.
            WorldView.placeAt(at.f_82479_, at.f_82480_, at.f_82481_, WorldView.baseYaw());
            this.host.message("The character stands there");
        }
        else if (what == Armed.PROP)
        {
            addProp(at);
        }
    }

    /** The panel's height, measured by a layout pass at the origin; nothing is drawn. */
    public int height(Font font)
    {
        // This rebuilds the controls at origin 0,0. Height does not depend on the origin, but any
        // hit test must first rerun layout at the real origin.
        layout(font, 0, 0);
        return this.height;
    }

    /** One pass over the whole panel at the given origin: render and mouseClicked
     *  both run it, so what is drawn and what is clicked cannot drift apart. */
    private void layout(Font font, int x0, int y0)
    {
        // All three lists are rebuilt from scratch, so nothing from an earlier pass or origin
        // survives into this one.
        this.controls.clear();
        this.texts.clear();
        this.rules.clear();
        FlashScene scene = FlashScene.current();
        // Right-aligned widgets are measured back from this edge, which is PAD inside the panel.
        int right = x0 + WIDTH - PAD;
        int cy = y0 + 3;
        // Title, dirty dot and save share one row.
        String title = scene == null ? "Place character" : scene.name();
        this.texts.add(new Text(x0 + PAD + 2, cy + 3, font.m_92834_(title, 168), 0xFFE6E6EA));
        if (scene != null)
        {
            if (scene.dirty())
            {
                // The dot sits 4 px past the title. The title's width is capped at the same 168 px
                // the title is cut to.
                int dotX = x0 + PAD + 2 + Math.min(font.m_92895_(title), 168) + 4;
                this.texts.add(new Text(dotX, cy + 3, "\u2022", 0xFFFF8A5B));
            }
            // Save lights up while the scene is dirty, but it can still be clicked when the scene
            // is clean.
            button(right - 46, cy, 46, "Save", scene.dirty(), 0xFF57D68D, () ->
            {
                // Null means the save succeeded; otherwise this is the reason it failed.
                String problem = scene.save();
                this.host.message(problem == null ? "Saved the scene " + scene.name() : "Could not save: " + problem);
            });
        }
        // The title row is 3 px taller than a normal row.
        cy += ROW + 3;
        // CHARACTER.
        cy = section(font, x0, cy, "CHARACTER");
        int bx = x0 + PAD;
        bx = button(bx, cy, 70, "Place / drag", this.armed == Armed.CHARACTER, 0xFFFF6B5A, () ->
        {
            // A second click disarms. Because there is only one armed mode, this also replaces an
            // armed prop placement.
            this.armed = this.armed == Armed.CHARACTER ? Armed.NONE : Armed.CHARACTER;
            if (armed())
            {
                this.host.message("Click a block to stand the character on it, or press and drag to carry it anywhere");
            }
        });
        bx = button(bx, cy, 56, "At centre", false, 0xFFFF6B5A, () ->
        {
            Vec3 at = WorldStaging.underFocus();


            if (at == null)
            {
                this.host.message("No ground under the camera's centre");
            }
            else
            {
                WorldView.placeAt(at.f_82479_, at.f_82480_, at.f_82481_, WorldView.baseYaw());
            }
        });
        // Turning snaps to the step, so a held Shift moves between multiples of 90.
        bx = button(bx, cy, 18, "\u21ba", false, 0xFFFF6B5A, () -> WorldView.turn(-turnStep(), turnStep()));
        button(bx, cy, 18, "\u21bb", false, 0xFFFF6B5A, () -> WorldView.turn(turnStep(), turnStep()));
        String facing = Math.round(WorldView.baseYaw()) + "\u00b0";
        this.texts.add(new Text(right - font.m_92895_(facing), cy + 3, facing, 0xFF9A9AA4));
        cy += ROW + 1;
        if (scene != null)
        {
            // THE CLIP: what the character plays and from when - the editor's active
            // clip by default.
            cy = section(font, x0, cy, "CLIP");
            SceneFile.Actor actor = scene.actor();
            // A null or empty clip name means the character plays the editor's active clip.
            String clip = (actor.clip == null || actor.clip.isEmpty()) ? "the editor's clip" : actor.clip;
            this.texts.add(new Text(x0 + PAD, cy + 3, font.m_92834_(clip, 100), 0xFFE6E6EA));
            String from = "from " + FlashHud.clock(actor.startTick);
            // This text ends 62 px left of the right edge: the 58 px button plus a 4 px gap.
            this.texts.add(new Text(right - 62 - font.m_92895_(from), cy + 3, from, 0xFF9A9AA4));
            button(right - 58, cy, 58, "Start here", false, 0xFFFF6B5A, () ->
            {
                // The tick is read when the button is clicked, not when the row is laid out.
                scene.setStartTick(this.host.sceneTick());
                this.host.message("The clip starts at " + FlashHud.clock(this.host.sceneTick()));
            });
            cy += ROW + 1;
            // PEOPLE: the other players in the world, each shown or hidden in the scene.
            List<PlayerInfo> people = recordedPlayers();
            if (!people.isEmpty())
            {
                // The section only appears when at least one other player is listed.
                cy = section(font, x0, cy, "PEOPLE");
                for (PlayerInfo info : people)
                {
                    // hidden is captured at layout time. Layout reruns before every click, so the
                    // toggle always flips the current state.
                    boolean hidden = scene.hides(info.m_105312_().getId());
                    this.texts.add(new Text(x0 + PAD, cy + 3,
                            font.m_92834_(info.m_105312_().getName(), 150),
                            hidden ? 0xFF5A5A62 : 0xFFE6E6EA));
                    button(right - 50, cy, 50, hidden ? "Hidden" : "Shown", hidden, 0xFFFF6B5A, () ->
                            scene.setHidden(info.m_105312_().getId(), !hidden));
                    cy += ROW;
                }
                cy += 1;
            }
            // PROPS: pick a type, then stand it on a block or under the camera's centre.
            cy = section(font, x0, cy, "PROPS");
            bx = x0 + PAD;
            bx = button(bx, cy, 12, "\u25c2", false, 0xFFFF6B5A,
                    () -> this.propType = (this.propType + SceneProps.TYPES.size() - 1) % SceneProps.TYPES.size());
            String type = SceneProps.label(SceneProps.TYPES.get(this.propType));
            String shownType = font.m_92834_(type, 58);
            // The label is centred in a 60 px slot; the next line skips that slot plus a 2 px gap.
            this.texts.add(new Text(bx + (60 - font.m_92895_(shownType)) / 2, cy + 3, shownType, 0xFFE6E6EA));
            bx += 62;
            bx = button(bx, cy, 12, "\u25b8", false, 0xFFFF6B5A,
                    () -> this.propType = (this.propType + 1) % SceneProps.TYPES.size());
            bx = button(bx + 4, cy, 70, "Place on block", this.armed == Armed.PROP, 0xFFFF6B5A, () ->
            {
                this.armed = this.armed == Armed.PROP ? Armed.NONE : Armed.PROP;
                if (armed())
                {
                    // The type name is the one shown when the panel was laid out.
                    this.host.message("Click a block in the world to stand the " + type + " on it");
                }
            });
            // This button stretches to fill whatever width is left up to the right edge.
            button(bx, cy, right - bx, "At centre", false, 0xFFFF6B5A, () -> addProp(WorldStaging.underFocus()));
            cy += ROW + 1;
            // The standing props, newest last - each turns by one turn step per click.
            for (Map.Entry<Entity, SceneFile.Prop> e : SceneProps.standing())
            {
                SceneFile.Prop prop = e.getValue();
                Entity entity = e.getKey();
                this.texts.add(new Text(x0 + PAD + 4, cy + 3, font.m_92834_(
                        SceneProps.label(prop.type) + "   " + Math.round(prop.x) + ", " + Math.round(prop.z),
                        150), 0xFF9A9AA4));
                // Right to left from the row's own edge: turn sits left of remove.
                button(right - 38, cy, 18, "\u21bb", false, 0xFFFF6B5A, () ->
                {
                    prop.yaw = ViewRay.snap(prop.yaw + turnStep(), turnStep());
                    // The head follows the body, so the prop keeps facing one way.
                    prop.headYaw = prop.yaw;
                    // The entity is re-placed so the new yaw shows at once, not only after a
                    // reload.
                    SceneProps.place(entity, prop);
                    scene.markDirty();
                });
                button(right - 18, cy, 18, "\u2715", false, 0xFFFF8A5B, () ->
                {
                    // The entity and its scene entry are removed together, so the file and the
                    // world stay in step.
                    SceneProps.remove(entity);
                    scene.data.props.remove(prop);
                    scene.markDirty();
                });
                cy += ROW;
            }
        }
        // 4 px of bottom padding below the last row.
        this.height = cy - y0 + 4;
    }

    private int section(Font font, int x0, int cy, String title)
    {
        // A rule is {x, y, width}: the panel width less PAD on each side, 236 - 8 = 228 px.
        this.rules.add(new int[] {x0 + PAD, cy, WIDTH - PAD * 2});
        this.texts.add(new Text(x0 + PAD, cy + 4, title, 0xFF5A5A62));
        return cy + ROW;
    }

    private int button(int x, int y, int w, String label, boolean active, int colour, Runnable act)
    {
        // Buttons are ROW - 2 = 12 px tall.
        this.controls.add(new Control(new int[] {x, y, w, ROW - 2}, label, colour, active, act));
        // The next control starts 3 px after this one.
        return x + w + 2 + 1;
    }

    /** Turns go in 45 degree steps; held Shift turns 90. */
    private static double turnStep()
    {
        return Screen.m_96638_() ? 90 : 45;
    }

    /** The other players in the world that the tab list knows, leaving out the
     *  local player and arc actors. */
    private static List<PlayerInfo> recordedPlayers()
    {
        Minecraft mc = Minecraft.m_91087_();
        List<PlayerInfo> out = new ArrayList<>();
        // With no connection or no level, the list is empty.
        if (mc.m_91403_() == null || mc.f_91073_ == null) return out;
        for (Player player : mc.f_91073_.m_6907_())
        {
            if (player == mc.f_91074_ || player instanceof ArcActor) continue;
            PlayerInfo info = mc.m_91403_().m_104949_(player.m_20148_());
            // Players without a tab-list entry are left out.
            if (info != null) out.add(info);
        }
        return out;
    }

    private void addProp(Vec3 at)
    {
        FlashScene scene = FlashScene.current();

        // With no scene open there is nothing to add to, so this returns silently.
        if (scene == null) return;

        if (at == null)
        {
            this.host.message("Nothing there to stand on");
            return;
        }

        SceneFile.Prop prop = new SceneFile.Prop();

        prop.type = SceneProps.TYPES.get(this.propType);
        prop.x = at.f_82479_;
        prop.y = at.f_82480_;
        prop.z = at.f_82481_;
        // The prop faces the character; with no character it faces yaw zero.
        double dx = WorldView.isActive() && WorldView.actor() != null ? WorldView.actor().m_20185_() - at.f_82479_ : 0;
        double dz = WorldView.isActive() && WorldView.actor() != null ? WorldView.actor().m_20189_() - at.f_82481_ : 1;

        // Yaw is in degrees, with 0 facing +z. A character 3 blocks east (dx 3, dz 0) gives
        // atan2(-3, 0) = -90, which faces +x.
        prop.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        prop.headYaw = prop.yaw;

        // The entry joins the scene only once its entity exists, so an unknown type leaves the
        // scene unchanged.
        if (SceneProps.stand(prop) == null)
        {
            this.host.message("This game has no " + prop.type);
            return;
        }

        scene.data.props.add(prop);
        scene.markDirty();
    }

    public void render(GuiGraphics g, Font font, int mx, int my, int x0, int y0)
    {
        // Shadow, body, header band, accent line and bottom edge.
        layout(font, x0, y0);
        // A translucent shadow, offset 2 px down and right.
        g.m_280509_(x0 + 2, y0 + 2, x0 + WIDTH + 2, y0 + this.height + 2, 0x50000000);
        g.m_280509_(x0, y0, x0 + WIDTH, y0 + this.height, 0xFF202024);
        // The header band is ROW + 6 = 20 px tall and covers the title row.
        g.m_280509_(x0, y0, x0 + WIDTH, y0 + ROW + 6, 0xFF2A2A30);
        g.m_280509_(x0, y0, x0 + WIDTH, y0 + 1, 0xFFFF6B5A);
        g.m_280509_(x0, y0 + this.height - 1, x0 + WIDTH, y0 + this.height, 0xFF35353C);

        for (int[] rule : this.rules)
        {
            g.m_280509_(rule[0], rule[1], rule[0] + rule[2], rule[1] + 1, 0xFF35353C);
        }

        for (Text t : this.texts)
        {
            g.m_280056_(font, t.text(), t.x(), t.y(), t.colour(), false);
        }

        for (Control c : this.controls)
        {
            int[] r = c.rect();
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
            float hov = Motion.hover(r[0], r[1], r[2], r[3], over);
            // Live controls get a 28% tint of their own colour.
            int base = c.live() ? Motion.alpha(c.colour(), 0.28F) : 0xFF2A2A30;
            g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], Motion.mix(base, 0xFF2C2C33, hov * 0.7F));
            g.m_280509_(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3],
                        c.live() ? c.colour() : Motion.mix(0xFF35353C, c.colour(), hov * 0.6F));
            // The label is centred vertically: (12 - 7) / 2 = 2 px down.
            g.m_280056_(font, c.label(), r[0] + (r[2] - font.m_92895_(c.label())) / 2, r[1] + (r[3] - 7) / 2,
                        Motion.mix(c.live() ? 0xFFE6E6EA : 0xFF9A9AA4, 0xFFE6E6EA, hov), false);
        }
    }

    /** True when the click lands on the panel, whether or not it hit a control. */
    public boolean mouseClicked(Font font, int mx, int my, int x0, int y0)
    {
        // Layout is rerun at this origin, so the hit rects match what render drew.
        layout(font, x0, y0);

        // A click outside the panel returns false.
        if (mx < x0 || mx >= x0 + WIDTH || my < y0 || my >= y0 + this.height)
        {
            return false;
        }

        for (Control c : List.copyOf(this.controls))
        {
            int[] r = c.rect();

            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3])
            {
                c.act().run();
                return true;
            }
        }

        return true;
    }

    /** What the panel asks of its page. */
    public interface Host
    {
        void message(String text);

        /** The current scene tick, used as the clip's start. */
        int sceneTick();
    }
}
