package com.zalletor.core.runtime.events;

import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.runtime.AnimationLayer;

/**
 * An event as it is dispatched: the {@link TimelineEvent} plus the
 * {@link AnimationLayer} whose clip it belongs to.
 */
public final class DispatchedEvent {
    private final TimelineEvent source;
    private final AnimationLayer layer;

    public DispatchedEvent(TimelineEvent source) {
        // An event dispatched without a layer is attributed to the base layer.
        this(source, AnimationLayer.BASE);
    }

    public DispatchedEvent(TimelineEvent source, AnimationLayer layer) {
        this.source = source;
        this.layer = layer;
    }

    public AnimationLayer getLayer() {
        return layer;
    }

    public TimelineEventType getType() {
        return source.getType();
    }

    public String getId() {
        return source.getId();
    }

    public String getTag() {
        return source.getTag();
    }

    public float getStartTime() {
        return source.getStartTime();
    }

    public float getEndTime() {
        return source.getEndTime();
    }

    /**
     * Typed read of a {@code FLOAT} property. A key the event's type declares
     * with another type is rejected with the declared type named; an
     * undeclared key is read as is.
     */
    public float getFloat(String key, float defaultValue) {
        // An undeclared key gives a null declaration and falls through to the untyped read. Only a
        // key declared with some other type is rejected.
        TimelineEventType.PropertyType declared = source.getType().getPropertySchema().get(key);
        if (declared != null && declared != TimelineEventType.PropertyType.FLOAT) {
            throw new IllegalArgumentException("Property '" + key + "' on "
                    + source.getType() + " is declared " + declared + ", not FLOAT");
        }
        return source.getFloatProperty(key, defaultValue);
    }

    /**
     * Typed read of a non-{@code FLOAT} property. A key the event's type
     * declares as {@code FLOAT} is rejected; an undeclared key is read as is.
     */
    public String getString(String key, String defaultValue) {
        TimelineEventType.PropertyType declared = source.getType().getPropertySchema().get(key);
        // Any declaration other than FLOAT passes, so every non-float declared type, and any
        // undeclared key, is read here as a string.
        if (declared == TimelineEventType.PropertyType.FLOAT) {
            throw new IllegalArgumentException("Property '" + key + "' on "
                    + source.getType() + " is declared FLOAT, not STRING");
        }
        return source.getProperty(key, defaultValue);
    }

    public TimelineEvent getSource() {
        return source;
    }
}
