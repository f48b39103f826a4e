/*
 * Pairs a bone with one specific keyframe object, so selection sets like the one
 * InspectorSelection.pruneAfterHistoryStep prunes hold each keyframe once per bone, even when two
 * keyframes look identical.
 */
package com.zalletor.client.screen;

import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BoneType;

import java.util.Objects;

public class KeyframeRef {
    public final BoneType boneType;
    public final Keyframe keyframe;

    public KeyframeRef(BoneType boneType, Keyframe keyframe) {
        this.boneType = boneType;
        this.keyframe = keyframe;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyframeRef other)) return false;
        // Same bone and the very same keyframe object.
        return boneType == other.boneType && keyframe == other.keyframe;
    }

    @Override public int hashCode() {
        // Hashes the keyframe by identity, which keeps hashCode consistent with equals comparing
        // it by reference.
        return Objects.hash(boneType, System.identityHashCode(keyframe));
    }
}
