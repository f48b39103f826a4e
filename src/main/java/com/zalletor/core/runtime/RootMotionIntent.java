package com.zalletor.core.runtime;

import com.zalletor.core.model.Transform;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * How far the root should travel and turn over a span of time, expressed from the root's own point of view.
 */
public record RootMotionIntent(double right, double up, double forward,
                               /**
                                * Degrees of turn about the up axis.
                                */
                               double yawDegrees) {

    /** Below this in every component the intent counts as no motion at all. */
    static final double NOTHING = 1e-9;

    boolean isNothing() {
        // Each component is tested on its own with one threshold, degrees and distances alike.
        return Math.abs(this.right) < NOTHING
                && Math.abs(this.up) < NOTHING
                && Math.abs(this.forward) < NOTHING
                && Math.abs(this.yawDegrees) < NOTHING;
    }

    RootMotionIntent plus(final RootMotionIntent other) {
        return new RootMotionIntent(this.right + other.right, this.up + other.up,
                this.forward + other.forward, this.yawDegrees + other.yawDegrees);
    }

    /**
     * Yaw scales along with the distances.
     */
    RootMotionIntent scaled(final double by) {
        return new RootMotionIntent(this.right * by, this.up * by, this.forward * by, this.yawDegrees * by);
    }

    /**
     * The intent between two root configurations: {@code b} expressed from {@code a}'s point of view.
     */
    public static RootMotionIntent between(final Transform a, final Transform b) {
        final Quaternionf inverseA = new Quaternionf(a.rotation).invert();
        // The displacement is rotated into a's frame, so right, up and forward are relative to a's
        // facing.
        final Vector3f moved = inverseA.transform(new Vector3f(b.position).sub(a.position));
        // The turn from a to b; its yaw is read from the rotation's vertical part.
        final Quaternionf turn = new Quaternionf(inverseA).mul(b.rotation);
        // Reading yaw as 2 atan2(y, w) is exact only when the turn is purely about the up axis.
        // The result is wrapped into [-pi, pi].
        double yaw = 2.0 * Math.atan2(turn.y, turn.w);
        if (yaw > Math.PI) {
            yaw -= 2.0 * Math.PI;
        }
        if (yaw < -Math.PI) {
            yaw += 2.0 * Math.PI;
        }
        // All components are negated.
        return new RootMotionIntent(-moved.x, -moved.y, -moved.z, -Math.toDegrees(yaw));
    }
}
