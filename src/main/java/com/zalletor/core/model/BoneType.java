/*
 * Lists the rig's bones, each with a display name, a lowercase id and a parent constant, so the
 * enum itself encodes a tree rooted at ROOT, whose parent is null. fromId turns a string into a
 * constant.
 */
package com.zalletor.core.model;

/**
 * A node a part, animation channel, IK handle or socket may attach to.
 */
public enum BoneType {
    // Core skeleton
    ROOT("Root", "root", null),
    ROOT_MOTION("Root Motion", "root_motion", ROOT),
    BODY("Body", "body", ROOT),
    HEAD("Head", "head", BODY),
    LEFT_ARM("Left Arm", "left_arm", BODY),
    LEFT_FOREARM("Left Elbow", "left_forearm", LEFT_ARM),
    RIGHT_ARM("Right Arm", "right_arm", BODY),
    RIGHT_FOREARM("Right Elbow", "right_forearm", RIGHT_ARM),
    WEAPON_MAIN("Mainhand Weapon", "weapon_main", RIGHT_FOREARM),
    WEAPON_OFFHAND("Offhand / Shield", "weapon_offhand", LEFT_FOREARM),
    LEFT_LEG("Left Leg", "left_leg", BODY),
    LEFT_SHIN("Left Knee", "left_shin", LEFT_LEG),
    RIGHT_LEG("Right Leg", "right_leg", BODY),
    RIGHT_SHIN("Right Knee", "right_shin", RIGHT_LEG);

    private final String displayName;
    private final String id;
    private final BoneType parent;

    BoneType(String displayName, String id, BoneType parent) {
        this.displayName = displayName;
        this.id = id;
        this.parent = parent;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public String getId() {
        return id;
    }

    public BoneType getParent() {
        return parent;
    }
    
    /**
     * Compares case-insensitively against the id, the display name and the constant name, in
     * declaration order; for example "Left Elbow", "left_forearm" and "LEFT_FOREARM" all give
     * LEFT_FOREARM.
     */
    public static BoneType fromId(String id) {
        for (BoneType b : values()) {
            if (b.id.equalsIgnoreCase(id) || b.displayName.equalsIgnoreCase(id) || b.name().equalsIgnoreCase(id)) {
                return b;
            }
        }
        // Any string that matches nothing, including null, returns ROOT rather than throwing, so
        // callers cannot tell an unknown id from a real root.
        return ROOT; // fallback
    }
}
