/*
 * Checks BidiLine's layout of mixed Latin and Hebrew text, with one pixel per character: visual
 * order, mirrored brackets, caret positions, hit testing and selection ranges.
 */
package dev.dravonor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class BidiLineTest {
    // ab אב(ג: two Latin letters, a space, then Hebrew with a bracket, 1 px a char.
    private final BidiLine line = BidiLine.layout("ab \u05d0\u05d1(\u05d2", String::length, UnaryOperator.identity());

    @Test
    void drawsRightToLeftRunsReversedAndMirrored() {
        assertTrue(BidiLine.needsReordering("hi \u05e9\u05dc\u05d5\u05dd"));
        assertFalse(BidiLine.needsReordering("hello"));
        // ab and the space stay first, then the Hebrew run is reversed with ( mirrored to ), seven
        // pixels in all.
        assertEquals("ab \u05d2)\u05d1\u05d0", line.visual());
        assertEquals(7, line.width());
    }

    @Test
    void mapsCaretsClicksAndRangesBetweenLogicalAndVisual() {
        assertEquals(2, line.caretX(2));
        // Visually x 0..7 holds a b space, then the last Hebrew letter, ), and the first two in
        // reverse; so logical 3, drawn at 6..7, has its caret at 7, and the logical end, after the
        // glyph at 3..4, at 3.
        assertEquals(7, line.caretX(3), "before the first Hebrew letter: its right edge");
        assertEquals(3, line.caretX(7), "the end of an RTL line: its left edge");
        // A point left of the line maps to the start.
        assertEquals(0, line.hitTest(-5));
        // x 6 is the left half of the glyph at 6..7, which in right-to-left order means after it,
        // logical 4.
        assertEquals(4, line.hitTest(6), "left half of the rightmost glyph, the first Hebrew letter");
        // Logical 3 and 4 are drawn side by side at 6..7 and 5..6, so they make one range from 5
        // to 7.
        assertEquals(1, line.ranges(3, 5).size());
        int[] range = line.ranges(3, 5).getFirst();
        assertEquals(5, range[0]);
        assertEquals(7, range[1]);
    }

    @Test
    void keepsCombiningMarksWithTheirLetter() {
        // Nonspacing marks are zero wide; the mark stays right after its base letter in visual
        // order and shares its left edge.
        BidiLine marked = BidiLine.layout("\u05d0\u05b8\u05d1", s -> s.codePoints().map(c -> Character.getType(c) == Character.NON_SPACING_MARK ? 0 : 1).sum(), UnaryOperator.identity());
        assertEquals("\u05d1\u05d0\u05b8", marked.visual());
        assertEquals(marked.left(0), marked.left(1));
    }
}
