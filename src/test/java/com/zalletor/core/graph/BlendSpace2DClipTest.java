package com.zalletor.core.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;

class BlendSpace2DClipTest {

    private static AnimationGraph.Sample2D at(float angle, float speed) {
        return new AnimationGraph.Sample2D(new AnimationClip("s", "s", 1f, 20f, true), angle, speed, 0f);
    }

    @Test
    void theAngleBlendsWithinARingAcrossTheWrapAndTheSpeedBetweenRings() {
        // 0 idle; 1..4 a ring at speed 1: forward, right, back, left.
        BlendSpace2DClip blend = new BlendSpace2DClip("m", new AnimationGraph.BlendSpace2D("angle", "speed", List.of(
                at(0, 0), at(0, 1), at(90, 1), at(180, 1), at(-90, 1))));

        blend.setPosition(45, 1);
        // 45 is midway between forward (0) and right (90) on the speed-1 ring.
        assertArrayEquals(new float[] {0, 0.5f, 0.5f, 0, 0}, blend.weights(), 1e-6f);
        // Between back (180) and left (-90), through the wrap.
        blend.setPosition(-135, 1);
        assertArrayEquals(new float[] {0, 0, 0, 0.5f, 0.5f}, blend.weights(), 1e-6f);
        // Angles are taken modulo 360.
        blend.setPosition(540, 1); // = 180
        assertArrayEquals(new float[] {0, 0, 0, 1, 0}, blend.weights(), 1e-6f);
        // Halfway between the rings: half idle, half the ring's blend.
        blend.setPosition(90, 0.5f);
        // Speed 0.5 is halfway between idle at 0 and the ring at 1.
        assertArrayEquals(new float[] {0.5f, 0, 0.5f, 0, 0}, blend.weights(), 1e-6f);
        blend.setPosition(90, 4);
        // A speed past the outer ring is clamped to that ring.
        assertArrayEquals(new float[] {0, 0, 1, 0, 0}, blend.weights(), 1e-6f);

        // A gap wider than 90 degrees hands its middle to the ring below.
        BlendSpace2DClip wide = new BlendSpace2DClip("w", new AnimationGraph.BlendSpace2D("angle", "speed", List.of(
                at(0, 0), at(0, 1), at(180, 1))));
        // With anchors 180 degrees apart, the point 90 degrees from each gives everything to the
        // ring below.
        wide.setPosition(90, 1);  // 90 from both anchors
        assertArrayEquals(new float[] {1, 0, 0}, wide.weights(), 1e-6f);
        wide.setPosition(-22.5f, 1); // half the handover from the forward anchor
        assertArrayEquals(new float[] {0.5f, 0.5f, 0}, wide.weights(), 1e-6f);
    }
}
