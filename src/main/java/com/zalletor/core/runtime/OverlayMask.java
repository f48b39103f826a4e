/*
 * Resolves a text name to one of three bone masks and builds each mask's bone set on its first
 * bones() call, then caches it: every bone except root motion, kept to the upper layer's bones, or
 * with them removed.
 */
package com.zalletor.core.runtime;

import com.zalletor.core.model.BoneType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Which bones an overlay layer owns.
 */
public enum OverlayMask {
    WHOLE("whole"),
    UPPER("upper"),
    LOWER("lower");

    public final String name;
    private Set<BoneType> bones;

    OverlayMask(String name) {
        this.name = name;
    }

    /** The bones this mask owns. Root motion is never part of a mask. */
    public Set<BoneType> bones() {
        if (bones == null) {
            EnumSet<BoneType> set = EnumSet.allOf(BoneType.class);
            set.remove(BoneType.ROOT_MOTION);
            // UPPER and LOWER split WHOLE exactly, since both start from the same set.
            if (this == UPPER) set.retainAll(AnimationLayer.UPPER.bones());
            else if (this == LOWER) set.removeAll(AnimationLayer.UPPER.bones());
            bones = Collections.unmodifiableSet(set);
        }
        return bones;
    }

    public static OverlayMask named(String name) {
        for (OverlayMask m : values()) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        // Matching is exact and case-sensitive; unknown names give null.
        return null;
    }
}
