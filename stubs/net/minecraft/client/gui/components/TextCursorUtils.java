// Stand-in for Minecraft (stubs/, see README): the blinking caret.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TextCursorUtils {
    private TextCursorUtils() {
    }

    public static boolean isCursorVisible(long sinceFocused) {
        return sinceFocused / 300 % 2 == 0;
    }

    public static void extractInsertCursor(GuiGraphicsExtractor graphics, int x, int y, int color, int height) {
        graphics.fill(x, y - 1, x + 1, y - 1 + height, color);
    }

    public static void extractAppendCursor(GuiGraphicsExtractor graphics, Font font, int x, int y, int color,
                                           boolean shadow) {
        graphics.text(font, "_", x, y, color, shadow);
    }
}
