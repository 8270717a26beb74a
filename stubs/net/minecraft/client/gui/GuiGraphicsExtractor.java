// Stand-in for Minecraft (stubs/, see README): paints one GUI frame on a headless image with Java2D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    /** Image pixels per GUI pixel. */
    public static final int SCALE = 2;

    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final Pose pose = new Pose();
    private CursorType cursor;
    private boolean glyphs = true;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        image = new BufferedImage(guiWidth * SCALE, guiHeight * SCALE, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setColor(new Color(0xFF2B3A2E, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public BufferedImage image() {
        return image;
    }

    public Pose pose() {
        return pose;
    }

    public void nextStratum() {
        // Painting keeps call order, so a later stratum is simply drawn later.
    }

    public void requestCursor(CursorType type) {
        cursor = type;
    }

    private int px(double x) {
        return (int) Math.round((x + pose.x) * SCALE);
    }

    private int py(double y) {
        return (int) Math.round((y + pose.y) * SCALE);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(px(Math.min(x0, x1)), py(Math.min(y0, y1)), Math.abs(x1 - x0) * SCALE, Math.abs(y1 - y0) * SCALE);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        g.setPaint(new GradientPaint(0, py(y0), new Color(top, true), 0, py(y1), new Color(bottom, true)));
        g.fillRect(px(x0), py(y0), (x1 - x0) * SCALE, (y1 - y0) * SCALE);
    }

    public void textHighlight(int x0, int y0, int x1, int y1, boolean invert) {
        // The invert flag is ignored and the area gets a plain translucent blue fill, whereas
        // Minecraft uses the flag to choose an inverting highlight.
        fill(x0, y0, x1, y1, 0x800000FF);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            glyphs(text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        }
        glyphs(text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** Each code point in its own 6-pixel cell, as the stand-in Font measures it. */
    private void glyphs(String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int advance = Font.advance(cp);
            if (glyphs) {
                try {
                    // Glyphs come from the system's monospaced font, not from Minecraft's own font
                    // textures.
                    g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8 * SCALE));
                    g.drawString(Character.toString(cp), px(advance == 0 ? cx - Font.ADVANCE : cx), py(y + 7));
                } catch (RuntimeException | Error e) {
                    // No fonts on this machine: draw blocks instead.
                    glyphs = false;
                }
            }
            if (!glyphs && advance > 0 && !Character.isWhitespace(cp)) {
                g.fillRect(px(cx), py(y + 1), 5 * SCALE, 7 * SCALE);
            }
            cx += advance;
            i += Character.charCount(cp);
        }
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle r = new Rectangle(px(x0), py(y0), Math.max(0, x1 - x0) * SCALE, Math.max(0, y1 - y0) * SCALE);
        if (!scissors.isEmpty()) {
            r = r.intersection(scissors.peek());
        }
        scissors.push(r);
        g.setClip(r);
    }

    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.peek());
    }

    /**
     * The pipeline argument is not used: the texture is read from the classpath on every call and
     * drawn with plain alpha blending.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        try (InputStream in = GuiGraphicsExtractor.class.getResourceAsStream(
                "/assets/" + texture.getNamespace() + "/" + texture.getPath())) {
            BufferedImage png = ImageIO.read(in);
            float sx = png.getWidth() / (float) textureWidth;
            float sy = png.getHeight() / (float) textureHeight;
            g.drawImage(png, px(x), py(y), px(x + width), py(y + height), Math.round(u * sx), Math.round(v * sy),
                    Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Missing texture " + texture, e);
        }
    }

    /** The 2D transform stack. */
    public static final class Pose {
        /**
         * Only a translation is kept; Minecraft's pose is a full 2D matrix stack that can also
         * scale and rotate.
         */
        private float x;
        private float y;
        private final Deque<float[]> stack = new ArrayDeque<>();

        public void pushMatrix() {
            stack.push(new float[] {x, y});
        }

        public void popMatrix() {
            float[] top = stack.pop();
            x = top[0];
            y = top[1];
        }

        public void translate(float dx, float dy) {
            x += dx;
            y += dy;
        }
    }
}
