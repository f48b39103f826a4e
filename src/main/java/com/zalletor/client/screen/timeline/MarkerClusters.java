package com.zalletor.client.screen.timeline;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sparse clustering of the timeline marker row: keys packed closer than a few
 * pixels aggregate under ONE anchor marker instead of painting a solid stroke.
 * Pure functions over a {@link TimelineView.Mapping}.
 *
 * <p>Clusters are described over DISTINCT key times, not raw keys, so keys on
 * several tracks at the same time count once.
 */
public final class MarkerClusters {

    /** Times no more than this apart count as the same time. */
    private static final float SAME_TIME = 0.0001f;

    /** One sparse cluster: the first/last distinct time on the row and how many
     *  distinct times it spans. A single marker is its own cluster. */
    public record Cluster(float firstTime, float lastTime, int distinctTimes) {
        public boolean isSingle() { return distinctTimes == 1; }
    }

    private MarkerClusters() {}

    /**
     * The distinct key times of {@code tracks} that project onto the visible
     * span, ascending. Off-span keys are excluded.
     */
    public static float[] distinctVisibleTimes(final Iterable<BoneTrack> tracks, final TimelineView.Mapping m) {
        final List<Float> times = new ArrayList<>();
        for (final BoneTrack track : tracks) {
            for (final Keyframe kf : track.getKeyframes()) {
                // containsX includes the right edge, so a key exactly at the view's end stays in.
                if (m.containsX(m.xAt(kf.time))) times.add(kf.time);
            }
        }
        Collections.sort(times);
        final float[] out = new float[times.size()];
        int n = 0;
        for (float t : times) {
            // Each time is compared with the last one kept, not with its neighbour. Times 0,
            // 0.00008 and 0.00016 keep 0 and 0.00016.
            if (n == 0 || t - out[n - 1] > SAME_TIME) out[n++] = t;
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Sparse clustering: consecutive times whose projected markers sit within
     * {@code minPixels} of the PREVIOUS marker merge into one cluster keeping
     * the FIRST marker's time as its anchor. {@code sortedDistinctTimes} must be
     * ascending.
     */
    public static List<Cluster> cluster(final float[] sortedDistinctTimes, final TimelineView.Mapping m,
            final int minPixels) {
        final List<Cluster> clusters = new ArrayList<>();
        int i = 0;
        while (i < sortedDistinctTimes.length) {
            final float first = sortedDistinctTimes[i];
            float last = first;
            int count = 1;
            int lastX = m.xAt(first);
            while (i + count < sortedDistinctTimes.length) {
                final float next = sortedDistinctTimes[i + count];
                final int nx = m.xAt(next);
                // Measured from the previous merged marker, not from the anchor. Markers 3 px
                // apart with minPixels 4 chain into one cluster however long the run.
                if (nx - lastX >= minPixels) break;
                last = next;
                lastX = nx;
                count++;
            }
            clusters.add(new Cluster(first, last, count));
            // Skips past every merged time, so each time lands in exactly one cluster. Empty input
            // gives an empty list.
            i += count;
        }
        return clusters;
    }
}
