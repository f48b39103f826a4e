package com.zalletor.client.flash;

import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.core.flash.ViewRay;
import com.zalletor.core.flash.WorldPlacement;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;
import com.zalletor.core.runtime.RootMotionIntent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The Roots view.
 *
 * The actor is a REAL ArcActor added to the real client level, placed at a
 * base position and moved by the root travel it is given.
 *
 * Two ghosts (blue = before, orange = after) can be shown beside it, each
 * posed from its own skeleton and standing where its travel puts it.
 */
public final class WorldView {

    private WorldView() {}

    /**
     * The actor's root position and yaw for the given travel, made absolute
     * from the base: {x, y, z, yaw}. A null travel means no travel.
     */
    public static double[] rootAt(Transform placement) {
        // Travel is a change from rest; WorldPlacement turns it into a world
        // offset and a yaw relative to the base.
        RootMotionIntent intent = RootMotionIntent.between(NO_TRAVEL, placement == null ? NO_TRAVEL : placement);
        // The offset is turned by baseYaw, so the same travel moves the actor differently once the
        // base is turned.
        double[] o = WorldPlacement.offset(intent, baseYaw);
        return new double[]{baseX + o[0], baseY + o[1], baseZ + o[2],
                            WorldPlacement.yawAfter(intent, baseYaw)};
    }

    /**
     * The rest transform: a null travel and this one give the same root.
     */
    private static final Transform NO_TRAVEL = new Transform();

    private static ArcActor actor;
    /**
     * The level the actor was added to; frame() leaves the view once the client level is a
     * different object.
     */
    private static ClientLevel level;

    private static ArcActor ghostBefore;
    private static ArcActor ghostAfter;
    /**
     * Read on every pose request through the PoseSources lambdas, so updating these re-poses the
     * ghosts without registering them again.
     */
    private static Skeleton ghostBeforePose;
    private static Skeleton ghostAfterPose;

    // The spot the actor stands on. Root motion is applied as an OFFSET from
    // this, never as an absolute position -- see rootAt().
    private static double baseX, baseY, baseZ;
    private static float baseYaw;

    /** How far to the right of the recorded stand-in the actor is placed. */
    private static final double BESIDE = 1.5;

    public static boolean isActive() {
        return actor != null;
    }

    public static ArcActor actor() {
        return actor;
    }

    /** Enter: add the actor to the level, by default at the player's own
        position and body facing, and open the camera on it. */
    public static boolean enter(PoseSources.Source source) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer local = mc.f_91074_;
        if (local == null || mc.f_91073_ == null) return false;
        // Entering again first removes the previous actor and its ghosts.
        if (actor != null) exit();

        level = mc.f_91073_;
        baseX = local.m_20185_();
        baseY = local.m_20186_();
        baseZ = local.m_20189_();
        baseYaw = (float) OrbitView.wrapDegrees(local.f_20883_);

        // The actor wears the recorded stand-in's look when it is a player,
        // otherwise the local player's.
        AbstractClientPlayer wears = local;
        FlashScene scene = FlashScene.current();
        FlashReplay replay = FlashReplay.active();
        if (scene != null && replay != null) {
            Entity peer = replay.standIn();
            if (peer instanceof AbstractClientPlayer recorded) {
                wears = recorded;
            }
            if (scene.actorPlaced()) {
                // The scene's stored placement wins.
                SceneFile.Actor where = scene.actor();
                baseX = where.x; baseY = where.y; baseZ = where.z; baseYaw = where.yaw;
            } else if (peer != null) {
                // Stand BESIDE the stand-in, facing its way, and store that
                // placement in the scene.
                double[] right = OrbitView.right(peer.m_146908_());
                baseX = peer.m_20185_() + right[0] * BESIDE;
                baseY = peer.m_20186_();
                baseZ = peer.m_20189_() + right[2] * BESIDE;
                baseYaw = (float) OrbitView.wrapDegrees(peer.m_146908_());
                // The placement made here is stored in the scene.
                scene.placeActor(baseX, baseY, baseZ, baseYaw);
            }
        }
        actor = new ArcActor(level, wears);
        // The actor is placed before it is added to the level and before its pose source is
        // registered.
        actor.place(baseX, baseY, baseZ, baseYaw);
        level.m_104630_(actor.m_19879_(), actor);
        PoseSources.set(actor.m_20148_(), source);

