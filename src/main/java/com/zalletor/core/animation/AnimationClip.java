package com.zalletor.core.animation;

import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Skeleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a complete animation clip with keyframe tracks for all bones.
 */
public class AnimationClip {
    private String id;
    private String name;
    private float duration; // in seconds
    private float fps;
    private boolean loop;
    /** Null = inherit the controller default. */
    private Integer blendInTicks;
    /** Null = inherit the controller default, like blendInTicks does. */
    private BlendStyle blendStyle;
    /** Null = inherit the controller default. */
    private Integer blendOutTicks;
    /**
     * The bones this animation moves on the creature's body. Null = never
     * declared, which reads as {@link BodyAttachment#LEGACY}.
     */
    private Set<BoneType> attachedToBody;

    /**
     * Holds a track for every BoneType from construction on, so lookups by bone never come back
     * null unless an entry is removed through getTracks.
     */
    private final Map<BoneType, BoneTrack> tracks = new EnumMap<>(BoneType.class);
    private final List<TimelineEvent> events = new ArrayList<>();
    /** A clip's camera track, always in ACTOR space; null when the clip has none. */
    private CameraTrack cameraTrack;

    /**
     * Nothing is checked here; duration and fps are stored as given. An empty track is created for
     * every bone.
     */
    public AnimationClip(String id, String name, float duration, float fps, boolean loop) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.fps = fps;
        this.loop = loop;

        // Initialize tracks for all bones
        for (BoneType boneType : BoneType.values()) {
            tracks.put(boneType, new BoneTrack(boneType));
        }
    }

    public AnimationClip() {
        // A new clip lasts 3 seconds at 20 fps and loops.
        this(DEFAULT_ID, "New Animation", 3.0f, 20.0f, true);
    }

    /** The id a new animation gets. */
    public static final String DEFAULT_ID = "new_anim";

    // Getters and setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public float getDuration() { return duration; }
    public void setDuration(float duration) { this.duration = duration; }

    public float getFps() { return fps; }
    public void setFps(float fps) { this.fps = fps; }

    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }

    /** Null = inherit the controller default. */
    public Integer getBlendInTicks() { return blendInTicks; }

    public void setBlendInTicks(Integer blendInTicks) {
        if (blendInTicks != null && blendInTicks < 0)
            throw new IllegalArgumentException("blend_in_ticks must be 0 or more, not " + blendInTicks);
        this.blendInTicks = blendInTicks;
    }

    /** Null = inherit the controller default, like blendInTicks does. */
    public BlendStyle getBlendStyleSetting() { return blendStyle; }

    /**
     * The blend style that actually applies - this clip's own setting, else
     * SNAP. Never returns null.
     */
    public BlendStyle getBlendStyle() {
        return blendStyle != null ? blendStyle : BlendStyle.SNAP;
    }

    public void setBlendStyle(BlendStyle blendStyle) { this.blendStyle = blendStyle; }

    /** Null = no camera track on this clip. */
    public CameraTrack getCameraTrack() { return cameraTrack; }

    /** A camera track must be in actor space; an empty track is stored as none. */
    public void setCameraTrack(CameraTrack track) {
        if (track != null && track.space() != CameraTrack.Space.ACTOR) {
            throw new IllegalArgumentException(
                    "a clip's camera track is in actor space, not " + track.space().jsonName);
        }
        // The space is checked before emptiness, so an empty track in another space still throws.
        // Null or empty both leave the clip with no camera track.
        this.cameraTrack = (track == null || track.isEmpty()) ? null : track;
    }

    /** Null = inherit the controller default. */
    public Integer getBlendOutTicks() { return blendOutTicks; }

    public void setBlendOutTicks(Integer blendOutTicks) {
        if (blendOutTicks != null && blendOutTicks < 0)
            throw new IllegalArgumentException("blend_out_ticks must be 0 or more, not " + blendOutTicks);
        this.blendOutTicks = blendOutTicks;
    }

    /**
     * The bones this animation moves on the creature's body. Null on a
     * clip that never declared it reads as {@link BodyAttachment#LEGACY}.
     */
    public Set<BoneType> getAttachedToBody() {
        return attachedToBody != null ? attachedToBody : BodyAttachment.LEGACY;
    }

    /** True only once an attachment set has been stored. */
    public boolean hasAttachmentRecord() { return attachedToBody != null; }

    /**
     * An explicit empty set is kept as a real answer; null means undecided.
     */
    public void setAttachedToBody(Set<BoneType> attachedToBody) {
        // Passing null clears the record, so hasAttachmentRecord turns false again and the getter
        // falls back to LEGACY.
        this.attachedToBody = attachedToBody == null
                ? null : BodyAttachment.checked(attachedToBody);
    }

    public BoneTrack getTrack(BoneType boneType) {
        // Since the constructor fills every bone, this normally returns the existing track. It
        // only creates one if an entry was removed from the live map.
        return tracks.computeIfAbsent(boneType, BoneTrack::new);
    }

    public Map<BoneType, BoneTrack> getTracks() {
        // Returns the live map, so changes made through it change this clip.
        return tracks;
    }

    /** Whether this clip fires the given event. Always true. */
    public boolean firesEvent(TimelineEvent event) { return true; }

    /**
     * The live list: anything added to it directly skips the duplicate check and the sort that
     * addEvent does.
     */
    public List<TimelineEvent> getEvents() { return events; }
    public void addEvent(TimelineEvent event) {
        // Null and equal duplicates are ignored. The list is re-sorted after each add, so it
        // always stays in the events' natural order.
        if (event == null || events.contains(event)) return;
        events.add(event);
        Collections.sort(events);
    }
    public boolean removeEvent(TimelineEvent event) { return events.remove(event); }

    /** Events whose firing window covers this time. */
    public List<TimelineEvent> getActiveEventsAt(float time) {
        // Results come out in the same sorted order as the events list.
        List<TimelineEvent> active = new ArrayList<>();
        for (TimelineEvent ev : events) {
            if (ev.isActiveAt(time)) active.add(ev);
        }
        return active;
    }

    public int getTotalKeyframeCount() {
        int count = 0;
        for (BoneTrack track : tracks.values()) {
            count += track.getKeyframeCount();
        }
        return count;
    }

    /**
     * Evaluate all tracks at a specific time and apply to skeleton.
     */
    public void evaluate(float time, Skeleton skeleton) {
        // Apply the body attachment before posing the bones.
        skeleton.setAttachedToBody(getAttachedToBody());

        // Goes through every bone type rather than just the tracks, so each bone the skeleton has
        // gets written. Bones the skeleton lacks are skipped.
        for (BoneType boneType : BoneType.values()) {
            BoneTrack track = tracks.get(boneType);
            Bone bone = skeleton.getBone(boneType);
            if (bone == null) continue;

            if (track != null && track.getKeyframeCount() > 0) {
                // track.evaluate builds a new Transform on every call, so the bone never shares an
                // instance with a keyframe.
                bone.setLocalTransform(track.evaluate(time));
            } else {
                // An unkeyed bone is reset rather than left alone, so it cannot keep a pose from
                // an earlier evaluation.
                bone.getLocalTransform().reset();
            }
        }
    }
}
