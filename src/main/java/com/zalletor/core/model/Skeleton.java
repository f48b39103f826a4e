package com.zalletor.core.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Container for the entire skeletal hierarchy
 */
public class Skeleton {

    protected final Map<BoneType, Bone> bones = new LinkedHashMap<>();
    protected Bone rootBone;

    /**
     * Bones whose transforms are expressed relative to the body. See
     * {@link BodyAttachment}. Defaults to {@link BodyAttachment#LEGACY}.
     */
    private Set<BoneType> attachedToBody = BodyAttachment.LEGACY;

    /**
     * Starts as LEGACY, assigned directly without checked(); LEGACY is already unmodifiable and
     * holds only attachable bones.
     */
    public java.util.Set<BoneType> getAttachedToBody() {
        return attachedToBody;
    }

    public void setAttachedToBody(java.util.Set<BoneType> attachedToBody) {
        // Stores a validated, unmodifiable copy. A set with a non-attachable bone throws and
        // leaves the previous set in place.
        this.attachedToBody = BodyAttachment.checked(attachedToBody);
    }

    public Bone getBone(BoneType type) {
        return bones.get(type);
    }

    public Bone getRootBone() {
        return rootBone;
    }

    public Collection<Bone> getAllBones() {
        // A live view in insertion order, not a copy.
        return bones.values();
    }

    public void resetPose() {
        // Does nothing until a root bone has been set.
        if (rootBone != null) {
            rootBone.reset();
        }
    }
}
