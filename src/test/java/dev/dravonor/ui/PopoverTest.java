/*
 * Drives PopoverModel with pointer events that carry a time in ms, the hovered misspelling or
 * null, and two flags, then checks PopoverLayout's placement, clamping and ellipsizing. The
 * model's state moves only with these calls, so each test replays a timeline and asserts whether
 * the popover is open and for which word.
 */
package dev.dravonor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravonor.core.Misspelling;

import org.junit.jupiter.api.Test;

/** The popover's interaction rules and its placement. */
class PopoverTest {
    private final Misspelling teh = new Misspelling(0, 3, "teh");
    private final Misspelling wrld = new Misspelling(4, 8, "wrld");

    @Test
    void opensAfterADwellAndClosesAfterTheGrace() {
        PopoverModel model = new PopoverModel();
        // Opening needs a 150 ms dwell: still closed at 149 ms after the first event, open at 150.
        model.onPointer(1000, teh, false, false);
        model.onPointer(1149, teh, false, false);
        assertFalse(model.isOpen());
        model.onPointer(1150, teh, false, false);
        assertEquals(teh, model.target());
        model.onPointer(1200, wrld, false, false);
        assertEquals(wrld, model.target(), "hover switches at once");
        // With no word under the pointer, the popover lingers: still open at 1649, closed at 1650.
        model.onPointer(1300, null, true, false);
        model.onPointer(1400, null, false, false);
        model.onPointer(1649, null, false, false);
        assertTrue(model.isOpen());
        model.onPointer(1650, null, false, false);
        assertFalse(model.isOpen());
        // With the last flag set, even 200 ms on a word, past the 150 ms dwell, does not open it.
        model.onPointer(2000, teh, false, true);
        model.onPointer(2200, teh, false, true);
        assertFalse(model.isOpen(), "dragging never opens");
    }

    @Test
    void aDismissedWordStaysClosedUntilThePointerMovesOn() {
        PopoverModel model = new PopoverModel();
        model.onPointer(0, teh, false, false);
        model.onPointer(200, teh, false, false);
        // After dismiss, staying on the same word never reopens it; one event away from it resets
        // that, and the usual 150 ms dwell (800 to 950) opens it again.
        model.dismiss();
        model.onPointer(400, teh, false, false);
        model.onPointer(600, teh, false, false);
        assertFalse(model.isOpen());
        model.onPointer(700, null, false, false);
        model.onPointer(800, teh, false, false);
        model.onPointer(950, teh, false, false);
        assertTrue(model.isOpen());
    }

    @Test
    void keyboardSelectionWrapsAndIgnoresThePointer() {
        PopoverModel model = new PopoverModel();
        // move wraps: from row 0, -1 over 3 rows gives 2, then +1 gives 0. While opened by
        // keyboard, pointer events and hoverRow change neither target nor selection, and
        // retarget(null) closes it.
        model.openForKeyboard(teh);
        model.move(-1, 3);
        assertEquals(2, model.selected());
        model.move(1, 3);
        assertEquals(0, model.selected());
        model.onPointer(0, wrld, false, false);
        model.hoverRow(1);
        assertEquals(teh, model.target());
        assertEquals(0, model.selected());
        model.retarget(null);
        assertFalse(model.isOpen());
    }

    @Test
    void placesAboveTheWordElseBelowAndStaysOnScreen() {
        // The 80 by 40 popover fits above the word at y 90, so y = 90 - 40 = 50; above the word at
        // y 20 it would go negative, so it drops below at 20 + 10 = 30; near the right edge it is
        // clamped to x 218, ending at 298 on the 300 px screen.
        assertEquals(new Rect(7, 50, 80, 40), PopoverLayout.place(new Rect(10, 90, 20, 10), 80, 40, 300, 200));
        assertEquals(new Rect(2, 30, 80, 40), PopoverLayout.place(new Rect(2, 20, 20, 10), 80, 40, 300, 200));
        assertEquals(new Rect(218, 50, 80, 40), PopoverLayout.place(new Rect(290, 90, 10, 10), 80, 40, 300, 200));
        // Text is cut to fit 4 px with the ellipsis counted; text that already fits is returned
        // unchanged.
        assertEquals("hel…", PopoverLayout.ellipsize("hello world", 4, String::length));
        assertEquals("hi", PopoverLayout.ellipsize("hi", 2, String::length));
        assertEquals(new Rect(0, 0, 30, 20), new Rect(0, 0, 10, 10).union(new Rect(20, 10, 10, 10)));
    }
}
