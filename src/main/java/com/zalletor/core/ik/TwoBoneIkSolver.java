package com.zalletor.core.ik;

import com.zalletor.core.model.RigDefinition;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Analytic two-bone inverse kinematics.
 * <p>
 * Given an upper and lower segment length and a target point relative to the chain root, this
 * returns the root and mid joint rotations that put the effector on the target. It is a pure
 * function of its inputs: the same arguments always give the same pose.
 * <p>
 * The solve is done in 3D; the bend plane is chosen from a bend direction and may be swivelled
 * about the root-to-target line, subject to the root's twist limit.
 */
public final class TwoBoneIkSolver {

    private TwoBoneIkSolver() {}

    /** The upper bone's rest axis. */
    private static final Vector3f REST_DIRECTION = new Vector3f(0f, 1f, 0f);

    /**
     * The joint axis, and therefore the whole bend. The elbow is a hinge: every degree of elbow
     * bend is a degree of rotation about +X.
     */
    private static final Vector3f HINGE_AXIS = new Vector3f(1f, 0f, 0f);

    /**
     * A target closer to the root than this is treated as degenerate, since the direction to it
     * is not meaningful.
     */
    private static final float DEGENERATE_DISTANCE = 1e-4f;

    /**
     * How finely the twist limit is searched for the nearest allowed swivel, in degrees, before
     * the boundary is bisected.
     */
    private static final float TWIST_SEARCH_STEP_DEGREES = 0.5f;

    /** Bisection halvings after a bracket is found. */
    private static final int TWIST_EDGE_HALVINGS = 24;

    /**
     * How many steps to spend straightening the chain toward full reach once no swivel at the
     * current span satisfies the twist limit.
     */
    private static final int STRAIGHTEN_STEPS = 40;

    private static final float SIDE_DEGENERATE = 1e-4f;

    /**
     * The outcome of a solve: the two local rotations, and flags describing how the result
     * departs from the request.
     */
    public record Result(
            Quaternionf rootRotation,
            Quaternionf midRotation,
            boolean clampedByLimit,
            boolean outOfReach,
            boolean tooClose,
            boolean degenerate,
            boolean turnedByTwistLimit,
            boolean outsideTwistLimit
    ) {
        /** Whether the effector landed on the target. */
        public boolean reachedTarget() {
            // The twist flags are left out because a swivel about the root-to-target line keeps
            // the effector on that line. Any shortening made to satisfy the twist limit is
            // reported through clampedByLimit instead.
            return !clampedByLimit && !outOfReach && !tooClose && !degenerate;
        }
    }

    /**
     * Solve with no twist limit at all, using {@code RigDefinition.TwistLimit.free(null)}.
     */
    public static Result solve(float upperLength, float lowerLength, Vector3f target,
                               float swivelDegrees, float bendSign, Vector3fc bendTowards,
                               RigDefinition.AxisLimit midLimit) {
        return solve(upperLength, lowerLength, target, swivelDegrees, bendSign, bendTowards,
                midLimit, RigDefinition.TwistLimit.free(null));
    }

    /**
     * @param target        where the effector should end up, relative to the chain root's pivot
     * @param swivelDegrees rotation of the bend plane about the root-to-target line
     * @param bendTowards   which way the elbow points; only its direction perpendicular to the
     *                      target line matters
     * @param midLimit      the elbow's limit along the bend
     * @param rootTwist     the limit on turning the upper bone about its own axis
     */
    public static Result solve(float upperLength, float lowerLength, Vector3f target,
                               float swivelDegrees, float bendSign, Vector3fc bendTowards,
                               RigDefinition.AxisLimit midLimit, RigDefinition.TwistLimit rootTwist) {
        float distance = target.length();
        // A degenerate target returns identity for both rotations.
        if (distance < DEGENERATE_DISTANCE) {
            return new Result(new Quaternionf(), new Quaternionf(), false, false, false, true, false, false);
        }
        float maxReach = upperLength + lowerLength;
        float minReach = Math.abs(upperLength - lowerLength);
        boolean outOfReach = distance > maxReach;
        boolean tooClose = distance < minReach;
        // Beyond reach the configuration is the straight chain; inside the fold it is the
        // tightest fold that exists. The direction still honours the target either way, so
        // the arm points at what was asked for and the hand sits as close to it as the
        // geometry allows.
        float effective = Math.min(maxReach, Math.max(minReach, distance));
        Vector3f direction = new Vector3f(target).div(distance);

        Triangle triangle = Triangle.spanning(
                upperLength, lowerLength, effective, bendSign, midLimit);
        Quaternionf rootOrientation = triangle.bent(direction, bendSign, bendTowards);

        // The requested swivel must obey the root's twist limit like every other degree of
        // freedom.
        float swivel = swivelDegrees;
        boolean turnedByTwistLimit = false;
        boolean outsideLimit = false;
        boolean shortened = false;
        if (!rootTwist.allows(swivelled(rootOrientation, direction, swivel))) {
            turnedByTwistLimit = true;
            Float allowed = nearestAllowedSwivel(rootOrientation, direction, swivel, rootTwist);
            // No swivel works at this span: straighten the chain step by step toward full reach
            // until some swivel is allowed.
            for (int k = 1; allowed == null && k <= STRAIGHTEN_STEPS; k++) {
                // The span moves linearly from the current span to full reach, where k = 40 gives
                // exactly maxReach. The first span with an allowed swivel is kept, so the chain is
                // straightened as little as possible.
                float span = effective + (maxReach - effective) * k / STRAIGHTEN_STEPS;
                Triangle wider = Triangle.spanning(upperLength, lowerLength, span, bendSign, midLimit);
                Quaternionf plane = wider.bent(direction, bendSign, bendTowards);
                Float escape = nearestAllowedSwivel(plane, direction, swivel, rootTwist);
                if (escape != null) {
                    triangle = wider;
                    rootOrientation = plane;
                    allowed = escape;
                    shortened = true;
                }
            }
            // When every span fails, rootOrientation and triangle are still the original ones, so
            // the fallback swivel is measured at the unstraightened span.
            outsideLimit = allowed == null;
            swivel = allowed != null ? allowed : leastOutOfRangeSwivel(
                    rootOrientation, direction, swivel, rootTwist);
        }

        Quaternionf root = swivelled(rootOrientation, direction, swivel);
        // The bend is the triangle's, already clamped to the mid limit, not the swivel's.
        Quaternionf mid = new Quaternionf().rotationAxis(bendSign * triangle.bend(), HINGE_AXIS);
        return new Result(root, mid, triangle.clamped() || shortened,
                outOfReach, tooClose, false, turnedByTwistLimit, outsideLimit);
    }

