package dev.dravonor.ui;

import java.util.function.ToIntFunction;

/** Popover geometry and text fitting. */
public final class PopoverLayout {
    static final int MARGIN = 2;
    static final String ELLIPSIS = "\u2026";

    private PopoverLayout() {
    }

    /** Widest usable popover, keeping a {@value #MARGIN}px margin each side. */
    public static int maxWidth(int screenWidth) {
        // Never below 1, so a tiny screen still yields a positive width.
        return Math.max(1, screenWidth - MARGIN * 2);
    }

    /**
     * Places a popover for {@code anchor}'s underlined word: left edge near the
     * word's left edge, preferring above the anchor with a fall-below when it
     * does not fit; clamps into the screen.
     */
    public static Rect place(Rect anchor, int width, int height, int screenWidth, int screenHeight) {
        width = Math.min(width, maxWidth(screenWidth));
        // When the popover is wider than the space between the margins, clamp pins it to the left
        // margin.
        int x = clamp(anchor.x() - 3, MARGIN, screenWidth - width - MARGIN);
        int y = anchor.y() - height;
        if (y < MARGIN) {
            int below = anchor.bottom();
            // The popover goes below only if it fits there whole; otherwise it is pinned to the
            // top margin.
            y = below + height <= screenHeight - MARGIN ? below : MARGIN;
        }
        y = clamp(y, MARGIN, screenHeight - height - MARGIN);
        return new Rect(x, y, width, height);
    }

    /** Shortens {@code text} with an ellipsis so it fits {@code maxWidth} px. */
    public static String ellipsize(String text, int maxWidth, ToIntFunction<String> width) {
        if (width.applyAsInt(text) <= maxWidth) {
            return text;
        }
        // If the ellipsis alone exceeds maxWidth, the budget goes negative and the result is just
        // the ellipsis.
        int budget = maxWidth - width.applyAsInt(ELLIPSIS);
        int end = text.length();
        while (end > 0 && width.applyAsInt(text.substring(0, end)) > budget) {
            // Steps back by code point so no surrogate pair is cut.
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end) + ELLIPSIS;
    }

    private static int clamp(int v, int min, int max) {
        return max < min ? min : Math.max(min, Math.min(max, v));
    }
}
