/*
 * Checks how PlayerAnimationController turns clips into a skeleton pose. It covers sampling at the
 * playhead and between ticks, looping at a playback rate, the upper layer taking arm bones while
 * the base keeps the legs, and a timed stop fading back to rest. Each clip holds two pitch keys
 * per bone, so every expected angle is a simple proportion of the playhead.
 */
package com.zalletor.core.runtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

class PlayerAnimationControllerTest {

    /**
     * Each tick advances 0.05 s, so 20 ticks make one second of clip at rate 1.
     */
    private static final float TICK = 0.05f;

    private static Transform pitched(float degrees) {
        Transform t = new Transform();
        t.setRotationDegrees(degrees, 0, 0);
        return t;
    }

    /** A clip holding each given bone at its pitch from {@code from} degrees at 0 s to {@code to} at the end. */
    private static AnimationClip clip(String id, float seconds, boolean loop, float from, float to, BoneType... bones) {
        AnimationClip clip = new AnimationClip(id, id, seconds, 20f, loop);
        for (BoneType bone : bones) {
            // With null interpolation on both keys, the tests expect the pitch to move in
            // proportion to time, for example 40 degrees at 0.5 s between 0 and 80.
            clip.getTrack(bone).addOrUpdateKeyframe(0f, pitched(from), null);
            clip.getTrack(bone).addOrUpdateKeyframe(seconds, pitched(to), null);
        }
        return clip;
    }

    private static float pitch(Skeleton pose, BoneType bone) {
        // Reads the x Euler angle in degrees, which is the pitch that pitched() set.
        return pose.getBone(bone).getLocalTransform().getRotationDegrees().x;
    }

    private static void ticks(PlayerAnimationController c, int n) {
        for (int i = 0; i < n; i++) c.tick(TICK);
    }

    @Test
    void aPlayedClipPosesTheSkeletonAtItsPlayheadAndALoopWraps() {
        PlayerAnimationController c = new PlayerAnimationController();
        c.play(clip("raise", 1f, false, 0, 80, BoneType.RIGHT_ARM), 1f, false, 0f, 0f);
        ticks(c, 10);
        // Ten ticks put the playhead at 0.5 s, halfway from 0 to 80 degrees.
        assertEquals(0.5f, c.getCurrentTimeSeconds(), 1e-6f);
        assertEquals(40f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
        // Half a tick later in the frame, the clip has moved on by half a tick.
        assertEquals(42f, pitch(c.framePose(0.025f), BoneType.RIGHT_ARM), 1e-3f);

        PlayerAnimationController looping = new PlayerAnimationController();
        // Rate 2 advances the clip 0.1 s per tick.
        looping.play(clip("swing", 1f, true, 0, 80, BoneType.RIGHT_ARM), 2f, true, 0f, 0f);
        ticks(looping, 12); // 1.2 s of clip at double speed
        // 1.2 s of clip time wraps past the 1 s end to 0.2 s, where the pitch is 0.2 × 80 = 16.
        assertEquals(0.2f, looping.getCurrentTimeSeconds(), 1e-5f);
        assertTrue(looping.isPlaying());
        assertEquals(16f, pitch(looping.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
    }

    @Test
    void theUpperLayerReplacesTheArmsAndLeavesTheLegsToTheBase() {
        PlayerAnimationController c = new PlayerAnimationController();
        c.play(AnimationLayer.BASE, clip("base", 1f, true, 30, 30, BoneType.RIGHT_ARM, BoneType.RIGHT_LEG),
                1f, true, 0f, 0f);
        c.play(AnimationLayer.UPPER, clip("upper", 1f, true, 80, 80, BoneType.RIGHT_ARM, BoneType.RIGHT_LEG),
                1f, true, 0f, 0f);
        // The upper layer's 80 replaces the base's 30 on the arm but not on the leg.
        ticks(c, 2);
        assertEquals(80f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
        assertEquals(30f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_LEG), 1e-3f);

        // With a zero fade, one tick brings the arm back to the base layer's 30.
        c.stop(AnimationLayer.UPPER, 0f);
        ticks(c, 1);
        assertEquals(30f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
    }

    @Test
    void stoppingFadesToThePoseBeneathOverTheFadeAndThenLetsGo() {
        AnimationClip held = clip("held", 1f, true, 80, 80, BoneType.RIGHT_ARM);
        held.setBlendStyle(BlendStyle.FLOW);
        PlayerAnimationController c = new PlayerAnimationController();
        c.play(held, 1f, true, 0f, 0f);
        ticks(c, 1);
        assertEquals(80f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);

        c.stop(0.5f); // ten ticks
        ticks(c, 5);
        assertTrue(c.isPosing());
        // Five of the fade's ten ticks leave the arm halfway from 80 to the rest pose of 0, at 40.
        assertEquals(40f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
        ticks(c, 5);
        // Once the fade has run out, the controller stops posing and the arm is back at 0.
        assertFalse(c.isPosing());
        assertEquals(0f, pitch(c.getEvaluatedSkeleton(), BoneType.RIGHT_ARM), 1e-3f);
    }
}
