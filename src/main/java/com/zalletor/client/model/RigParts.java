package com.zalletor.client.model;

import com.zalletor.core.model.BoneType;

import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Maps each model part path of the articulated player model to the bone it belongs to.
 */
public final class RigParts {
    private static final String BODY_PATH = "/body";

    /**
     * Cubeless part at hip height; the body and legs are carried by it.
     */
    public static final String ROOT_PIVOT = "/root_pivot";

    private RigParts() {}

    /**
     * {@code primary}: the part that owns the bone; other rows of the same bone are its outer layers.
     * {@code carrier}: the path this part is pinned to, or null when it stays a child of its tree parent.
     */
    public record Part(String path, BoneType bone, boolean primary, String carrier) {
        /** Parts carried by the body fall back to the root pivot when their bone is not attached to the body. */
        public String carrier(Set<BoneType> attachedToBody) {
            // Only a /body carrier is redirected; a null or root-pivot carrier is returned
            // unchanged. For example, /left_arm gives /root_pivot when LEFT_ARM is missing from
            // attachedToBody.
            if (BODY_PATH.equals(carrier) && !attachedToBody.contains(bone)) {
                return ROOT_PIVOT;
            }
            return carrier;
        }
    }

    /**
     * Every part with cubes. A carrier must be a primary row listed above the part it carries.
     */
    public static final List<Part> PARTS = List.of(
            new Part("/body", BoneType.BODY, true, ROOT_PIVOT),
            new Part("/jacket", BoneType.BODY, false, ROOT_PIVOT),
            new Part("/head", BoneType.HEAD, true, BODY_PATH),
            new Part("/hat", BoneType.HEAD, false, BODY_PATH),
            new Part("/left_arm", BoneType.LEFT_ARM, true, BODY_PATH),
            new Part("/left_sleeve", BoneType.LEFT_ARM, false, BODY_PATH),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/left_arm/left_arm_lower", BoneType.LEFT_FOREARM, true, null),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/left_sleeve/left_sleeve_lower", BoneType.LEFT_FOREARM, false, null),
            new Part("/right_arm", BoneType.RIGHT_ARM, true, BODY_PATH),
            new Part("/right_sleeve", BoneType.RIGHT_ARM, false, BODY_PATH),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/right_arm/right_arm_lower", BoneType.RIGHT_FOREARM, true, null),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/right_sleeve/right_sleeve_lower", BoneType.RIGHT_FOREARM, false, null),
            new Part("/left_leg", BoneType.LEFT_LEG, true, ROOT_PIVOT),
            new Part("/left_pants", BoneType.LEFT_LEG, false, ROOT_PIVOT),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/left_leg/left_leg_lower", BoneType.LEFT_SHIN, true, null),
            // carrier = null: the lower segment stays a child of the upper one
            new Part("/left_pants/left_pants_lower", BoneType.LEFT_SHIN, false, null),
            new Part("/right_leg", BoneType.RIGHT_LEG, true, ROOT_PIVOT),
            new Part("/right_pants", BoneType.RIGHT_LEG, false, ROOT_PIVOT),
            new Part("/right_leg/right_leg_lower", BoneType.RIGHT_SHIN, true, null),
            new Part("/right_pants/right_pants_lower", BoneType.RIGHT_SHIN, false, null));

    // Every carrier other than the root pivot must be a primary row listed earlier.
    static {
        // This block sits after PARTS because static initializers run in textual order. A failed
        // check throws during class initialization, so RigParts cannot load. The root pivot is
        // exempt because it is cubeless and has no row.
        for (int i = 0; i < PARTS.size(); i++) {
            String carrier = PARTS.get(i).carrier();
            if (carrier != null && !carrier.equals(ROOT_PIVOT)) {
                boolean posedFirst = false;
                for (int j = 0; j < i; j++) {
                    posedFirst |= PARTS.get(j).primary() && PARTS.get(j).path().equals(carrier);
                }
                if (!posedFirst) {
                    throw new IllegalStateException("RigParts: " + PARTS.get(i).path() + " is carried by " + carrier
                            + ", which is not a primary row above it.");
                }
            }
        }
    }

    /**
     * Empty leaves under each forearm that held items are placed from.
     */
    public static final String LEFT_HAND_SOCKET = "/left_arm/left_arm_lower/left_hand_socket";
    public static final String RIGHT_HAND_SOCKET = "/right_arm/right_arm_lower/right_hand_socket";

    public static final List<String> SOCKETS =
            List.of(LEFT_HAND_SOCKET, RIGHT_HAND_SOCKET);

    /** Parts without cubes. */
    public static final List<String> CUBELESS =
            List.of(ROOT_PIVOT, LEFT_HAND_SOCKET, RIGHT_HAND_SOCKET);

    /** Socket path for a weapon bone, by which arm is the main one; null for other bones. */
    public static String socketOf(BoneType bone, HumanoidArm mainArm) {
        // For example, with the left arm as main, WEAPON_MAIN maps to the left socket and
        // WEAPON_OFFHAND to the right.
        boolean mainIsLeft = mainArm == HumanoidArm.LEFT;
        return switch (bone) {
            case WEAPON_MAIN -> mainIsLeft ? LEFT_HAND_SOCKET : RIGHT_HAND_SOCKET;
            case WEAPON_OFFHAND -> mainIsLeft ? RIGHT_HAND_SOCKET : LEFT_HAND_SOCKET;
            default -> null;
        };
    }

    /**
     * The path a part is pinned to; for a part without a carrier, its parent path in the tree.
     */
    public static String carrierOf(String path, Set<BoneType> attachedToBody) {
        // The first row with this path and a non-null carrier wins.
        for (Part part : PARTS) {
            if (part.path().equals(path) && part.carrier() != null) {
                return part.carrier(attachedToBody);
            }
        }
        // Otherwise this returns the path minus its last segment. /left_arm/left_arm_lower gives
        // /left_arm, and a socket gives its forearm. A one-segment or slash-free path gives the
        // empty string.
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    /** Every part of a given bone, primary first. */
    public static List<Part> partsOf(BoneType bone) {
        // sorted is stable on this ordered stream, so the non-primary rows keep their PARTS order.
        return PARTS.stream()
                .filter(p -> p.bone() == bone)
                .sorted((a, b) -> Boolean.compare(b.primary(), a.primary()))
                .toList();
    }

    /** The primary part of a bone, or null. */
    public static Part primaryOf(BoneType bone) {
        // Returns null for bones with no primary row, such as WEAPON_MAIN and WEAPON_OFFHAND.
        return PARTS.stream()
                .filter(p -> p.bone() == bone && p.primary())
                .findFirst().orElse(null);
    }

    /**
     * The bone of the part at exactly this path, or null.
     */
    public static BoneType boneAt(String path) {
        return PARTS.stream().filter(p -> p.path().equals(path))
                .map(Part::bone).findFirst().orElse(null);
    }

    /** Walk a path down from the model root. */
    public static ModelPart resolve(ModelPart root, String path) {
        ModelPart part = root;
        // The leading slash yields an empty first segment, which is skipped. An empty path returns
        // root itself.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                part = part.m_171324_(segment);
            }
        }
        return part;
    }
}
