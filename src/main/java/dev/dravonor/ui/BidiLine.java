package dev.dravonor.ui;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

/**
 * Visual layout for one display line, per the Unicode Bidirectional Algorithm.
 * <p>
 * Everything here is expressed in logical character indices — caret math and
 * click hit-testing stay logical. Only placement is visual: an RTL run is drawn
 * right-to-left, and the {@linkplain #visual drawn string} is the line already
 * reordered and bracket-mirrored. Clusters (base char plus combining marks)
 * move as atoms.
 * <p>
 * Immutable once built.
 */
public final class BidiLine {
    /**
     * Pairs sit at even/odd indices, so index ^ 1 gives the partner: '(' at 0 maps to ')' at 1,
     * and '«' at 8 maps to '»' at 9.
     */
    private static final String MIRRORED = "()[]{}<>«»";

    private final String visual;
    // per logical char
    private final int[] left;
    private final int[] width;
    private final boolean[] rtl;
    private final int[][] visualClusters;
    private final int totalWidth;
    private final int length;

    private BidiLine(String visual, int length, int[] left, int[] width, boolean[] rtl,
                     int[][] visualClusters, int totalWidth) {
        this.visual = visual;
        this.length = length;
        this.left = left;
        this.width = width;
        this.rtl = rtl;
        this.visualClusters = visualClusters;
        this.totalWidth = totalWidth;
    }

    /** True when the line contains RTL characters and so needs bidi layout. */
    public static boolean needsReordering(String text) {
        char[] chars = text.toCharArray();
        return Bidi.requiresBidi(chars, 0, chars.length);
    }

    /**
     * Lays out one line. {@code shaper} rewrites the string into the handler's
     * delivery order and must preserve length; when it returns null or breaks
     * the length contract, the logical string is used instead.
     */
    public static BidiLine layout(String logical, ToIntFunction<String> width, UnaryOperator<String> shaper) {
        int n = logical.length();
        String shaped = shaper.apply(logical);
        if (shaped == null || shaped.length() != n) {
            shaped = logical;
        }

        // Levels come from the logical text, not the shaped one, so shaping never changes run
        // direction.
        Bidi bidi = new Bidi(logical, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        // Combining marks stay in their base character's cluster.
        List<int[]> clusters = new ArrayList<>();
        int i = 0;
        while (i < n) {
            int start = i;
            // Advances by code point, so a surrogate pair is never split across clusters.
            i += Character.charCount(logical.codePointAt(i));
            while (i < n && isMark(logical.codePointAt(i))) {
                i += Character.charCount(logical.codePointAt(i));
            }
            clusters.add(new int[] {start, i});
        }

        int count = clusters.size();
        byte[] levels = new byte[count];
        int[][] order = clusters.toArray(new int[0][]);
        for (int c = 0; c < count; c++) {
            // A cluster takes the embedding level of its first char.
            levels[c] = (byte) bidi.getLevelAt(order[c][0]);
        }
        if (count > 0) {
            // Rearranges the cluster array in place into left-to-right visual order.
            Bidi.reorderVisually(levels, 0, order, 0, count);
        }

        int[] left = new int[n];
        int[] widths = new int[n];
        boolean[] rtl = new boolean[n];
        StringBuilder visual = new StringBuilder(n);

        int x = 0;
        for (int[] cluster : order) {
            boolean odd = (bidi.getLevelAt(cluster[0]) & 1) == 1;
            String glyphs = shaped.substring(cluster[0], cluster[1]);
            // Mirror single-char brackets in RTL runs.
            if (odd && glyphs.length() == 1) {
                glyphs = String.valueOf(mirror(glyphs.charAt(0)));
            }
            // Width is measured for the whole cluster, so combining marks add no separate advance.
            int w = width.applyAsInt(glyphs);
            for (int p = cluster[0]; p < cluster[1]; p++) {
                left[p] = x;
                widths[p] = w;
                rtl[p] = odd;
            }
            visual.append(glyphs);
            x += w;
        }
        return new BidiLine(visual.toString(), n, left, widths, rtl, order, x);
    }

    private static boolean isMark(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK;
    }

    private static char mirror(char c) {
        int i = MIRRORED.indexOf(c);
        return i < 0 ? c : MIRRORED.charAt(i ^ 1);
    }

    /** The drawn string: logical, reordered, mirrored. */
    public String visual() {
        return visual;
    }

    public int width() {
        return totalWidth;
    }

    /** Left edge of a logical char's box. */
    public int left(int pos) {
        return left[pos];
    }

    public int charWidth(int pos) {
        return width[pos];
    }

    /** The x a caret at logical {@code pos} draws at (a boundary between chars). */
    public int caretX(int pos) {
        if (length == 0) {
            return 0;
        }
        // The caret past the end sits after the last logical char. For an RTL char that is its
        // left edge.
        if (pos >= length) {
            int last = length - 1;
            return rtl[last] ? left[last] : left[last] + width[last];
        }
        pos = Math.max(0, pos);
        // In RTL the boundary before a char is its right edge. For example, left=10 and width=6
        // put the caret at 16.
        return rtl[pos] ? left[pos] + width[pos] : left[pos];
    }

    /** Logical boundary nearest a clicked x; snaps past either end. */
    public int hitTest(int relX) {
        if (visualClusters.length == 0) {
            return 0;
        }
        // A click left of the line snaps to the boundary at the left edge of the leftmost cluster:
        // its start if LTR, its end if RTL.
        if (relX < 0) {
            int[] c = visualClusters[0];
            return rtl[c[0]] ? c[1] : c[0];
        }
        // Clusters are scanned in visual order, so the first one whose right edge passes relX is
        // the one hit.
        for (int[] c : visualClusters) {
            int l = left[c[0]];
            int w = width[c[0]];
            if (relX < l + w) {
                boolean leftHalf = relX < l + w / 2.0;
                // Left half of an LTR cluster gives its start; left half of an RTL cluster gives
                // its end. For example, left=10, width=6, click at 12 gives the start for LTR.
                return leftHalf == rtl[c[0]] ? c[1] : c[0];
            }
        }
        int[] c = visualClusters[visualClusters.length - 1];
        return rtl[c[0]] ? c[0] : c[1];
    }

    /**
     * Visual x-ranges covering the glyphs of logical range {@code [from, to)},
     * cluster by cluster, merged where runs sit adjacent on screen.
     */
    public List<int[]> ranges(int from, int to) {
        List<int[]> out = new ArrayList<>();
        for (int[] c : visualClusters) {
            // A cluster is included only when its first char lies in [from, to).
            if (c[0] < from || c[0] >= to) {
                continue;
            }
            int x0 = left[c[0]];
            int x1 = x0 + width[c[0]];
            // Spans merge only when they touch exactly, e.g. [0,5] and [5,9] become [0,9].
            // Reordering can leave gaps.
            if (!out.isEmpty() && out.getLast()[1] == x0) {
                out.getLast()[1] = x1;
            } else {
                out.add(new int[] {x0, x1});
            }
        }
        return out;
    }

}
