package com.zalletor.core.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Converts limb-tip transforms between being expressed relative to the body
 * bone and being expressed on their own.
 *
 * <p>{@link #attached} is the inverse of {@link #detached}, so switching a bone
 * between the two forms keeps its placement.
 */
public final class BodyAttachment {

    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private BodyAttachment() {}

    /** The bones that may be expressed relative to the body. */
    public static final Set<BoneType> ATTACHABLE = Collections.unmodifiableSet(EnumSet.of(
        BoneType.HEAD, BoneType.LEFT_ARM, BoneType.RIGHT_ARM));

    /** The default attachment: every attachable bone. */
    public static final Set<BoneType> LEGACY = ATTACHABLE;

    /** No bone attached to the body. */
    public static final Set<BoneType> NONE =
        Collections.unmodifiableSet(EnumSet.noneOf(BoneType.class));

    /**
     * The pivot of an attachable bone relative to the body, in 1/16-block
     * units. Left and right are mirrored.
     */
    public static Vector3f defaultPivotFromBody(BoneType bone) {
        // Any bone outside ATTACHABLE throws, so callers must check membership first.
        return switch (bone) {
            case HEAD -> new Vector3f(0f, 0f, 0f);
            case LEFT_ARM -> new Vector3f(5f, 2f, 0f);
            case RIGHT_ARM -> new Vector3f(-5f, 2f, 0f);
            default -> throw new IllegalArgumentException(bone + " cannot attach to the body");
        };
    }

    /**
     * Copies the bones into a new unmodifiable set, so later changes to the caller's set do not
     * leak in. An empty set gives an empty result, and a null set throws from the loop.
     */
    public static Set<BoneType> checked(Set<BoneType> attached) {
        EnumSet<BoneType> copy = EnumSet.noneOf(BoneType.class);
        for (BoneType bone : attached) {
            if (!ATTACHABLE.contains(bone)) {
                throw new IllegalArgumentException(
                    bone + " cannot attach to the body; only " + ATTACHABLE + " can");
            }
            copy.add(bone);
        }
        return Collections.unmodifiableSet(copy);
    }

    /**
     * @param body          body transform, position in block units
     * @param attached      tip transform relative to the body, position in block units
     * @param pivotFromBody pivot relative to the body (1/16 units)
     * @return the tip transform with the body's rotation and position applied
     */
    public static Transform detached(Transform body, Transform attached, Vector3f pivotFromBody) {
        Quaternionf chest = new Quaternionf(body.rotation);
        // Positions are scaled to 1/16 units and shifted by the pivot, so the body's rotation
        // turns the tip about that pivot rather than the origin. With an identity body at the
        // origin, adding and then subtracting the pivot returns the tip unchanged.
        Vector3f pixels = new Vector3f(attached.position).mul(16f).add(pivotFromBody);
        chest.transform(pixels);
        pixels.add(new Vector3f(body.position).mul(16f)).sub(pivotFromBody);

        Transform out = new Transform(attached);
        out.position.set(pixels.div(16f));
        // mul changes chest in place, so it must run after chest.transform above; otherwise the
        // position would be turned by the combined rotation.
        out.rotation.set(chest.mul(attached.rotation));
        return out;
    }

    /** The inverse of {@link #detached}. */
    public static Transform attached(Transform body, Transform detached, Vector3f pivotFromBody) {
        Quaternionf inverse = new Quaternionf(body.rotation).invert();
        // Undoes detached in reverse order: remove the body position before rotating back, and
        // remove the pivot after.
        Vector3f pixels = new Vector3f(detached.position).mul(16f)
            .add(pivotFromBody).sub(new Vector3f(body.position).mul(16f));
        inverse.transform(pixels);
        pixels.sub(pivotFromBody);

        Transform out = new Transform(detached);
        out.position.set(pixels.div(16f));
        // inverse is changed in place here, so this must stay after inverse.transform above.
        out.rotation.set(inverse.mul(detached.rotation));
        return out;
    }

    /**
     * Rewrites the local transform of every bone whose attachment changes so
     * that it keeps its placement, then stores the new set on the skeleton.
     */
    public static void reexpress(Skeleton skeleton, Set<BoneType> target) {
        Set<BoneType> current = skeleton.getAttachedToBody();
        Bone body = skeleton.getBone(BoneType.BODY);
        // With no body bone, no transform is rewritten, but the new set is still stored.
        if (body != null) {
            for (BoneType bone : ATTACHABLE) {
                boolean was = current.contains(bone);
                // Skip bones whose membership does not change, and bones this skeleton lacks.
                if (was == target.contains(bone) || skeleton.getBone(bone) == null) continue;

                Transform own = skeleton.getBone(bone).getLocalTransform();
                Vector3f pivot = defaultPivotFromBody(bone);
                // Both helpers return a new Transform, so own is fully read before it is
                // overwritten.
                own.set(was
                    ? detached(body.getLocalTransform(), own, pivot)
                    : attached(body.getLocalTransform(), own, pivot));
            }
        }
        // checked() copies and validates target here.
        skeleton.setAttachedToBody(target);
    }
}
