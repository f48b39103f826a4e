package com.zalletor.core.flash;

import com.zalletor.core.runtime.RootMotionIntent;

/**
 * Placing a clip in the world: the clip's root motion ({@link RootMotionIntent}) moves the
 * actor from where it was last put. The local horizontal travel is rotated by the actor's yaw
 * to reach world space; vertical travel passes through, and the actor turns by the clip's turn.
 */
public final class WorldPlacement {

    private WorldPlacement() {
    }

    /** The world-space offset the clip's local travel adds to an actor facing {@code yawDegrees}. */
    public static double[] offset(RootMotionIntent travel, double yawDegrees) {
        // With pitch 0 the forward axis is horizontal, so only its x and z enter the world offset
        // below.
        double[] look = OrbitView.look(yawDegrees, 0); // the forward axis
        double[] right = OrbitView.right(yawDegrees);  // and the right-hand one
        return new double[]{
                look[0] * travel.forward() + right[0] * travel.right(),
                travel.up(),
                look[2] * travel.forward() + right[2] * travel.right()};
    }

    /** The yaw after the clip's turn is applied. */
    public static double yawAfter(RootMotionIntent travel, double yawDegrees) {
        // The clip's turn is subtracted: a positive yawDegrees in the intent lowers the actor's
        // yaw.
        return yawDegrees - travel.yawDegrees();
    }
}
