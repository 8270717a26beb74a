package dev.dravonor.ui;

import dev.dravonor.core.Misspelling;

/**
 * Popover interaction state: dwell-to-open with a grace period,
 * hover-switching between misspellings, keyboard navigation of the suggestion
 * rows. Pure logic over timestamps and an open word; rendering is the
 * overlay's business.
 */
public final class PopoverModel {
    public static final long OPEN_DELAY_MS = 150;
    public static final long CLOSE_GRACE_MS = 250;

    private Misspelling target;
    private boolean keyboard;
    private int selected = -1;

    // dwell timing
    private Misspelling hoverCandidate;
    private long hoverSince;
    // grace timing — -1 means the pointer is not outside the keep zone
    private long outsideSince = -1;
    // A dismissed hover popover stays closed for its word until the pointer moves on.
    private Misspelling suppressed;

    public Misspelling target() {
        return target;
    }

    public boolean isOpen() {
        return target != null;
    }

    public boolean isKeyboard() {
        return target != null && keyboard;
    }

    /** -1 = no row highlighted. */
    public int selected() {
        return selected;
    }

    /**
     * One frame of pointer state for mouse mode: {@code hovered} is the
     * misspelling currently under the cursor, {@code insideKeepZone} tells
     * whether the pointer is in the area that keeps the popover open.
     */
    public void onPointer(long now, Misspelling hovered, boolean insideKeepZone, boolean dragging) {
        // This runs before the keyboard check, so leaving the suppressed word clears suppression
        // in either mode.
        if (suppressed != null && !suppressed.equals(hovered)) {
            suppressed = null;
        }

        // Keyboard-opened popovers are pointer-immune.
        if (keyboard && target != null) {
            return;
        }

        if (target != null) {
            if (target.equals(hovered)) {
                outsideSince = -1;
                return;
            }
            // Hover-switch: another word under an open popover while no drag is
            // in progress opens for that word immediately.
            if (hovered != null && !dragging && !hovered.equals(suppressed)) {
                open(hovered, false);
                return;
            }
            if (insideKeepZone) {
                outsideSince = -1;
                return;
            }
            // The first frame outside starts the grace clock. Closing needs 250 ms continuously
            // outside, e.g. outside at 1000 and still outside at 1250. Re-entering resets the
            // clock.
            if (outsideSince < 0) {
                outsideSince = now;
            } else if (now - outsideSince >= CLOSE_GRACE_MS) {
                close();
            }
            return;
        }

        // Closed: dwell to open. Dragging across a misspelling never arms it.
        if (hovered == null || dragging || hovered.equals(suppressed)) {
            hoverCandidate = null;
            return;
        }
        // A different word restarts the dwell. The popover opens on the first frame at or after
        // hoverSince + 150.
        if (!hovered.equals(hoverCandidate)) {
            hoverCandidate = hovered;
            hoverSince = now;
        } else if (now - hoverSince >= OPEN_DELAY_MS) {
            open(hovered, false);
        }
    }

    /** Opens immediately in keyboard mode, first row active. */
    public void openForKeyboard(Misspelling word) {
        open(word, true);
        selected = 0;
    }

    private void open(Misspelling word, boolean viaKeyboard) {
        target = word;
        keyboard = viaKeyboard;
        // Mouse-opened popovers start with no row highlighted.
        selected = viaKeyboard ? 0 : -1;
        outsideSince = -1;
        hoverCandidate = null;
    }

    public void close() {
        target = null;
        keyboard = false;
        selected = -1;
        outsideSince = -1;
        hoverCandidate = null;
    }

    /** Closes the popover; a hover popover stays suppressed until the pointer moves on. */
    public void dismiss() {
        // Only hover popovers are suppressed; a dismissed keyboard popover can reopen at once.
        if (target != null && !keyboard) {
            suppressed = target;
        }
        close();
    }

    /**
     * Rebinds an open popover to its remapped word.
     * {@code null} — the word is gone — closes it.
     */
    public void retarget(Misspelling remapped) {
        if (target == null) {
            return;
        }
        if (remapped == null) {
            close();
        } else {
            // Mode and selected row are kept across a retarget.
            target = remapped;
        }
    }

    /** Arrow navigation over the popover rows (wraps). */
    public void move(int direction, int rowCount) {
        if (rowCount <= 0) {
            selected = -1;
            return;
        }
        // From no selection, moving down lands on row 0 and moving up on the last row. For
        // example, rowCount 3 going up gives floorMod(-1, 3) = 2.
        int current = selected < 0 ? (direction > 0 ? -1 : 0) : selected;
        selected = Math.floorMod(current + direction, rowCount);
    }

    /** Mouse hover highlights a row only in mouse mode. */
    public void hoverRow(int row) {
        // In keyboard mode hover is ignored, so the arrow-key selection stays put.
        if (!keyboard) {
            selected = row;
        }
    }
}
