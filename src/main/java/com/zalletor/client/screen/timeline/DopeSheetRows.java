package com.zalletor.client.screen.timeline;

import com.zalletor.core.model.BoneType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The dope sheet's row model: the model-tree hierarchy order, the collapse
 * state, and the row scroll.
 *
 * <p><strong>Collapse state</strong>: each bone row with children carries an
 * independent fold state (default expanded); rows under a collapsed bone are
 * hidden, and rows nest by their depth in the model tree. One master toggle
 * hides every row at once.
 */
public final class DopeSheetRows {

    /** A visible dope-sheet row: its bone, model-tree depth, and fold state. */
    public record Row(BoneType bone, int depth, boolean hasChildren, boolean collapsed) {}

    /** The dope-sheet row order: the model-tree hierarchy, depth-first — each
     *  root bone followed by its subtree, in declaration order. */
    private static final List<BoneType> ORDER = Collections.unmodifiableList(buildHierarchyOrder());

    public static List<BoneType> hierarchyOrder() {
        return ORDER;
    }

    /**
     * Roots and children both follow BoneType declaration order, so reordering the enum reorders
     * the sheet. This runs once, at class load.
     */
    private static List<BoneType> buildHierarchyOrder() {
        final List<BoneType> order = new ArrayList<>();
        for (final BoneType b : BoneType.values()) {
            if (b.getParent() == null) {
                appendDepthFirst(b, order);
            }
        }
        return order;
    }

    private static void appendDepthFirst(final BoneType bone, final List<BoneType> order) {
        order.add(bone);
        for (final BoneType child : BoneType.values()) {
            if (child.getParent() == bone) {
                appendDepthFirst(child, order);
            }
        }
    }

    /** Tree depth of {@code bone} in the dope sheet's model-tree hierarchy (0 = root). */
    public static int depthOf(final BoneType bone) {
        // Counts parent links. A bone whose parent is a root has depth 1.
        int depth = 0;
        BoneType parent = bone.getParent();
        while (parent != null) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }

    /** Whether {@code bone} has any child lane in the rig. */
    public static boolean hasChildren(final BoneType bone) {
        for (final BoneType child : BoneType.values()) {
            if (child.getParent() == bone) return true;
        }
        return false;
    }

    /** Every descendant bone of {@code bone} (any depth), in the depth-first
     *  {@link #hierarchyOrder()} sequence — a collapsed row carries its whole
     *  subtree. */
    public static List<BoneType> descendantsOf(final BoneType bone) {
        final List<BoneType> out = new ArrayList<>();
        // Iterating ORDER rather than values() keeps the result depth-first. The bone itself is
        // excluded because isAncestor starts from its parent.
        for (final BoneType b : ORDER) {
            if (isAncestor(bone, b)) out.add(b);
        }
        return out;
    }

