package com.zalletor.core.runtime;

import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An animation channel and the bones it owns.
 * <ul>
 *   <li>{@link #BASE}: full-body clip</li>
 *   <li>{@link #UPPER}: body, head, arms and weapons</li>
 *   <li>{@link #ADDITIVE}: additive overlays</li>
 * </ul>
 */
public enum AnimationLayer {

    /** Full-body channel. */
    BASE(EnumSet.allOf(BoneType.class)),

    /** The upper-body channel: chest, head, arms and weapon bones. */
    UPPER(EnumSet.of(
            BoneType.BODY,
            BoneType.HEAD,
            BoneType.LEFT_ARM, BoneType.LEFT_FOREARM,
            BoneType.RIGHT_ARM, BoneType.RIGHT_FOREARM,
            BoneType.WEAPON_MAIN, BoneType.WEAPON_OFFHAND
    )),

    /** Additive channel; masks travel with each overlay instance. */
    ADDITIVE(EnumSet.allOf(BoneType.class));

    /** The layers that can be played directly. {@link #ADDITIVE} is excluded. */
    public static final List<AnimationLayer> PLAYABLE = List.of(BASE, UPPER);

    /** Owned bones. */
    private final Set<BoneType> bones;

    AnimationLayer(Set<BoneType> bones) {
        // The wrapper is a view, but the EnumSets passed in are held nowhere else, so the sets
        // never change.
        this.bones = Collections.unmodifiableSet(bones);
    }

    /** Bones this channel owns. Unmodifiable. */
    public Set<BoneType> bones() {
        return bones;
    }

    /**
     * Layer from its ordinal id; an out-of-range id throws.
     */
    public static AnimationLayer fromId(int id) {
        AnimationLayer[] all = values();
        // Ids are ordinals: reordering the constants remaps stored ids.
        if (id < 0 || id >= all.length) {
            throw new IllegalArgumentException("no animation layer " + id);
        }
        return all[id];
    }

    /** Offset of the waist pivot from the neck pivot. */
    public static final Vector3f WAIST_FROM_NECK = new Vector3f(0f, 0.75f, 0f);

    /**
     * Composes {@code upper} over {@code base} into {@code out}.
     * <p>
     * A copy of {@code upper} has its hip rotation folded into the chest
     * ({@link #foldHipsIntoChest}) before its bones are laid over the base
     * ({@link #layUpperOver}).
     *
     * @param base  the full-body pose underneath; not modified
     * @param upper the upper-body pose on top; not modified
     * @param out   the result
     */
    public static void composeUpperOver(Skeleton base, Skeleton upper, Skeleton out) {
        // Base goes in first, then the upper bones replace theirs. ROOT and every other non-upper
        // bone keep the base pose.
        com.zalletor.core.runtime.PoseBlend.copyPose(base, out);
        // Folding works in place, so it runs on a copy to leave upper untouched.
        Skeleton folded = new HumanoidSkeleton();
        com.zalletor.core.runtime.PoseBlend.copyPose(upper, folded);
        // UPPER does not own ROOT, so without the fold the upper clip's hip rotation would be
        // dropped.
        foldHipsIntoChest(folded);
        layUpperOver(folded, out);
    }

    /**
     * Replaces the {@link #UPPER} bones of {@code out} with those of {@code foldedUpper} and
     * copies its attached-to-body flag.
     *
     * @param foldedUpper an upper pose whose hips are already folded into BODY
     * @param out         receives the upper bones
     */
    public static void layUpperOver(Skeleton foldedUpper, Skeleton out) {
        for (BoneType type : UPPER.bones()) {
            Bone from = foldedUpper.getBone(type);
            Bone to = out.getBone(type);
            if (from == null || to == null) continue;
            // REPLACE, not add.
            to.getLocalTransform().set(from.getLocalTransform());
        }
        // The attached-to-body flag always comes from the upper pose.
        out.setAttachedToBody(foldedUpper.getAttachedToBody());
    }

    /**
     * Absorbs a pose's hip (ROOT) rotation into its chest (BODY), in place, then resets the hips.
     * <pre>
     * BODY.pos' = r * BODY.pos + WAIST_FROM_NECK - r * WAIST_FROM_NECK ,   r = ROOT rotation
     * BODY.rot' = r * BODY.rot</pre>
     *
     * @param out the pose to fold, in place
     */
    public static void foldHipsIntoChest(Skeleton out) {
        // ROOT and BODY must exist; unlike layUpperOver there is no null check.
        Transform hips = out.getBone(BoneType.ROOT).getLocalTransform();
        Transform chest = out.getBone(BoneType.BODY).getLocalTransform();
        Quaternionf r = new Quaternionf(hips.rotation);
        Vector3f pivot = new Vector3f(WAIST_FROM_NECK);
        // Rotates BODY about the waist pivot. Example: r = 90 degrees about Z with the chest at
        // the origin gives r * (0, 0.75, 0) = (-0.75, 0, 0), so chest.position becomes (0.75,
        // 0.75, 0).
        Vector3f chestPos = r.transform(new Vector3f(chest.position)).add(pivot)
                .sub(r.transform(new Vector3f(pivot)));
        chest.position.set(chestPos);
        // The hip rotation goes on the outside of the chest's own rotation.
        chest.rotation.set(new Quaternionf(r).mul(chest.rotation));
        // The hip position is discarded too, not only its rotation.
        hips.reset();
    }
}
