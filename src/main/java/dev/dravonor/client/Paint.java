package dev.dravonor.client;

import dev.dravonor.core.Settings;
import dev.dravonor.ui.Rect;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The small drawing helpers the overlay, the settings screen and its buttons share. */
final class Paint {
    private Paint() {
    }

    /** A rectangle with its four corner pixels cut off. */
    static void rounded(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
        if (width <= 2 || height <= 2) {
            g.fill(x, y, x + width, y + height, color);
            return;
        }
        g.fill(x + 1, y, x + width - 1, y + height, color);
        g.fill(x, y + 1, x + 1, y + height - 1, color);
        g.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** The one-pixel outline of {@link #rounded}. */
    static void roundedOutline(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
        g.fill(x + 1, y, x + width - 1, y + 1, color);
        g.fill(x + 1, y + height - 1, x + width - 1, y + height, color);
        g.fill(x, y + 1, x + 1, y + height - 1, color);
        g.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** A rounded body with a rounded frame. */
    static void card(GuiGraphicsExtractor g, int x, int y, int width, int height, int body, int frame) {
        rounded(g, x, y, width, height, body);
        roundedOutline(g, x, y, width, height, frame);
    }

    /** A floating panel: body, frame and a one-pixel accent along the left edge, all faded by alpha. */
    static void panel(GuiGraphicsExtractor g, Rect r, int background, int frame, int accent, float alpha) {
        card(g, r.x(), r.y(), r.width(), r.height(), fade(background, alpha), fade(frame, alpha));
        g.fill(r.x() + 1, r.y() + 2, r.x() + 2, r.bottom() - 2, fade(accent, alpha));
    }

    /** Each ARGB channel of {@code a} moved a fraction {@code t} of the way to {@code b}. */
    static int mix(int a, int b, float t) {
        float k = Math.clamp(t, 0f, 1f);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** The colour with its alpha multiplied by {@code alpha}. */
    static int fade(int argb, float alpha) {
        int a = Math.round((argb >>> 24) * Math.clamp(alpha, 0f, 1f));
        return a << 24 | argb & 0xFFFFFF;
    }

    /**
     * An underline from {@code x0} to {@code x1} whose top row is {@code y}; it grows from the left
     * as {@code progress} goes from 0 to 1.
     */
    static void underline(GuiGraphicsExtractor g, int x0, int x1, int y, Settings.UnderlineStyle style,
                          int color, float progress) {
        int end = x0 + Math.round((x1 - x0) * Math.clamp(progress, 0f, 1f));
        switch (style) {
            case STRAIGHT -> g.fill(x0, y, end, y + 1, color);
            case DOTTED -> {
                for (int x = x0; x < end; x += 2) {
                    g.fill(x, y, x + 1, y + 1, color);
                }
            }
            case SQUIGGLE -> {
                // A two-pixel wave: up for two pixels, down for two.
                for (int x = x0; x < end; x++) {
                    int dy = (x - x0) % 4 < 2 ? 0 : 1;
                    g.fill(x, y + dy, x + 1, y + dy + 1, color);
                }
            }
        }
    }
}
