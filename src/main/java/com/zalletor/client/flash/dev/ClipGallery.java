package com.zalletor.client.flash.dev;

import com.zalletor.ZalleTorMod;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Development tool: plays clips one at a time on the local player's BASE
 * layer and takes a series of screenshots of each through a fixed, invisible
 * armor-stand camera. No HUD, daytime, arena cleared. Screenshots are named
 * arcgallery_<id>_<n>.png.
 *
 * System property arc.gallery: comma-separated clip ids, or "all" to show
 * every move_, lock_, turn_ and skid_ clip in graphs/clips, one after another.
 */
public final class ClipGallery {

    /** What to show: comma-separated clip ids, or "all". */
    static final String WANTED = System.getProperty("arc.gallery", "");

    static final int SHOTS = 6;        // stills per clip, spread across its length
    static final int SETTLE = 8;       // ticks after starting a clip before the first still

    private static int phase;
    private static int phaseTick;
    private static List<String> ids;
    private static int index;          // which clip is on stage
    private static int clipStart;       // tick the current clip went on
    private static int clipTicks;       // its duration in ticks
    private static int shot;            // stills taken for the on-stage clip
    private static BlockPos floor;

    private ClipGallery() {}

    static boolean on() {
        return !WANTED.isEmpty();
    }

    private static void log(String line) {
        ZalleTorMod.LOGGER.info("[Arc gallery] {}", line);
    }

    /** Returns true when the run is over. */
    static boolean frame(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        // The player's tick count is the clock for every wait below.
        int tick = mc.f_91074_.f_19797_;

        switch (phase) {
            case 0 -> {   // Set up the arena once and summon the camera stand
                File dir = new File(ForgePaths.getAnimationDirectory(), "graphs/clips");
                if ("all".equals(WANTED)) {
                    // If the directory cannot be listed, the result is null and no clips are
                    // shown.
                    String[] listed = dir.list((d, name) -> name.endsWith(".json") && (name.startsWith("move_") || name.startsWith("lock_") || name.startsWith("turn_") || name.startsWith("skid_")));
                    ids = new ArrayList<>();
                    for (String listedName : (listed == null ? new String[0] : listed)) ids.add(listedName.substring(0, listedName.length() - ".json".length()));
                    // Sorted so an "all" run always shows clips in the same order.
                    ids.sort(null);
                } else {
                    // Ids are used as written: no trimming, so "a, b" keeps the space before b.
                    ids = new ArrayList<>(Arrays.asList(WANTED.split(",")));
                }
                floor = mc.f_91074_.m_20183_();
                int fx = floor.m_123341_();
                int fy = floor.m_123342_();
                int fz = floor.m_123343_();
                command(mc, "time set 6000");
                command(mc, "weather clear");
                command(mc, "gamerule doDaylightCycle false");
                // Clears a 13 by 13 area, five blocks high from the player's feet; the next fill
                // lays the floor one block below.
                command(mc, "fill " + (fx - 6) + " " + fy + " " + (fz - 6) + " " + (fx + 6) + " " + (fy + 4) + " " + (fz + 6) + " air");
                command(mc, "fill " + (fx - 6) + " " + (fy - 1) + " " + (fz - 6) + " " + (fx + 6) + " " + (fy - 1) + " " + (fz + 6) + " smooth_stone");
                // Removes every armor stand, so the stand found in phase 1 is the one summoned
                // here.
                command(mc, "kill @e[type=armor_stand]");
                // Recentre on the block, looking along yaw 0.
                command(mc, "tp @p " + (fx + 0.5) + " " + fy + " " + (fz + 0.5) + " 0 0");
                // An invisible stand diagonally off the player, turned back
                // towards it, to serve as the camera.
                command(mc, "summon armor_stand " + (fx + 0.5 + 2.1) + " " + (fy - 0.8) + " " + (fz + 0.5 + 2.1) + " {NoGravity:1b,Invisible:1b,Rotation:[135f,10f]}");
                log("showing " + ids.size() + " clips: " + ids);
                phase = 1;
                phaseTick = tick;
            }
            case 1 -> { // Wait for the stand, then look through it with the HUD hidden and start playing
                // Commands run later on the server thread, so wait 40 ticks for the stand to
                // appear on the client.
                if (tick - phaseTick < 40) return false;
                ArmorStand camera = null;
                for (Entity found : mc.f_91073_.m_104735_()) {
                    // The summoned stand is about 3 blocks away diagonally; if several stands are
                    // within 8 blocks, the last one found wins.
                    if (found instanceof ArmorStand stand && stand.m_20270_(mc.f_91074_) < 8) camera = stand;
                }
                if (camera == null) { log("no camera stand"); return true; }
                mc.m_91118_(camera);
                mc.f_91066_.f_92062_ = true;
                phase = 2;
                // Starts at -1 so next() advances to the first clip.
                index = -1;
                next(mc, tick);
            }
            case 2 -> {   // Keep the player square and take the stills for the current clip.
                face(mc);
                if (index >= ids.size()) return true;
                // Spread the stills evenly across the clip, after a short settle.
                int due = clipStart + SETTLE + shot * clipTicks / SHOTS;
                if (tick >= due) {
                    String name = "arcgallery_" + ids.get(index) + "_" + shot + ".png";
                    Screenshot.m_92295_(
                        mc.f_91069_, name, mc.m_91385_(), message -> {});
                    shot++;
                    // The next clip's start is the tick of this last still.
                    if (shot >= SHOTS) next(mc, tick);
                }
            }
            default -> { return true; }
        }
        return false;
    }

    /** Keep the player's view, head and body at yaw 0, pitch 0. */
    private static void face(Minecraft mc) {
        // Called every tick in phase 2, so the player stays square to the fixed camera.
        mc.f_91074_.m_146922_(0);
        mc.f_91074_.m_5616_(0);
        mc.f_91074_.f_20886_ = 0;
        mc.f_91074_.m_5618_(0);
        mc.f_91074_.f_20884_ = 0;
        mc.f_91074_.m_146926_(0);
    }

    private static void next(Minecraft mc, int tick) {
        index++;
        shot = 0;
        // With index past the end, phase 2 ends the run on its next frame.
        if (index >= ids.size()) { log("done"); return; }
        String id = ids.get(index);
        AnimationClip clip =
            AnimationStorage.loadAnimation(
                id, new File(ForgePaths.getAnimationDirectory(), "graphs/clips"));
        PlayerAnimationController controller =
            AnimationRuntimeManager.getInstance()
                .getController(mc.f_91074_.m_20148_());
        // An unloadable clip is skipped by moving straight on, one nested call per consecutive
        // failure.
        if (clip == null || controller == null) { log("could not play " + id); next(mc, tick); return; }
        // Seconds to ticks at 20 per second (1.5 s gives 30). At least SHOTS ticks, so stills land
        // on separate ticks.
        clipTicks = Math.max(SHOTS, Math.round(clip.getDuration() * 20f));
        controller.play(AnimationLayer.BASE, clip, 1.0F, true);
        clipStart = tick;
        log("playing " + id + " (" + clipTicks + " ticks)");
    }

    private static void command(Minecraft mc, String command) {
        MinecraftServer server = mc.m_91092_();
        // Without an integrated server, commands do nothing.
        if (server != null) server.execute(() -> server.m_129892_().m_230957_(server.m_129893_(), command));
    }
}