    /**
     * Strict ancestry: a bone is never its own ancestor.
     */
    private static boolean isAncestor(final BoneType ancestor, final BoneType bone) {
        BoneType parent = bone.getParent();
        while (parent != null) {
            if (parent == ancestor) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /** Bones whose rows are folded; {@code allCollapsed} hides every row. */
    private final EnumSet<BoneType> collapsed = EnumSet.noneOf(BoneType.class);
    private boolean allCollapsed = false;

    /** First visible row (zero-based). */
    private int scrollRow = 0;

    /** The visible rows in order: none while all rows are collapsed, otherwise
     *  {@link #treeRows()}. */
    public List<Row> visibleRows() {
        // The master toggle leaves the per-bone fold set untouched, so clearing it brings back the
        // earlier folds.
        return allCollapsed ? List.of() : treeRows();
    }

    /** The rows in hierarchy order, skipping bones under a collapsed ancestor. */
    public List<Row> treeRows() {
        final List<Row> rows = new ArrayList<>();
        for (final BoneType bone : ORDER) {
            // A collapsed bone keeps its own row; only the rows beneath it are skipped.
            if (hasCollapsedAncestor(bone)) continue;
            rows.add(new Row(bone, depthOf(bone), hasChildren(bone), collapsed.contains(bone)));
        }
        return rows;
    }

    /** Tree guide lanes: for each row, which depth columns stay open below it —
     *  column {@code c >= 1} is flagged when a later row at depth {@code c}
     *  follows before any row shallower than {@code c}. */
    public static boolean[][] treeGuides(final List<Row> rows) {
        // Column 0 is never flagged. Example: depths [0, 1, 2, 1] flag column 1 on rows 1 and 2,
        // because the later depth-1 row follows before anything shallower.
        final boolean[][] guides = new boolean[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            final int depth = rows.get(i).depth();
            guides[i] = new boolean[depth + 1];
            for (int c = 1; c <= depth; c++) {
                for (int j = i + 1; j < rows.size(); j++) {
                    final int d = rows.get(j).depth();
                    if (d < c) break;               // subtree closed — no more siblings
                    if (d == c) { guides[i][c] = true; break; }
                }
            }
        }
        return guides;
    }

    private boolean hasCollapsedAncestor(final BoneType bone) {
        BoneType parent = bone.getParent();
        while (parent != null) {
            if (collapsed.contains(parent)) return true;
            parent = parent.getParent();
        }
        return false;
    }

    public boolean isCollapsed(final BoneType bone) {
        return collapsed.contains(bone);
    }

    /** Fold/expand one bone row (leaves are inert — they have no fold). */
    public void toggleCollapsed(final BoneType bone) {
        if (!hasChildren(bone)) return;
        // remove returns false when the bone was not folded, so a single call flips the state.
        if (!collapsed.remove(bone)) collapsed.add(bone);
    }

    public boolean isAllCollapsed() {
        return allCollapsed;
    }

    /** The master toggle: hide all rows, or show them again. */
    public void toggleAllCollapsed() {
        allCollapsed = !allCollapsed;
    }

    /** The first visible row, clamped to the current fit (the frame size can
     *  change under the sheet). */
    public int scrollRow(final int rowCount, final int visibleSlots) {
        // Example: 20 rows in 8 slots allow a first row of at most 12. When there are fewer rows
        // than slots this gives 0. The stored value is not rewritten here.
        return Math.max(0, Math.min(scrollRow, rowCount - Math.max(0, visibleSlots)));
    }

    /** Scrolls {@code rows} rows — clamped both ways (negative scrolls up). */
    public void scrollBy(final int rows, final int rowCount, final int visibleSlots) {
        final int max = Math.max(0, rowCount - Math.max(0, visibleSlots));
        // Starts from the clamped value, so a stale stored row past the end does not swallow the
        // first scroll steps.
        scrollRow = Math.max(0, Math.min(max, scrollRow(rowCount, visibleSlots) + rows));
    }

    /** Clears the master fold, expands {@code bone}'s ancestors, and scrolls the
     *  sheet so its row is on screen. */
    public void reveal(final BoneType bone, final int visibleSlots) {
        // Ancestors open before visibleRows() is read, so the bone's row is present. The bone's
        // own fold is kept.
        allCollapsed = false;
        BoneType p = bone.getParent();
        while (p != null) {
            collapsed.remove(p);
            p = p.getParent();
        }
        final List<Row> rows = visibleRows();
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).bone() == bone) { index = i; break; }
        }
        // With no slots the scroll position is left as it is.
        if (index < 0 || visibleSlots <= 0) return;
        final int first = scrollRow(rows.size(), visibleSlots);
        // Scrolls the least amount needed. With 5 slots, first row 0 and index 7, scrollRow
        // becomes 3, which shows rows 3 to 7.
        if (index < first) scrollRow = index;
        else if (index >= first + visibleSlots) scrollRow = index - visibleSlots + 1;
        else scrollRow = first;
    }
}
