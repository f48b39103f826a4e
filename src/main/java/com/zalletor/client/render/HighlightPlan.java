package com.zalletor.client.render;

import com.zalletor.client.model.RigParts;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.RigDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Which bones get highlighted, and how.
 */
public final class HighlightPlan {

    private HighlightPlan() {}

    public enum Kind { SELECTED, LIMB, HOVER }

    public record Tint(BoneType bone, Kind kind) {}

    private static final RigDefinition RIG = RigDefinition.humanoidV1();

    /**
     * @param shown  false to highlight nothing
     */
    public static List<Tint> of(BoneType hovered, BoneType selected, boolean shown) {
        // List order is paint order. Later tints go on top, so hover lands over a selection of the
        // same bone.
        List<Tint> tints = new ArrayList<>();
        if (!shown) return tints;
        // A selected bone with no primary part gets no tint.
        if (selected != null && RigParts.primaryOf(selected) != null) {
            tints.add(new Tint(selected, Kind.SELECTED));
        }
        if (hovered != null) {
            // The limb partner first, then the hovered bone on top of it.
            BoneType partner = limbPartner(hovered);
            if (partner != null) tints.add(new Tint(partner, Kind.LIMB));
            tints.add(new Tint(hovered, Kind.HOVER));
        }
        return tints;
    }

    /** The other joint of the IK chain containing `bone`, or null when it has none. */
    public static BoneType limbPartner(BoneType bone) {
        // The first chain naming the bone wins. A bone that is neither root nor mid of any chain
        // has no partner.
        for (RigDefinition.IkChain chain : RIG.getChains().values()) {
            if (chain.root() == bone) return chain.mid();
            if (chain.mid() == bone) return chain.root();
        }
        return null;
    }

    /**
     * The topmost drawn layer in a bone's stack, which is the layer the wash goes onto,
     * or null when none of its layers is drawn.
     */
    public static String layerToWash(BoneType bone, PosedRig rig) {
        var parts = RigParts.partsOf(bone);
        // Parts are scanned from the end, so the last drawn entry in the stack counts as the
        // topmost.
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (rig.isDrawn(parts.get(i).path())) return parts.get(i).path();
        }
        return null;
    }
}
