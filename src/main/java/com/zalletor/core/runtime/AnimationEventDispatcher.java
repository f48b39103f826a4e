package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.runtime.events.AnimationEventListener;
import com.zalletor.core.runtime.events.DispatchedEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fires a clip's {@link TimelineEvent}s as its playhead crosses the half-open
 * window {@code (prev, now]}. The controller drives {@link #advance} over every
 * span actually stepped through, so a large step still fires everything it passed.
 * Duration events additionally fire an END edge on the way out. In-flight durations
 * are cancelled (not ended) whenever the clip is unbound or rebound.
 */
public class AnimationEventDispatcher {

    /**
     * {@code rebind} seeds {@code prev} this far behind the start, so events at the start
     * position fall inside the window {@code (prev, now]}.
     */
    private static final long SESSION_START_OFFSET = 1L;

    /**
     * The fire loops iterate this list directly, so listeners must not be added or removed from
     * inside a callback.
     */
    private final List<AnimationEventListener> listeners = new ArrayList<>();
    /** The layer stamped onto every dispatched event. */
    private final AnimationLayer layer;
    private AnimationClip boundClip;
    /** Start-fired-but-not-yet-ended duration events. A Set: one event can only be open once. */
    private final Set<TimelineEvent> openDurationEvents = new LinkedHashSet<>();

    public AnimationEventDispatcher() {
        this(AnimationLayer.BASE);
    }

    public AnimationEventDispatcher(AnimationLayer layer) {
        this.layer = layer;
    }

    public void addListener(AnimationEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(AnimationEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Binds to {@code newClip}, cancels any in-flight duration events from the old
     * binding, then fires events at {@code startSub}: {@code prev} is seeded one sub-tick
     * behind {@code startSub}, so an event authored at that position fires rather than
     * being skipped.
     */
    public void rebind(AnimationClip newClip, long startSub, PlayerAnimationController controller) {
        // Cancels for the old binding go out before the new clip is bound.
        cancelOpenEvents(controller);
        boundClip = newClip;
        if (newClip != null) {
            // Window (startSub - 1, startSub]: only events at exactly startSub fire. Duration
            // events that began earlier and span startSub are not opened, so they send no end
            // either.
            advance(startSub - SESSION_START_OFFSET, startSub, controller);
        }
    }

    /** @return true if a duration event of {@code type} is currently open. */
    public boolean isOpen(TimelineEventType type) {
        for (TimelineEvent event : openDurationEvents) {
            if (event.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** Cancels in-flight durations and detaches. */
    public void unbind(PlayerAnimationController controller) {
        cancelOpenEvents(controller);
        boundClip = null;
    }

    /** Fires a cancel for every open duration event, without unbinding. */
    public void cancelOpenEvents(PlayerAnimationController controller) {
        if (openDurationEvents.isEmpty()) {
            return;
        }
        // copy: listeners may re-enter and mutate the open set
        List<TimelineEvent> toCancel = new ArrayList<>(openDurationEvents);
        // Cleared before any callback, so a listener calling back in finds nothing to cancel and
        // each event is cancelled once.
        openDurationEvents.clear();
        for (TimelineEvent event : toCancel) {
            DispatchedEvent dispatched = new DispatchedEvent(event, layer);
            for (AnimationEventListener listener : listeners) {
                listener.onEventCancelled(dispatched, controller);
            }
        }
    }

    /** The playhead wrapped: fires the new pass's events from the clip start up to
     * {@code newSubTicks}. Open duration events are left alone. */
    public void restartLoopPass(long newSubTicks, PlayerAnimationController controller) {
        // Window (-1, newSubTicks], so events at 0 fire. A duration event still open from the last
        // pass is not started again.
        advance(-SESSION_START_OFFSET, newSubTicks, controller);
    }

    /** Dispatches everything in {@code (prev, now]}; no-op unless {@code now >= prev}. */
    public void advance(long prev, long now, PlayerAnimationController controller) {
        // A backward step does nothing; now == prev is an empty window.
        if (boundClip == null || now < prev) {
            return;
        }
        for (TimelineEvent event : boundClip.getEvents()) {
            long start = PlayerAnimationController.subTicks(event.getStartTime());
            // Half-open: an event exactly at prev already fired in the call that ended there.
            boolean started = prev < start && now >= start;
            // the clip decides whether this event fires at all
            if (started && !boundClip.firesEvent(event)) {
                started = false;
            }

            if (!event.getType().isDurationEvent()) {
                if (started) {
                    fireStart(event, controller);
                }
                continue;
            }

            // Duration events open when their start is crossed and close when their end is
            // crossed while open.
            boolean open = openDurationEvents.contains(event);
            // A start and an end inside one window fire in the same call, start first.
            if (started && !open) {
                fireStart(event, controller);
                openDurationEvents.add(event);
                open = true;
            }
            long end = PlayerAnimationController.subTicks(event.getEndTime());
            boolean ended = prev < end && now >= end;
            // An end crossed for an event that is not open fires nothing.
            if (ended && open) {
                fireEnd(event, controller);
                openDurationEvents.remove(event);
            }
        }
    }

    private void fireStart(TimelineEvent event, PlayerAnimationController controller) {
        DispatchedEvent dispatched = new DispatchedEvent(event, layer);
        for (AnimationEventListener listener : listeners) {
            listener.onEventStart(dispatched, controller);
        }
    }

    private void fireEnd(TimelineEvent event, PlayerAnimationController controller) {
        DispatchedEvent dispatched = new DispatchedEvent(event, layer);
        for (AnimationEventListener listener : listeners) {
            listener.onEventEnd(dispatched, controller);
        }
    }
}