    /** The two cosine laws' answer, plus whether the mid limit clamped it. */
    private record Triangle(float bend, boolean clamped, float rootOffset) {

        /** The elbow's angle for a chord of {@code span}, clamped and re-carried into a distance. */
        static Triangle spanning(float upper, float lower, float span, float bendSign,
                                 RigDefinition.AxisLimit midLimit) {
            // The mid angle is the triangle's interior angle; pi minus it is the bend, and its
            // turning sense is given by the bend sign.
            float interior = angleOpposite(upper, lower, span);
            // Example: sides 10 and 6 with a span of 16 give an interior of π and a bend of 0°,
            // and a span of 4 gives an interior of 0 and a bend of 180°.
            float wanted = bendSign * (float) Math.toDegrees((float) Math.PI - interior);
            float allowedBend = midLimit.clamp(wanted);
            // This tolerance is in degrees, because the limit clamps in degrees.
            boolean clamped = Math.abs(allowedBend - wanted) > 1e-4f;
            float bend = Math.abs((float) Math.toRadians(allowedBend));
            // Clamped, the chord is recomputed from the clamped bend so the root angle matches
            // the triangle that is actually formed.
            float effective = clamped ? thirdSide(upper, lower, (float) Math.PI - bend) : span;
            // A collapsed chord would divide by zero in angleAtRoot, so the root offset is taken
            // as 0.
            float rootOffset = effective < DEGENERATE_DISTANCE ? 0f : angleAtRoot(upper, lower, effective);
            return new Triangle(bend, clamped, rootOffset);
        }

        /** The root's orientation for the bend and the span tilt it carries — the swivel, not yet. */
        Quaternionf bent(Vector3f direction, float bendSign, Vector3fc bendTowards) {
            // Tilt the upper bone off the target line by the root angle, about the hinge axis.
            Quaternionf tilt = new Quaternionf()
                    .rotationAxis(-bendSign * rootOffset, HINGE_AXIS);
            // The tilt is multiplied on the right, so it acts about the aimed frame's local X, the
            // hinge, and not about world X.
            return aimToward(direction, bendSign, bendTowards).mul(tilt);
        }
    }

    /**
     * The swivel as an orientation, about the line from the root to the target, applied after
     * the bent orientation.
     */
    private static Quaternionf swivelled(Quaternionf bent, Vector3f direction, float degrees) {
        // The axis passes through the root along the target direction, so the swivel moves the
        // elbow but never the effector's distance along that line.
        return new Quaternionf().rotationAxis(
                (float) Math.toRadians(degrees), direction).mul(bent);
    }

