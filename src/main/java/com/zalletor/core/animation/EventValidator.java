package com.zalletor.core.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that flag timeline events which will not play as expected. Every
 * issue is a WARNING; nothing is blocked.
 */
public class EventValidator {

    public enum Severity { WARNING }

    public static class Issue {
        public final Severity severity;
        public final String message;
        /** The event the flag attaches to. */
        public final TimelineEvent eventA;
        /** Only for the two-event checks (an overlap names what it overlaps). */
        public final TimelineEvent eventB;
        Issue(Severity severity, String message, TimelineEvent eventA, TimelineEvent eventB) {
            this.severity = severity;
            this.message = message;
            this.eventA = eventA;
            this.eventB = eventB;
        }
    }

    /**
     * Null, unparseable and NaN values all return false, so only readable values outside the
     * inclusive bounds get flagged.
     */
    private static boolean outside(String s, float lo, float hi) {
        if (s == null) return false;
        try {
            float v = Float.parseFloat(s.trim());
            return v < lo || v > hi;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static List<Issue> validate(List<TimelineEvent> events) {
        List<Issue> issues = new ArrayList<>();

        for (TimelineEvent e : events) {
            // A window whose end equals its start is flagged too.
            if (e.getType().isDurationEvent() && e.getEndTime() <= e.getStartTime()) {
                issues.add(new Issue(Severity.WARNING,
                        "Zero-length or inverted window on " + e.getType().getDisplayName(), e, null));
            }

            if (e.getType() == TimelineEventType.CAMERA_SHAKE) {
                // Strength belongs in 0-1 and the length must be positive;
                // unparseable values are not flagged here.
                String strength = e.getProperty("strength", null);
                String ticks = e.getProperty("duration_ticks", null);
                if (outside(strength, 0f, 1f)) {
                    issues.add(new Issue(Severity.WARNING,
                            "Camera Shake's strength is 0 to 1 - it plays clamped", e, null));
                }
                // The 0.001 floor flags 0, negatives and anything smaller than that.
                if (outside(ticks, 0.001f, Float.MAX_VALUE)) {
                    issues.add(new Issue(Severity.WARNING,
                            "Camera Shake needs a length of more than 0 ticks to be felt", e, null));
                }
            }

            // Foot Contact needs one of the known foot values.
            if (e.getType() == TimelineEventType.FOOT_CONTACT
                    && !TimelineEventType.FOOT_VALUES.contains(e.getProperty("foot", ""))) {
                issues.add(new Issue(Severity.WARNING,
                        "Foot Contact needs its foot set to left or right - it will not load otherwise", e, null));
            }
        }

        // Overlapping duration events of the same type.
        for (int i = 0; i < events.size(); i++) {
            // Each pair is checked once. Only duration events of the same type are compared.
            TimelineEvent a = events.get(i);
            if (!a.getType().isDurationEvent()) continue;
            for (int j = i + 1; j < events.size(); j++) {
                TimelineEvent b = events.get(j);
                if (!b.getType().isDurationEvent() || a.getType() != b.getType()) continue;
                // The test is strict, so windows that only touch at an end do not count as
                // overlapping.
                boolean overlap = a.getStartTime() < b.getEndTime() && b.getStartTime() < a.getEndTime();
                if (overlap) {
                    // One issue per overlapping pair, so three windows that all overlap give three
                    // issues.
                    issues.add(new Issue(Severity.WARNING,
                            "Overlapping " + a.getType().getDisplayName() + " events", a, b));
                }
            }
        }

        return issues;
    }
}