        // Open on a front view of the base, at a fitted distance.
        OrbitView wideView = OrbitView.framing(OrbitView.Preset.FRONT, baseX, baseY, baseZ, baseYaw);
        // The preset's distance is passed through fit() before the camera opens.
        EditorCamera.activate(wideView.atDistance(EditorCamera.fit(wideView.distance())));
        return true;
    }

    /** Leave the world view and remove every entity we added. */
    public static void exit() {
        // Ghosts go first: removeGhost() needs level, which is cleared below.
        ghostBefore = removeGhost(ghostBefore);
        ghostAfter = removeGhost(ghostAfter);
        if (actor != null) {
            PoseSources.clear(actor.m_20148_());
            // An entity that already reports being removed is not removed again.
            if (level != null && !actor.m_213877_()) {
                level.m_171642_(actor.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
        actor = null;
        level = null;
        ActorCapture.clear();
        EditorCamera.deactivate();
    }

    /** Move the actor to the base offset by the given travel, via
        {@link RootMotionIntent}. Leaves the view if the level changed or the
        player is gone. */
    public static void frame(Transform travel) {
        if (actor == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // A changed level or a missing player ends the view instead of moving an actor in a stale
        // world.
        if (mc.f_91073_ != level || mc.f_91074_ == null) {
            exit();
            return;
        }
        stand(actor, travel);
    }

    private static void stand(ArcActor who, Transform travel) {
        double[] at = rootAt(travel);
        who.place(at[0], at[1], at[2], (float) at[3]);
    }

    // ----- Ghosts --------------------------------------------------------------

    /** Show or update the before/after ghosts, each posed from its skeleton and
        standing where its travel puts it. A null skeleton removes that ghost. */
    public static void ghosts(Skeleton before, Transform beforeTravel,
                              Skeleton after, Transform afterTravel) {
        // Ghosts copy the actor's look and need its level, so nothing is shown without an active
        // actor.
        if (actor == null) return;
        // Stored before ghost() runs, so a newly created ghost's pose source sees the new
        // skeleton.
        ghostBeforePose = before;
        ghostAfterPose = after;
        ghostBefore = ghost(ghostBefore, before, beforeTravel, Tokens.ONION_BEFORE, true);
        ghostAfter = ghost(ghostAfter, after, afterTravel, Tokens.ONION_AFTER, false);
    }

    private static ArcActor ghost(ArcActor existing, Skeleton pose, Transform travel,
                                  int argb, boolean before) {
        if (pose == null) return removeGhost(existing);
        ArcActor ghost = existing;
        if (ghost == null) {
            // Unpacks ARGB. Example: 0x80FF8000 gives r 1.0, g about 0.5, b 0 and a about 0.5.
            float r = ((argb >> 16) & 0xFF) / 255f;
            float g = ((argb >> 8) & 0xFF) / 255f;
            float b = (argb & 0xFF) / 255f;
            float a = ((argb >>> 24) & 0xFF) / 255f;
            ghost = new ArcActor(level, actor.look(), new float[]{r, g, b, a});
            level.m_104630_(ghost.m_19879_(), ghost);
            // Each lambda reads the static field when called, not the skeleton passed in now.
            PoseSources.set(ghost.m_20148_(), before ? () -> ghostBeforePose : () -> ghostAfterPose);
        }
        stand(ghost, travel);
        return ghost;
    }

    private static ArcActor removeGhost(ArcActor ghost) {
        if (ghost != null) {
            PoseSources.clear(ghost.m_20148_());
            if (level != null && !ghost.m_213877_()) {
                level.m_171642_(ghost.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
        // Always null, so callers can clear their field by assigning the result.
        return null;
    }

    /** The two ghost actors; either may be null. */
    public static ArcActor[] ghostActors() {
        return new ArcActor[]{ghostBefore, ghostAfter};
    }

    /** Move the actor's base and store it in the current scene, if any. */
    public static void placeAt(double x, double y, double z, float yaw) {
        baseX = x;
        baseY = y;
        baseZ = z;
        baseYaw = (float) OrbitView.wrapDegrees(yaw);
        FlashScene scene = FlashScene.current();
        // Only the base changes here; the actor moves on the next frame() call.
        if (scene != null) scene.placeActor(baseX, baseY, baseZ, baseYaw);
    }

    /** Turn the base about the vertical axis by degrees, snapped to snapTo.
        Only the yaw moves. */
    public static void turn(double degrees, double snapTo) {
        placeAt(baseX, baseY, baseZ, ViewRay.snap(baseYaw + degrees, snapTo));
    }

    /** Move the base without storing it in the scene. */
    public static void standAt(double x, double y, double z, float yaw) {
        // The scene keeps its stored placement, so a later enter() goes back to that spot.
        baseX = x; baseY = y; baseZ = z;
        baseYaw = (float) OrbitView.wrapDegrees(yaw);
    }

    public static double baseX() { return baseX; }
    public static double baseZ() { return baseZ; }
    public static double baseY() { return baseY; }
    public static float baseYaw() { return baseYaw; }

    // ----- Framing buttons ------------------------------------------------------

    /** Ease the camera to a preset framing of the actor, at a fitted distance. */
    public static void frameWith(OrbitView.Preset preset) {
        if (actor == null) return;
        // Frames the actor where it stands now, travel included, not the base.
        OrbitView snapped = OrbitView.framing(preset,
            actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_());
        EditorCamera.easeTo(snapped.atDistance(EditorCamera.fit(snapped.distance())));
    }

    /** Ease to EYE LEVEL looking ALONG the actor's facing. */
    public static void playersView() {
        if (actor == null) return;
        EditorCamera.easeTo(OrbitView.fromEye(actor.m_20185_(), actor.m_20186_() + actor.m_20192_(),
            actor.m_20189_(), actor.m_146908_(), 0.0, 3.0));
    }
}
