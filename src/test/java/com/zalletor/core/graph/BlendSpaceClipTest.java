/*
 * Tests a one-dimensional blend space clip. A position gives weight to the two samples whose
 * parameters bracket it, and a position past either end gives full weight to the end sample.
 * evaluate blends the samples' poses into a skeleton.
 */
package com.zalletor.core.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

class BlendSpaceClipTest {

    /** A looping one-second clip holding the right arm at this pitch. */
    private static AnimationClip armAt(float pitch) {
        AnimationClip clip = new AnimationClip("p" + pitch, "p", 1f, 20f, true);
        Transform t = new Transform();
        t.setRotationDegrees(pitch, 0, 0);
        clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(0f, t, null);
        return clip;
    }

    @Test
    void thePositionWeighsTheTwoSamplesAroundItAndClampsPastTheEnds() {
        // Samples at parameters 0, 1 and 3 hold the arm at 0, 40 and 80 degrees.
        BlendSpaceClip blend = new BlendSpaceClip("b", new AnimationGraph.BlendSpace("speed", List.of(
                new AnimationGraph.Sample(armAt(0), 0f),
                new AnimationGraph.Sample(armAt(40), 1f),
                new AnimationGraph.Sample(armAt(80), 3f))));

        blend.setPosition(1f);
        assertArrayEquals(new float[] {0f, 1f, 0f}, blend.weights(), 1e-6f);
        // 2.5 lies 1.5 of the way across the gap of 2 between samples 1 and 3, so they weigh 0.25
        // and 0.75.
        blend.setPosition(2.5f);
        assertArrayEquals(new float[] {0f, 0.25f, 0.75f}, blend.weights(), 1e-6f);
        // Matches the weighted parameters: 0.25 times 1 plus 0.75 times 3 is 2.5.
        assertEquals(2.5f, blend.blendedSpeed(), 1e-6f);
        Skeleton out = new HumanoidSkeleton();
        blend.evaluate(0.5f, out);
        // The pose mixes 40 and 80 degrees by the same weights: 0.25 times 40 plus 0.75 times 80
        // is 70.
        assertEquals(70f, out.getBone(BoneType.RIGHT_ARM).getLocalTransform().getRotationDegrees().x, 1e-3f);

        blend.setPosition(-5f);
        assertArrayEquals(new float[] {1f, 0f, 0f}, blend.weights(), 1e-6f);
        blend.setPosition(9f);
        assertArrayEquals(new float[] {0f, 0f, 1f}, blend.weights(), 1e-6f);
    }
}
