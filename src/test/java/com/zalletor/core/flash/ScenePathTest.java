/*
 * Checks sampling an actor's scene path, a list of keys each with tick, position, yaw and easing
 * name. Between keys, the first key's easing drives the movement and yaw turns the shorter way
 * round. Before the first key or after the last, the nearest key holds, and an empty path gives
 * null.
 */
package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScenePathTest {

    @Test
    void betweenTwoKeysTheActorMovesByTheFirstKeysEasingAndTurnsTheShortWay() {
        List<ScenePath.Key> path = List.of(
                new ScenePath.Key(10, 0, 64, 0, 170f, "Smooth"),
                new ScenePath.Key(30, 8, 64, 0, -170f, "Hold"),
                new ScenePath.Key(40, 8, 64, 10, -170f, "Linear"));

        ScenePath.Spot half = ScenePath.at(path, 20);
        assertEquals(180f, half.yaw(), 1e-4f);                 // 170 -> 190, not back through 0
        // Tick 15 is a quarter of the way from 10 to 30, and smoothstep gives 3(0.25)^2 -
        // 2(0.25)^3 = 0.15625 of the move to x = 8.
        assertEquals(0.15625 * 8, ScenePath.at(path, 15).x(), 1e-9); // smoothstep(0.25)
        assertEquals(0.0, ScenePath.at(path, 39).z(), 1e-9);   // the hold waits for its next key
        assertEquals(10.0, ScenePath.at(path, 40).z(), 1e-9);
        assertEquals(0.0, ScenePath.at(path, 0).x(), 1e-9);    // before the first key, its place
        assertEquals(10.0, ScenePath.at(path, 99).z(), 1e-9);
        assertNull(ScenePath.at(List.of(), 5));
    }
}
