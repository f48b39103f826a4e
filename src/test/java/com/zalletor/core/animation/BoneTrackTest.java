/*
 * Tests how bone tracks turn keyframes into poses. A clip evaluated at a time writes each keyed
 * bone's blended local transform into a skeleton and puts bones it does not key back to rest. A
 * single track can also hold one channel until its next key while the other channels keep
 * blending.
 */
package com.zalletor.core.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

class BoneTrackTest {

    /**
     * Builds a transform pitched about x by the given degrees and raised to height y, so one call
     * fixes both a rotation and a position to check.
     */
    private static Transform pose(float pitchDegrees, float y) {
        Transform t = new Transform();
        t.setRotationDegrees(pitchDegrees, 0, 0);
        t.position.y = y;
        return t;
    }

    @Test
    void aClipPosesTheBoneHalfwayBetweenTwoKeysAndResetsBonesWithoutKeys() {
        AnimationClip clip = new AnimationClip("c", "c", 1f, 20f, false);
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0.5f, pose(0, 0), null);
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(1.0f, pose(90, 2), null);
        Skeleton skeleton = new HumanoidSkeleton();
        // The head gets a pose away from rest first, so the later check proves that evaluate
        // clears bones the clip has no keys for.
        skeleton.getBone(BoneType.HEAD).getLocalTransform().set(pose(30, 1));

        // Time 0.75 lies midway between the keys at 0.5 and 1.0, so the arm should reach pitch 45
        // and height 1, half of 90 and half of 2.
        clip.evaluate(0.75f, skeleton);

        Transform arm = skeleton.getBone(BoneType.RIGHT_ARM).getLocalTransform();
        assertTrue(arm.rotation.equals(pose(45, 0).rotation, 1e-5f), arm.rotation.toString());
        assertEquals(1f, arm.position.y, 1e-5f);
        // Before the first key the first pose holds.
        clip.evaluate(0.1f, skeleton);
        assertTrue(skeleton.getBone(BoneType.RIGHT_ARM).getLocalTransform().rotation.equals(new Quaternionf(), 1e-6f));
        // A bone the clip does not key goes back to rest.
        assertTrue(skeleton.getBone(BoneType.HEAD).getLocalTransform().rotation.equals(new Quaternionf(), 1e-6f));
        assertEquals(0f, skeleton.getBone(BoneType.HEAD).getLocalTransform().position.y);
    }

    @Test
    void aHeldChannelStepsAtTheNextKeyWhileTheOthersStillBlend() {
        BoneTrack track = new BoneTrack(BoneType.BODY);
        KeyframeInterpolation holdRotation = KeyframeInterpolation.linear();
        holdRotation.setOutHold(Channel.ROTATION);
        track.addOrUpdateKeyframe(0f, pose(0, 0), holdRotation);
        track.addOrUpdateKeyframe(1f, pose(90, 4), null);

        // At 0.99 the held rotation still shows the first key's identity, while height has blended
        // 0.99 of the way from 0 to 4, giving 3.96.
        Transform almost = track.evaluate(0.99f);
        assertTrue(almost.rotation.equals(new Quaternionf(), 1e-6f));
        assertEquals(3.96f, almost.position.y, 1e-4f);
        // At exactly the next key's time the hold ends and the rotation jumps to the 90 degree
        // pitch.
        assertTrue(track.evaluate(1f).rotation.equals(pose(90, 0).rotation, 1e-6f));
    }
}
