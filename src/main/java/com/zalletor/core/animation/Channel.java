package com.zalletor.core.animation;

/**
 * One independently-keyed channel of a bone's transform.
 */
public enum Channel {
    /**
     * Each ordinal indexes BoneTrack's per-channel progress array. jsonName is the name
     * fromJsonName accepts.
     */
    POSITION_X("position_x"),
    POSITION_Y("position_y"),
    POSITION_Z("position_z"),
    ROTATION("rotation"),
    SCALE_X("scale_x"),
    SCALE_Y("scale_y"),
    SCALE_Z("scale_z");

    private final String jsonName;

    Channel(String jsonName) {
        this.jsonName = jsonName;
    }

    public String jsonName() { return jsonName; }

    /** Null for an unknown name rather than throwing. */
    public static Channel fromJsonName(String name) {
        // Matching is case-sensitive, and a null name returns null.
        for (Channel c : values()) {
            if (c.jsonName.equals(name)) return c;
        }
        return null;
    }
}