    /**
     * The swivel nearest the requested one that the limit allows, or null if none does.
     * <p>
     * Searches outward from the request in both directions, so the nearest allowed swivel wins,
     * then bisects the boundary {@link #TWIST_EDGE_HALVINGS} times so the snap into the limit is
     * not a step.
     */
    static Float nearestAllowedSwivel(Quaternionf bent, Vector3f direction, float from,
                                      RigDefinition.TwistLimit limit) {
        // Half a turn each way covers the whole circle.
        int steps = Math.round(180f / TWIST_SEARCH_STEP_DEGREES);
        for (int i = 1; i <= steps; i++) {
            // At equal distance +1 is tried before -1, so a tie goes to the positive side.
            for (float sign : new float[]{1f, -1f}) {
                float candidate = from + sign * i * TWIST_SEARCH_STEP_DEGREES;
                if (!limit.allows(swivelled(bent, direction, candidate))) continue;
                // Inside, outside: bisect the edge between the last rejected angle and this one.
                float inside = candidate;
                // At i = 1 this is the requested swivel itself.
                float outside = from + sign * (i - 1) * TWIST_SEARCH_STEP_DEGREES;
                // After 24 halvings the 0.5° bracket is 0.5 / 2^24 degrees wide.
                for (int j = 0; j < TWIST_EDGE_HALVINGS; j++) {
                    float mid = 0.5f * (inside + outside);
                    if (limit.allows(swivelled(bent, direction, mid))) inside = mid;
                    else outside = mid;
                }
                return inside;
            }
        }
        // Null means none of the sampled angles, spaced 0.5° apart, was allowed.
        return null;
    }

    /**
     * The swivel whose twist lies least outside the limit's range, among measurable
     * orientations. Used when no allowed swivel was found at any straightening step.
     */
    private static float leastOutOfRangeSwivel(Quaternionf bent, Vector3f direction, float from,
                                               RigDefinition.TwistLimit limit) {
        int steps = Math.round(180f / TWIST_SEARCH_STEP_DEGREES);
        float best = from;
        float bestDistance = Float.MAX_VALUE;
        // This covers from - 180 up to from + 179.5 and includes from itself.
        for (int i = -steps; i < steps; i++) {
            float candidate = from + i * TWIST_SEARCH_STEP_DEGREES;
            Quaternionf orientation = swivelled(bent, direction, candidate);
            // If no orientation is measurable, the requested swivel is returned unchanged.
            if (!limit.measurable(orientation)) continue;
            float twist = limit.degrees(orientation);
            // The excess is zero or negative inside the range. The strict < keeps the earliest
            // candidate among equal excesses.
            float excess = Math.max(limit.range().minDegrees() - twist, twist - limit.range().maxDegrees());
            if (excess < bestDistance) {
                bestDistance = excess;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The rotation with local +Y along {@code direction} and local +Z along the part of
     * {@code bendTowards} perpendicular to it, flipped by {@code -bendSign}. Only the direction
     * of {@code bendTowards} matters. When it is parallel to {@code direction} there is no such
     * part, and the rest direction is simply rotated onto {@code direction}.
     */
    static Quaternionf aimToward(Vector3f direction, float bendSign, Vector3fc bendTowards) {
        Vector3f toward = new Vector3f(bendTowards);
        // This removes the component along direction, which is assumed to be unit length.
        Vector3f side = new Vector3f(toward).sub(new Vector3f(direction).mul(direction.dot(toward)));
        // The threshold scales with the length of bendTowards, so a long bend vector needs a
        // proportionally larger perpendicular part.
        if (side.length() < DEGENERATE_DISTANCE * Math.max(1f, toward.length())) {
            // The bend direction collapsed onto the arm: fall back to the shortest rotation from
            // the rest direction.
            return new Quaternionf().rotateTo(REST_DIRECTION, direction);
        }
        side.normalize();
        // normalize and mul act on side in place, so localZ and side are the same vector.
        Vector3f localZ = side.mul(-bendSign);
        // Y × Z = X, so the three columns form a right-handed orthonormal frame, which
        // setFromNormalized requires.
        Vector3f localX = new Vector3f(direction).cross(localZ);
        Matrix3f frame = new Matrix3f().setColumn(0, localX).setColumn(1, direction).setColumn(2, localZ);
        return new Quaternionf().setFromNormalized(frame);
    }

    // ------------------------------------------------------------------ triangle

    /** Angle opposite side {@code c} in a triangle with sides {@code a}, {@code b}. */
    private static float angleOpposite(float a, float b, float c) {
        // a and b must be non-zero, or the quotient is infinite or NaN.
        return safeAcos((a * a + b * b - c * c) / (2f * a * b));
    }

    /** Angle at the root, between the upper segment and the effective length. */
    private static float angleAtRoot(float upper, float lower, float effective) {
        return safeAcos((upper * upper + effective * effective - lower * lower) / (2f * upper * effective));
    }

    private static float thirdSide(float a, float b, float includedAngle) {
        // The cosine is computed in double, and a slightly negative result is clamped to a
        // zero-length side.
        double c2 = a * a + b * b - 2.0 * a * b * Math.cos(includedAngle);
        return (float) Math.sqrt(Math.max(0.0, c2));
    }

    /** Cosine law with float error clamped into acos's domain, so a target *at* full reach is not NaN. */
    private static float safeAcos(float cos) {
        // Example: sides 10, 6 and 16 give (100 + 36 − 256) / 120 = −1 exactly, and float error
        // can push that just past −1.
        return (float) Math.acos(Math.max(-1f, Math.min(1f, cos)));
    }
}
