package com.zalletor.core.graph;

/**
 * The kinds of graph parameter, each with the name a graph's JSON gives it.
 */
public enum ParamType {
    FLOAT("float"),
    BOOL("bool"),
    TRIGGER("trigger");

    public final String jsonName;

    ParamType(String jsonName) {
        this.jsonName = jsonName;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name gives null, which the loader reports.
     */
    public static ParamType named(String name) {
        for (ParamType t : values()) {
            if (t.jsonName.equals(name)) {
                return t;
            }
        }
        return null;
    }
}
