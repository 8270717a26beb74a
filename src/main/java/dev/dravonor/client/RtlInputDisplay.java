package dev.dravonor.client;

import com.ibm.icu.text.ArabicShaping;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.dravonor.mixin.EditBoxAccessor;
import dev.dravonor.ui.BidiLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.TextCursorUtils;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/// The input field's display-side bidi ([BidiLine]): when the visible text needs reordering, draws
/// text, suggestion, selection and caret in visual order, and maps clicks back to logical positions.
final class RtlInputDisplay implements ChatInputHooks.Display {
    private static final int LINE_HEIGHT = 9;

    private final EditBox input;
    private final EditBoxAccessor box;

    /// The visible text, and so the layout, changes on keystrokes and scrolling but not on cursor
    /// moves. The font is part of the key because the advances are measured with it.
    private String cachedText;
    private Font cachedFont;
    private BidiLine cachedLine;

    RtlInputDisplay(EditBox input) {
        this.input = input;
        this.box = (EditBoxAccessor) input;
    }

    private String visibleText() {
        String value = input.getValue();
        // Clamped because the stored scroll offset can briefly exceed a value that was just
        // shortened, and substring would throw.
        int displayPos = Math.min(box.dravonor$displayPos(), value.length());
        return box.dravonor$font().plainSubstrByWidth(value.substring(displayPos), input.getInnerWidth());
    }

    /// The visual line for the current state, or `null` when the text is identity-order and vanilla
    /// must render it itself.
    BidiLine activeLine() {
        String visible = visibleText();
        return BidiLine.needsReordering(visible) ? lineFor(visible, box.dravonor$font()) : null;
    }

    private BidiLine lineFor(String visible, Font font) {
        // The font is compared by identity, so a different Font instance forces a re-layout even
        // if it measures the same.
        if (!visible.equals(cachedText) || font != cachedFont) {
            cachedText = visible;
            cachedFont = font;
            cachedLine = layout(visible, font);
        }
        return cachedLine;
    }

    /// Lays out [visible] with advances measured by [font], shaping Arabic runs first.
    static BidiLine layout(String visible, Font font) {
        return BidiLine.layout(visible, font::width, RtlInputDisplay::shapeArabic);
    }

    /// Converts Arabic letters into their contextual presentation forms while keeping the string's
    /// length, so offsets into the shaped string still line up with the original. Text without
    /// Arabic, or text that fails to shape, is returned unchanged.
    static String shapeArabic(String text) {
        boolean arabic = false;
        // The scan stops at the first Arabic character, so text without Arabic never reaches the
        // shaper.
        for (int i = 0; i < text.length() && !arabic; i++) {
            arabic = Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.ARABIC;
        }
        if (!arabic) {
            return text;
        }
        try {
            return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_FIXED_SPACES_NEAR)
                    .shape(text);
        } catch (Exception | LinkageError e) {
            return text;
        }
    }

    @Override
    public boolean render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Returning false hands drawing back to the stock EditBox. Bordered fields, hidden fields
        // and an active preedit composition are never drawn here.
        if (!input.isVisible() || input.isBordered() || box.dravonor$preeditOverlay() != null) {
            return false;
        }
        BidiLine line = activeLine();
        if (line == null) {
            return false;
        }
        Font font = box.dravonor$font();
        String value = input.getValue();
        int displayPos = Math.min(box.dravonor$displayPos(), value.length());
        // activeLine just ran lineFor, so cachedText equals the visible text that line was built
        // from.
        int visibleLength = cachedText.length();
        int textX = box.dravonor$textX();
        int textY = box.dravonor$textY();
        int color = box.dravonor$isEditable()
                ? box.dravonor$textColor()
                : box.dravonor$textColorUneditable();
        boolean shadow = box.dravonor$textShadow();

        graphics.text(font, box.dravonor$applyFormat(line.visual(), displayPos),
                textX, textY, color, shadow);

        int cursor = input.getCursorPosition();
        int relCursor = cursor - displayPos;
        // A caret left of the scroll window keeps cursorX at textX. One past the visible text is
        // pinned to the field's right edge and not drawn.
        boolean cursorOnScreen = relCursor >= 0 && relCursor <= visibleLength;
        int cursorX = textX;
        if (cursorOnScreen) {
            cursorX += line.caretX(relCursor);
        } else if (relCursor > 0) {
            cursorX = textX + input.getWidth();
        }

        // The insert caret is used when the caret is inside the text or the field is full.
        // Otherwise it is the append caret, and only then is the suggestion drawn.
        boolean insert = cursor < value.length() || value.length() >= box.dravonor$maxLength();
        String suggestion = box.dravonor$suggestion();
        if (!insert && suggestion != null) {
            graphics.text(font, suggestion, textX + line.width(), textY,
                    -8355712, shadow);
        }

        // Both selection ends are clamped to the visible window, so a selection that extends
        // off-screen is cut at its edge.
        int highlight = Mth.clamp(box.dravonor$highlightPos() - displayPos, 0, visibleLength);
        int selFrom = Math.min(Mth.clamp(relCursor, 0, visibleLength), highlight);
        int selTo = Math.max(Mth.clamp(relCursor, 0, visibleLength), highlight);
        if (selFrom < selTo) {
            int right = input.getX() + input.getWidth();
            // In mixed-direction text one logical selection can map to several visual segments.
            // Each is clipped to the field's right edge.
            for (int[] r : line.ranges(selFrom, selTo)) {
                graphics.textHighlight(Math.min(textX + r[0], right), textY - 1,
                        Math.min(textX + r[1] - 1, right), textY + 1 + LINE_HEIGHT,
                        box.dravonor$invertHighlightedTextColor());
            }
        }

        boolean showCursor = input.isFocused() && cursorOnScreen
                && TextCursorUtils.isCursorVisible(Util.getMillis() - box.dravonor$focusedTime());
        if (showCursor) {
            // An end-of-text caret that is not at the line's right end is still drawn as an insert
            // caret.
            if (insert || line.caretX(relCursor) < line.width()) {
                TextCursorUtils.extractInsertCursor(graphics, cursorX, textY, color, LINE_HEIGHT + 1);
            } else {
                TextCursorUtils.extractAppendCursor(graphics, font, cursorX + 1, textY, color, shadow);
            }
        }

        if (input.isHovered()) {
            graphics.requestCursor(box.dravonor$isEditable()
                    ? CursorTypes.IBEAM : CursorTypes.NOT_ALLOWED);
        }
        if (input.isFocused() && box.dravonor$isEditable()) {
            // The IME input area follows the visual caret, not the logical one.
            Minecraft.getInstance().textInputManager()
                    .setTextInputArea(cursorX, textY, cursorX + 1, textY + LINE_HEIGHT + 1);
        }
        return true;
    }

    /// The caret for a click at [x], hit-tested against the visual line; `-1` when the text needs
    /// no reordering.
    @Override
    public int clickedPosition(double x) {
        BidiLine line = activeLine();
        if (line == null) {
            return -1;
        }
        // The offset is capped at the inner width, so clicks past the text hit-test at the right
        // edge. Adding displayPos turns the visible-relative index into an absolute one.
        int offset = Math.min(Mth.floor(x) - box.dravonor$textX(), input.getInnerWidth());
        int displayPos = Math.min(box.dravonor$displayPos(), input.getValue().length());
        return displayPos + line.hitTest(offset);
    }
}
