/*
 * Checks the two-bone IK solver on its own and through a leg dragged on the default humanoid rig.
 * The effector helper rebuilds the chain's end point from the returned root and mid rotations,
 * assuming both segments lie along +Y at rest, so that a result can be judged by position alone.
 */
package com.zalletor.core.ik;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Skeleton;

class TwoBoneIkSolverTest {

    private static final Vector3f FORWARD = new Vector3f(0, 0, 1);

    /** Where the result puts the effector: both segments lie along +Y at rest. */
    private static Vector3f effector(TwoBoneIkSolver.Result r, float upper, float lower) {
        // The lower segment is turned by the mid rotation first; it is then added to the upper
        // segment and the sum is turned by the root rotation, just as a child bone inherits its
        // parent's turn.
        Vector3f lowerSegment = r.midRotation().transform(new Vector3f(0, lower, 0));
        return r.rootRotation().transform(new Vector3f(0, upper, 0).add(lowerSegment));
    }

    @Test
    void aReachableTargetIsReachedAndAnUnreachableOneIsPointedAtStraight() {
        Vector3f target = new Vector3f(2, 5, 3);
        // The segments of 4 and 6 reach at most 10, and the target lies sqrt(4 + 25 + 9) ≈ 6.16
        // away, so it is within reach.
        TwoBoneIkSolver.Result r = TwoBoneIkSolver.solve(4, 6, target, 0, 1, FORWARD,
                RigDefinition.AxisLimit.free());
        assertTrue(r.reachedTarget());
        assertTrue(effector(r, 4, 6).distance(target) < 1e-3f, effector(r, 4, 6).toString());

        Vector3f far = new Vector3f(0, 30, 40); // 50 away, reach 10
        TwoBoneIkSolver.Result straight = TwoBoneIkSolver.solve(4, 6, far, 0, 1, FORWARD,
                RigDefinition.AxisLimit.free());
        assertTrue(straight.outOfReach());
        assertFalse(straight.reachedTarget());
        // Fully stretched, the chain of length 10 points along (0, 30, 40) / 50, so it ends at (0,
        // 6, 8) and the mid joint stays unbent.
        assertTrue(effector(straight, 4, 6).distance(new Vector3f(0, 6, 8)) < 1e-3f);
        assertTrue(straight.midRotation().equals(new Quaternionf(), 1e-5f));
    }

    @Test
    void aDraggedLegPutsItsFootOnTheTargetWithinTheKneeLimit() {
        RigDefinition rig = RigDefinition.humanoidV1();
        RigDefinition.IkChain leg = rig.getChains().get("right_leg");
        Skeleton pose = new HumanoidSkeleton();
        // The target is in the same frame as effectorOffsetFromRoot, because the two are compared
        // below.
        Vector3f target = new Vector3f(0, 9, -4);

        TwoBoneIkSolver.Result r = IkDrag.step(pose, rig, leg, target);
        // The solver only returns rotations, so they are written into the thigh and shin bones
        // before the pose can be measured.
        pose.getBone(BoneType.RIGHT_LEG).getLocalTransform().rotation.set(r.rootRotation());
        pose.getBone(BoneType.RIGHT_SHIN).getLocalTransform().rotation.set(r.midRotation());

        assertTrue(r.reachedTarget());
        assertTrue(ChainKinematics.effectorOffsetFromRoot(pose, rig, leg).distance(target) < 1e-2f);
        float knee = (float) Math.toDegrees(r.midRotation().angle());
        // The knee must be bent, but by no more than 150 degrees.
        assertTrue(knee > 0 && knee <= 150, "knee " + knee);
    }
}
