package com.zalletor.client.flash;

import com.zalletor.core.flash.OrbitView;
import com.zalletor.core.flash.ViewRay;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where, in the world, do things stand?
 *
 * Two kinds of targets:
 *
 *  - underCursor(): cast the mouse ray onto whatever block face is under the
 *    cursor, then settle the point onto a real landing surface beneath it.
 *
 *  - onLevel(): intersect the mouse ray with a horizontal plane at a given
 *    height. The target does NOT snap to blocks.
 */
public final class WorldStaging {

    /** How far a cursor ray is cast. */
    private static final double REACH = 160.0;
    /** How many blocks below the start point to look for the ground -- see ground(). */
    private static final int GROUND_SEARCH = 48;

    /**
     * Static-only holder; never instantiated.
     */
    private WorldStaging() {}

    /**
     * Where the cursor sits, on a sensible support, as a world position.
     *
     *  1. If the ray hits nothing, there is no target.
     *
     *  2. If it hits the TOP of a block, use the hit point itself.
     *
     *  3. If it hits the SIDE of something, step just off that face and
     *     drop to the first surface below it; null if none is found.
     */
    public static Vec3 underCursor(double mouseX, double mouseY, double width, double height) {
        Minecraft mc = Minecraft.m_91087_();
        OrbitView view = EditorCamera.shown();
        if (view == null || mc.f_91073_ == null) return null;

        double[] eye = view.eye();
        // The lens offset is subtracted from the cursor position before the ray direction is
        // built, so every cast here uses the same shifted centre as the shown view.
        double[] cursor = ViewRay.ndc(mouseX, mouseY, width, height);
        double[] through = EditorCamera.lens();
        double[] dir = ViewRay.direction(view.yaw(), view.pitch(),
            cursor[0] - through[0], cursor[1] - through[1],
            mc.f_91066_.m_231837_().m_231551_(), width / height);

        Vec3 from = new Vec3(eye[0], eye[1], eye[2]);
        Vec3 to = from.m_82520_(dir[0] * REACH, dir[1] * REACH, dir[2] * REACH);
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));

        // A miss has no target; a hit on a top face is the target itself.
        if (hit.m_6662_() == HitResult.Type.MISS) return null;
        Vec3 point = hit.m_82450_();
        // Any other face, including the underside of a block, falls through to the ground search
        // below.
        if (hit.m_82434_() == Direction.UP) return point;

        // Looking at a SIDE: step just off the face and search down from the
        // middle of the block in front of it.
        Direction hitFace = hit.m_82434_();
        // Only the x and z parts of the face normal are used, so a hit on the underside gets no
        // horizontal step.
        Vec3 offBlock = point.m_82520_(hitFace.m_122429_() * 0.3, 0,
            hitFace.m_122431_() * 0.3);
        // The search starts at the middle of the neighbouring block on the hit face's side.
        // Example: a north-face hit on a block at y 64 gives topY 64.5, so ground() accepts tops
        // up to 65.5, including a full block (top 65) in that neighbouring cell.
        double topY = hit.m_82425_().m_121945_(hitFace).m_123342_() + 0.5;
        return ground(mc.f_91073_, offBlock.f_82479_, topY, offBlock.f_82481_);
    }

    /**
     * Where the cursor sits on the horizontal plane at world height y.
     *
     * A pure ray/plane intersection: no block casts.
     *
     * Returns null when the ray runs parallel to or away from that plane, or
     * meets it beyond REACH.
     */
    public static Vec3 onLevel(double mouseX, double mouseY, double width, double height, double y) {
        Minecraft mc = Minecraft.m_91087_();
        OrbitView view = EditorCamera.shown();
        if (view == null) return null;

        double[] eye = view.eye();
        double[] cursor = ViewRay.ndc(mouseX, mouseY, width, height);
        double[] through = EditorCamera.lens();
        double[] dir = ViewRay.direction(view.yaw(), view.pitch(),
            cursor[0] - through[0], cursor[1] - through[1],
            mc.f_91066_.m_231837_().m_231551_(), width / height);

        // A near-horizontal ray would make t huge or divide by almost zero.
        if (Math.abs(dir[1]) < 1.0e-6) return null;
        // Example: eye at y 70, plane at y 64, dir[1] -0.5 gives t 12.
        double t = (y - eye[1]) / dir[1];
        // t at or below zero means the plane is behind the eye.
        if (t <= 0.0 || t > REACH) return null;

        return new Vec3(eye[0] + dir[0] * t, y, eye[2] + dir[2] * t);
    }

    /** The surface straight under the view's focus point. */
    public static Vec3 underFocus() {
        Minecraft mc = Minecraft.m_91087_();
        OrbitView view = EditorCamera.shown();
        if (view == null || mc.f_91073_ == null) return null;
        // The search starts at the focus height, so a surface up to one block above the focus is
        // still accepted.
        return ground(mc.f_91073_, view.focusX(), view.focusY(), view.focusZ());
    }

    /** Walk down from a point until there is something to stand on. */
    static Vec3 ground(Level level, double x, double y, double z) {
        // The start point is floored to its block; the returned point keeps the original x and z.
        BlockPos.MutableBlockPos pos = BlockPos.m_274561_(x, y, z).m_122032_();
        // Walk DOWN looking for a top surface at most one block above the start.
        for (int i = 0; i < GROUND_SEARCH; i++) {
            // Blocks with an empty collision shape, such as air, are passed over.
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_()) {
                // Example: a bottom slab at block y 63 gives a top of 63.5.
                double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                // A surface too far above the start point is skipped and the
                // search continues further down.
                if (top <= y + 1.0) return new Vec3(x, top, z);
            }
            pos.m_122173_(Direction.DOWN);
        }
        // No surface within GROUND_SEARCH blocks of the start.
        return null;
    }
}
