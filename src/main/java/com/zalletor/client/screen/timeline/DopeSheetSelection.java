package com.zalletor.client.screen.timeline;

import com.zalletor.client.screen.KeyframeRef;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BoneType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The dope-sheet boxed (marquee) key selection: which keys a box dragged
 * across the sheet picks, and how a release combines them with the prior
 * selection. Plain functions over the clip and row list.
 *
 * <p>Row 0 is the summary row covering the whole hierarchy; each following row
 * is a visible bone row, a collapsed row covering its whole subtree.
 */
public final class DopeSheetSelection {

    /** A marquee anchor: a bone lane and a time. */
    public record Anchor(BoneType bone, float time) {}

    /** Time tolerance when matching keys against a box's time range. */
    public static final float TIME_EPSILON = 0.0001f;

    private DopeSheetSelection() {}

    /** How a box's keys combine with the prior selection on release. */
    public enum Mode { REPLACE, ADD, TOGGLE }

    /**
     * Row → whole-bone target map for a box across visible rows: row 0 is the
     * summary column (whole hierarchy); row {@code k + 1} is visible row
     * {@code k}, expanded to ONE row per bone, collapsed to the subtree (a
     * box over a collapsed parent grabs its descendants' keys too).
     */
    public static List<List<BoneType>> rowBones(final List<DopeSheetRows.Row> visibleRows) {
        // One extra entry for the summary row, so every later index is shifted by one against
        // visibleRows.
        final List<List<BoneType>> out = new ArrayList<>(visibleRows.size() + 1);
        // The summary row covers the whole hierarchy, so a box over it picks every lane.
        out.add(DopeSheetRows.hierarchyOrder());
        for (final DopeSheetRows.Row row : visibleRows) {
            if (row.collapsed()) {
                final List<BoneType> bones = new ArrayList<>();
                bones.add(row.bone());
                bones.addAll(DopeSheetRows.descendantsOf(row.bone()));
                out.add(bones);
            } else {
                out.add(List.of(row.bone()));
            }
        }
        return out;
    }

    /**
     * The {@link #rowBones} index of a bone's row (0 = summary column). When the
     * bone itself has no visible row, lifts to the nearest ancestor that has one,
     * so a key under a collapsed row still maps to that row. 0 when {@code bone}
     * is null or neither it nor any ancestor has a visible row.
     */
    public static int rowIndexOf(final BoneType bone, final List<DopeSheetRows.Row> visibleRows) {
        if (bone == null) return 0;   // summary-column (whole-bone) key → the summary row
        // Starts at the bone itself and walks upward. The first bone with a visible row wins,
        // which is the nearest one.
        for (BoneType b = bone; b != null; b = b.getParent()) {
            for (int i = 0; i < visibleRows.size(); i++) {
                if (visibleRows.get(i).bone() == b) return i + 1;
            }
        }
        return 0;
    }

    /**
     * Every key with time in [{@code timeA}, {@code timeB}] (a drag may run
     * either way, so the range is normalised) — across each row's {@link
     * #rowBones bone subtree}. The row range is clamped to {@code rowBones}.
     */
    public static LinkedHashSet<KeyframeRef> collect(final List<List<BoneType>> rowBones, final int rowA,
            final int rowB, final float timeA, final float timeB, final AnimationClip clip) {
        final LinkedHashSet<KeyframeRef> out = new LinkedHashSet<>();
        // Rows may come in either order. A range lying wholly past the end leaves first > last,
        // and nothing is collected.
        final int first = Math.max(0, Math.min(rowA, rowB));
        final int last = Math.min(rowBones.size() - 1, Math.max(rowA, rowB));
        for (int r = first; r <= last; r++) {
            out.addAll(collectOnBones(rowBones.get(r), timeA, timeB, clip));
        }
        return out;
    }

    /**
     * {@link #collect}'s one-row worker: the keys on {@code bones} in the
     * normalised, epsilon-padded time range, the upper end capped at the clip
     * duration.
     */
    public static LinkedHashSet<KeyframeRef> collectOnBones(final Collection<BoneType> bones, final float timeA,
            final float timeB, final AnimationClip clip) {
        // Epsilon-padded so exact float equality does not decide box membership.
        final float lo = Math.min(timeA, timeB) - TIME_EPSILON;
        // Only the upper end is capped at the duration. A reversed drag from 2.0 to 1.0 gives lo
        // 0.9999 and hi 2.0001.
        final float hi = Math.min(Math.max(timeA, timeB), clip.getDuration()) + TIME_EPSILON;
        final LinkedHashSet<KeyframeRef> out = new LinkedHashSet<>();
        for (final BoneType bone : bones) {
            for (final Keyframe kf : clip.getTrack(bone).getKeyframes()) {
                if (kf.time >= lo && kf.time <= hi) out.add(new KeyframeRef(bone, kf));
            }
        }
        return out;
    }

    /** Every keyframe of every lane. */
    public static LinkedHashSet<KeyframeRef> all(final AnimationClip clip) {
        // The epsilon padding makes keys sitting exactly at 0 and at the duration count.
        return collectOnBones(DopeSheetRows.hierarchyOrder(), 0f, clip.getDuration(), clip);
    }

    /** The rows a content-Y band [{@code contentYA}, {@code contentYB}] covers:
     *  the rows whose centre lies in the band. Returns {@code {first, last}} or
     *  null when no row centre is covered. */
    public static int[] rowsInBand(final int contentYA, final int contentYB, final int rowH, final int rowCount) {
        final int lo = Math.min(contentYA, contentYB);
        final int hi = Math.max(contentYA, contentYB);
        // centre uses integer division: with rowH 11 it is 5, and row k centres at 11k + 5. The
        // band 6..15 gives first 1 and last 0, so null. floorDiv rounds negative values down.
        final int centre = rowH / 2;
        final int first = Math.max(0, Math.floorDiv(lo - centre + rowH - 1, rowH));
        final int last = Math.min(rowCount - 1, Math.floorDiv(hi - centre, rowH));
        return first <= last ? new int[] {first, last} : null;
    }

    /**
     * Combines a box's keys with the prior selection on release. REPLACE keeps
     * only the boxed keys, ADD unions, TOGGLE is symmetric difference (boxed
     * keys already selected drop out, the rest join). Iteration order is stable
     * — kept keys in prior order, then newly boxed keys.
     */
    public static LinkedHashSet<KeyframeRef> combine(final Set<KeyframeRef> before,
            final Set<KeyframeRef> boxed, final Mode mode) {
        // Always a new set; neither input is modified.
        final LinkedHashSet<KeyframeRef> out = new LinkedHashSet<>();
        switch (mode) {
            case REPLACE -> out.addAll(boxed);
            case ADD -> {
                out.addAll(before);
                out.addAll(boxed);
            }
            case TOGGLE -> {
                // Kept keys are added first, in prior order, and newly boxed keys follow.
                for (final KeyframeRef ref : before) {
                    if (!boxed.contains(ref)) out.add(ref);
                }
                for (final KeyframeRef ref : boxed) {
                    if (!before.contains(ref)) out.add(ref);
                }
            }
        }
        return out;
    }
}
