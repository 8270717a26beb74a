// Stand-in for Minecraft (stubs/, see README): one-line text editing with caret, selection, scroll and
// a length cap, drawn as vanilla draws it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private boolean invertHighlightedTextColor = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textX;
    private int textY;
    private long focusedTime = Util.getMillis();
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private String suggestion;
    private IMEPreeditOverlay preeditOverlay;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        updateTextPosition();
    }

    private void updateTextPosition() {
        textX = bordered ? getX() + 4 : getX();
        textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        updateTextPosition();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        updateTextPosition();
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
        updateTextPosition();
    }

    public boolean isBordered() {
        return bordered;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public void setFocused(boolean focused) {
        if (focused && !isFocused()) {
            focusedTime = Util.getMillis();
        }
        super.setFocused(focused);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        scrollToCursor();
    }

    private void moveCursorTo(int position, boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    public int getInnerWidth() {
        return bordered ? getWidth() - 8 : getWidth();
    }

    /** Keeps the caret inside the visible slice. */
    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) {
            displayPos = cursorPos;
        }
        while (font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) {
            displayPos += Character.charCount(value.codePointAt(displayPos));
        }
    }

    private void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, from) + inserted + value.substring(to);
        moveCursorTo(from + inserted.length(), false);
        changed();
    }

    private void delete(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int other = direction < 0 ? Math.max(0, cursorPos - 1) : Math.min(value.length(), cursorPos + 1);
        int from = Math.min(cursorPos, other);
        int to = Math.max(cursorPos, other);
        if (from < to) {
            value = value.substring(0, from) + value.substring(to);
            moveCursorTo(from, false);
            changed();
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !isEditable || Character.isISOControl(event.codepoint())) {
            return false;
        }
        if (value.length() >= maxLength && cursorPos == highlightPos) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean shift = event.hasShiftDown();
        // Only these keys are handled, even when the box is unfocused or not editable; Minecraft
        // first requires focus and also handles select-all, copy, cut, paste and Ctrl word steps.
        switch (event.input()) {
            case KeyEvent.BACKSPACE -> delete(-1);
            case KeyEvent.DELETE -> delete(1);
            // Steps one char unit, where Minecraft steps by code points.
            case KeyEvent.LEFT -> moveCursorTo(cursorPos - 1, shift);
            case KeyEvent.RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case KeyEvent.HOME -> moveCursorTo(0, shift);
            case KeyEvent.END -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Shift is not read, so a click always collapses the selection; Minecraft extends the
        // selection on a Shift-click.
        moveCursorTo(findClickedPositionInText(event), false);
    }

    private int findClickedPositionInText(MouseButtonEvent event) {
        int offset = (int) Math.floor(event.x()) - textX;
        String shown = value.substring(Math.min(displayPos, value.length()));
        return displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length();
    }

    private FormattedCharSequence applyFormat(String text, int firstCharacterIndex) {
        // No formatters are kept: the text comes back unstyled, where Minecraft first asks the
        // box's formatters.
        return new FormattedCharSequence(text);
    }

    /**
     * No border is drawn even when bordered, and the caret is always the vertical bar; Minecraft
     * draws the text-field frame and uses an underscore caret at the end of the text.
     */
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int color = isEditable ? textColor : textColorUneditable;
        int start = Math.min(displayPos, value.length());
        String visible = font.plainSubstrByWidth(value.substring(start), getInnerWidth());
        graphics.text(font, applyFormat(visible, start), textX, textY, color, textShadow);
        int rel = Math.clamp(cursorPos - start, 0, visible.length());
        int cursorX = textX + font.width(visible.substring(0, rel));
        if (suggestion != null && cursorPos == value.length()) {
            graphics.text(font, suggestion, cursorX, textY, 0xFF808080, textShadow);
        }
        int high = Math.clamp(highlightPos - start, 0, visible.length());
        if (high != rel) {
            int x0 = textX + font.width(visible.substring(0, Math.min(rel, high)));
            int x1 = textX + font.width(visible.substring(0, Math.max(rel, high)));
            graphics.textHighlight(x0, textY - 1, x1, textY + 1 + font.lineHeight, invertHighlightedTextColor);
        }
        if (isFocused() && TextCursorUtils.isCursorVisible(Util.getMillis() - focusedTime)) {
            TextCursorUtils.extractInsertCursor(graphics, cursorX, textY, color, font.lineHeight + 1);
        }
    }
}
