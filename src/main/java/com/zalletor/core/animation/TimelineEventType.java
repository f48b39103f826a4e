package com.zalletor.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Discrete timeline event types. Distinct from {@link Keyframe} which
 * captures pose data.
 *
 * Each type carries:
 *  - a display name
 *  - a per-type property schema (what data the event carries)
 *  - whether it spans a duration (start/end) or a single point in time
 *  - a color used for the event's marker
 */
public enum TimelineEventType {

    /** Attack hitbox active window. Carries a hit_shape_id and damage. */
    HITBOX_WINDOW("Hitbox Active", 0xFFFF3333, true, schema(
        "hit_shape_id", PropertyType.STRING,
        "damage", PropertyType.FLOAT
    )),
    /** Iframe / invulnerability window. */
    IFRAME_WINDOW("I-Frame Active", 0xFF3388FF, true, schema()),
    /** Combo linking window. */
    COMBO_WINDOW("Combo Link", 0xFF2ECC71, true, schema()),
    /** Cancel / feint window. */
    CANCEL_WINDOW("Cancel / Feint", 0xFF9B59B6, true, schema()),

    /** Point-in-time stamina drain. */
    STAMINA_DRAIN("Stamina Drain", 0xFFF1C40F, false, schema(
        "amount", PropertyType.FLOAT
    )),
    /** Plays a sound effect by id. */
    SOUND_TRIGGER("Sound Effect", 0xFFE67E22, false, schema(
        "sound_id", PropertyType.STRING
    )),
    /** Spawns particles by id. */
    PARTICLE_SPAWN("Particle Burst", 0xFF1ABC9C, false, schema(
        "particle_id", PropertyType.STRING
    )),
    /** Applies a root velocity vector. */
    ROOT_VELOCITY("Root Impulse", 0xFFE91E63, false, schema(
        "x", PropertyType.FLOAT, "y", PropertyType.FLOAT, "z", PropertyType.FLOAT
    )),
    /** Marks a foot contact. */
    FOOT_CONTACT("Foot Contact", 0xFF8D6E63, false, schema(
        "foot", PropertyType.STRING   // "left" or "right"
    )),
    /** Camera shake with strength, duration and frequency. */
    CAMERA_SHAKE("Camera Shake", 0xFF7FDBFF, false, schema(
        "strength", PropertyType.FLOAT,
        "duration_ticks", PropertyType.FLOAT,
        "frequency", PropertyType.FLOAT
    )),
    /** Catch-all custom marker. */
    CUSTOM_FLAG("Custom Tag", 0xFFBDC3C7, false, schema());

    /** Allowed values of FOOT_CONTACT's "foot" property. */
    public static final Set<String> FOOT_VALUES = Set.of("left", "right");

    /**
     * Property values are kept as strings; this type says how they are meant to be read.
     */
    public enum PropertyType { FLOAT, STRING }

    private final String displayName;
    /**
     * These are ARGB ints. Every constant here uses a 0xFF alpha byte, so all colors are fully
     * opaque.
     */
    private final int colorArgb;
    /**
     * Decides whether TimelineEvent keeps a separate end time or pins it to the start.
     */
    private final boolean isDurationEvent;
    /** insertion-ordered map so fields keep a stable order */
    private final Map<String, PropertyType> propertySchema;

    TimelineEventType(String displayName, int colorArgb, boolean isDurationEvent, Map<String, PropertyType> propertySchema) {
        this.displayName = displayName;
        this.colorArgb = colorArgb;
        this.isDurationEvent = isDurationEvent;
        this.propertySchema = propertySchema;
    }

    /**
     * Arguments alternate name and type. An odd count or wrong types throws while the enum
     * initializes, making every constant unusable.
     */
    private static Map<String, PropertyType> schema(Object... kv) {
        Map<String, PropertyType> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], (PropertyType) kv[i + 1]);
        }
        return map;
    }

    public String getDisplayName() { return displayName; }
    public int getColorArgb() { return colorArgb; }
    public boolean isDurationEvent() { return isDurationEvent; }
    /**
     * Returns the stored map itself, shared by every user of this constant.
     */
    public Map<String, PropertyType> getPropertySchema() { return propertySchema; }
}
