package com.zalletor.core.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A single discrete moment on the timeline — a hitbox activation, an iframe
 * window, a sound cue. Unlike Keyframes (which define the pose of the
 * skeleton), TimelineEvents describe side-effects tied to a time range.
 *
 * Point-in-time types have endTime = startTime. Duration-based types
 * (see TimelineEventType.isDurationEvent) span a range.
 *
 * Properties are stored as a String->String map so different event types
 * can carry whatever data they need without baking a schema into the class.
 */
public class TimelineEvent implements Comparable<TimelineEvent> {
    private String id;
    private TimelineEventType type;
    private float startTime;
    private float endTime;
    /** Free-form tag */
    private String tag;
    /** Per-type string properties (see TimelineEventType.getPropertySchema) */
    private final Map<String, String> properties;

    public TimelineEvent(String id, TimelineEventType type, float startTime, float endTime, String tag) {
        // A missing id becomes the first 8 characters of a random UUID.
        this.id = id != null ? id : UUID.randomUUID().toString().substring(0, 8);
        this.type = type != null ? type : TimelineEventType.HITBOX_WINDOW;
        this.startTime = Math.max(0f, startTime);
        // Duration events last at least 0.05 s: start 1.0 with end 0.5 gives end 1.05. Point
        // events ignore endTime.
        this.endTime = this.type.isDurationEvent() ? Math.max(this.startTime + 0.05f, endTime) : this.startTime;
        this.tag = tag != null ? tag : "";
        this.properties = new HashMap<>();
    }

    public TimelineEvent(TimelineEventType type, float startTime, float endTime, String tag) {
        this(null, type, startTime, endTime, tag);
    }

    /** Point-in-time event at the given second. */
    public TimelineEvent(TimelineEventType type, float pointTime, String tag) {
        this(null, type, pointTime, pointTime, tag);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public TimelineEventType getType() { return type; }
    public void setType(TimelineEventType type) {
        // type must be non-null here, since there is no default. Switching to a duration type
        // keeps endTime, so a former point event starts with zero length.
        this.type = type;
        if (!type.isDurationEvent()) endTime = startTime;
    }

    public float getStartTime() { return startTime; }
    public void setStartTime(float startTime) {
        this.startTime = Math.max(0f, startTime);
        // Keep duration events from collapsing to zero on accidental edits
        if (type.isDurationEvent() && endTime < this.startTime) endTime = this.startTime + 0.05f;
        else if (!type.isDurationEvent()) endTime = this.startTime;
    }

    public float getEndTime() { return endTime; }
    public void setEndTime(float endTime) {
        if (type.isDurationEvent()) {
            this.endTime = Math.max(startTime + 0.05f, endTime);
        } else {
            // Point events ignore the argument and stay pinned to startTime.
            this.endTime = startTime;
        }
    }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    /**
     * Returns the live map, so changes to it change this event.
     */
    public Map<String, String> getProperties() { return properties; }
    public void setProperty(String key, String value) { properties.put(key, value); }
    public String getProperty(String key, String defaultValue) { return properties.getOrDefault(key, defaultValue); }
    public float getFloatProperty(String key, float defaultValue) {
        try { return properties.containsKey(key) ? Float.parseFloat(properties.get(key)) : defaultValue; }
        catch (NumberFormatException e) { return defaultValue; }
    }

    /** Returns true if `time` falls inside this event's active window. */
    public boolean isActiveAt(float time) {
        // Both ends of the window are inclusive.
        if (type.isDurationEvent()) return time >= startTime && time <= endTime;
        // Point events: tolerance of 1/40s
        return Math.abs(time - startTime) <= 0.025f;
    }

    /** Copy with a fresh random id and the same properties. */
    public TimelineEvent copy() {
        // A fresh id keeps the copy distinct under equals and hashCode, which use the id alone.
        TimelineEvent c = new TimelineEvent(UUID.randomUUID().toString().substring(0, 8), type, startTime, endTime, tag);
        c.properties.putAll(properties);
        return c;
    }

    @Override
    public int compareTo(TimelineEvent o) {
        // Ties on start break by type name. Events with the same start and type compare as 0 even
        // with different ids.
        int cmp = Float.compare(this.startTime, o.startTime);
        if (cmp != 0) return cmp;
        return this.type.name().compareTo(o.type.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimelineEvent)) return false;
        TimelineEvent that = (TimelineEvent) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() { return Objects.hash(id); }
}
