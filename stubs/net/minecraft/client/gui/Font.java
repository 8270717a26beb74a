// Stand-in for Minecraft (stubs/, see README): a fixed-advance font, 6 GUI pixels a code point,
// 0 for combining marks, 9 pixels a line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public static int advance(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK ? 0 : ADVANCE;
    }

    public int width(String text) {
        return text.codePoints().map(Font::advance).sum();
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += advance(cp);
            if (width > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }
}
