/*
 * Draws the rounded widgets of the settings menu on top of vanilla Button, which keeps the press,
 * focus and narration handling. The shared base limits hit testing to a Viewport band,
 * scissor-clips painting to it unless given Viewport.ALL, and works out a "hot" flag before
 * delegating to each subclass's draw. The subclasses read their on or chosen state through
 * suppliers on every frame, so they follow the settings without being rebuilt. The shared palette
 * constants are used as body, frame and text colors.
 */
package dev.dravonor.client;

import dev.dravonor.ui.PopoverLayout;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/**
 * The rounded controls the settings menu is made of: language chips, sliding toggles, choice buttons and
 * action buttons. The {@link Viewport} clips what scrolled rows draw.
 */
final class CuteButtons {
    /**
     * BODY and BODY_ON fill off and on controls, FRAME is the default outline, and the three text
     * values cover on, off and disabled labels.
     */
    static final int BODY = 0xF0231820;
    static final int BODY_ON = 0xF02E2329;
    static final int FRAME = 0xFF3F363C;
    static final int TEXT = 0xFFFFFFFF;
    static final int TEXT_OFF = 0xFFB9AEB5;
    static final int TEXT_DISABLED = 0xFF6E6269;

    private CuteButtons() {
    }

    /** The vertical band of screen space a scrolled container shows; widgets must not draw outside it. */
    static final class Viewport {
        /**
         * Its bounds are the int extremes, so contains holds for every on-screen y; Cute compares
         * against this exact instance to skip clipping.
         */
        static final Viewport ALL = new Viewport();

        /**
         * Not final, so the owning container can move the band as it scrolls.
         */
        int top = Integer.MIN_VALUE;
        int bottom = Integer.MAX_VALUE;

        boolean contains(double y) {
            // The band is half-open: with top 40 and bottom 100, y = 40 is inside and y = 100 is
            // outside.
            return y >= top && y < bottom;
        }
    }

    /** Shared hover and paint handling; subclasses draw the control. */
    abstract static class Cute extends Button {
        final Viewport viewport;

        Cute(int width, int height, Component message, OnPress onPress, Viewport viewport) {
            // Created at 0,0, so the layout must position each control before it is shown.
            super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
            this.viewport = viewport;
        }

        @Override
        public boolean isMouseOver(double x, double y) {
            // A click on a part of the button scrolled out of the band does not count as hovering
            // or pressing it.
            return super.isMouseOver(x, y) && viewport.contains(y);
        }

        @Override
        protected final void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
            // Clip to the viewport so scrolled rows don't draw outside it.
            boolean clip = viewport != Viewport.ALL;
            if (clip) {
                // The clip is widened by one pixel left and right so the outline isn't cut, while
                // its vertical limits are the viewport's.
                g.enableScissor(getX() - 1, viewport.top, getRight() + 1, viewport.bottom);
            }
            // && binds tighter than ||, so hover counts only inside the viewport while focus
            // counts anywhere, and an inactive control is never hot.
            boolean hot = active && (isHovered() && viewport.contains(mouseY) || isFocused());
            draw(g, Minecraft.getInstance().font, hot);
            if (clip) {
                g.disableScissor();
            }
        }

        /** Paints the control; {@code hot} is set while it is hovered or focused. */
        abstract void draw(GuiGraphicsExtractor g, Font font, boolean hot);

        void body(GuiGraphicsExtractor g, int body, int frame, boolean hot) {
            // A hot control swaps its frame color for the hover color.
            Paint.card(g, getX(), getY(), getWidth(), getHeight(), body, hot ? 0xFFD496AA : frame);
        }

        int textY() {
            // This centers an 8-pixel band: with y = 10 and height 20, the text starts at y = 16.
            return getY() + (getHeight() - 8) / 2;
        }
    }

    /** Language chip with a check box, an optional colored dot and a heart for the game language. */
    static final class LanguageChip extends Cute {
        private final BooleanSupplier selected;
        private final Supplier<Integer> dot;
        private final boolean gameLanguage;

        LanguageChip(int width, int height, Component name, BooleanSupplier selected, Supplier<Integer> dot,
                     boolean gameLanguage, OnPress onPress, Viewport viewport) {
            super(width, height, name, onPress, viewport);
            this.selected = selected;
            this.dot = dot;
            this.gameLanguage = gameLanguage;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, boolean hot) {
            boolean on = selected.getAsBoolean();
            body(g, on ? BODY_ON : BODY, on ? 0xFF7E5163 : FRAME, hot);

            int bx = getX() + 5;
            // The 9x9 check box is vertically centered five pixels in from the left edge.
            int by = getY() + (getHeight() - 9) / 2;
            if (on) {
                Paint.rounded(g, bx, by, 9, 9, 0xFFD496AA);
                g.text(font, "\u2714", bx + 1, by + 1, 0xFFFFFFFF, false);
            } else {
                Paint.rounded(g, bx, by, 9, 9, 0xFF2A2128);
                Paint.roundedOutline(g, bx, by, 9, 9, 0xFF7A6A75);
            }

            // The right 9 pixels are kept for the dot, and a dot color of 0 means no dot is drawn.
            int right = getRight() - 9;
            int color = dot.get();
            if (color != 0) {
                g.fill(right + 2, getY() + getHeight() / 2 - 2, right + 6, getY() + getHeight() / 2 + 2, color);
            }
            if (gameLanguage) {
                // The heart takes a further 9 pixels to the left, which shrinks the space for the
                // name.
                right -= 9;
                g.text(font, "\u2665", right + 1, textY(), 0xFFFFC94A, false);
            }
            int textX = bx + 13;
            // The name is ellipsized to fit between the check box and the markers on the right.
            String name = PopoverLayout.ellipsize(getMessage().getString(), right - textX - 1, font::width);
            g.text(font, name, textX, textY(), on ? TEXT : TEXT_OFF, false);
        }
    }

    /** Switch whose knob slides over 120 ms when the value changes. */
    static final class Toggle extends Cute {
        private static final long SLIDE_MS = 120;

        private final BooleanSupplier on;
        /**
         * shownOn is the last value drawn, and changedAt is when draw first saw it change.
         */
        private boolean shownOn;
        private long changedAt;

        Toggle(int width, int height, Component label, BooleanSupplier on, OnPress onPress, Viewport viewport) {
            super(width, height, label, onPress, viewport);
            this.on = on;
            // Starting from the current value means the first frame shows no slide.
            this.shownOn = on.getAsBoolean();
        }

        // Narrates the option name together with its on/off state.
        @Override
        protected MutableComponent createNarrationMessage() {
            return CommonComponents.optionNameValue(getMessage(),
                    on.getAsBoolean() ? CommonComponents.OPTION_ON
                            : CommonComponents.OPTION_OFF).copy();
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, boolean hot) {
            boolean now = on.getAsBoolean();
            long time = Util.getMillis();
            // A change is noticed at draw time, so the slide starts on the first frame after the
            // supplier flips, whatever caused the change.
            if (now != shownOn) {
                shownOn = now;
                changedAt = time;
            }
            // t rises from 0 to 1 over SLIDE_MS; at 60 ms it is 0.5. knob is t when on and 1 - t
            // when off, so 1 puts the knob at the right end.
            float t = Math.min(1f, (time - changedAt) / (float) SLIDE_MS);
            float knob = now ? t : 1f - t;

            body(g, BODY, FRAME, hot);

            int pillW = 20;
            int px = getRight() - pillW - 5;
            int py = getY() + (getHeight() - 10) / 2;
            Paint.rounded(g, px, py, pillW, 10, Paint.mix(0xFF4A4247, 0xFFD496AA, knob));
            // The knob moves pillW - 10 = 10 pixels, from px + 1 to px + 11.
            int kx = px + 1 + Math.round(knob * (pillW - 10));
            Paint.rounded(g, kx, py + 1, 8, 8, 0xFFFFFFFF);

            // The label may use the width up to the pill, less padding.
            String label = PopoverLayout.ellipsize(getMessage().getString(), px - getX() - 10, font::width);
            g.text(font, label, getX() + 6, textY(), active ? TEXT : TEXT_DISABLED, false);
        }
    }

    /** Selectable option with an optional color swatch. */
    static final class Choice extends Cute {
        private final BooleanSupplier chosen;
        private final int swatch;

        Choice(int width, int height, Component label, int swatch, BooleanSupplier chosen, OnPress onPress,
               Viewport viewport) {
            super(width, height, label, onPress, viewport);
            this.chosen = chosen;
            this.swatch = swatch;
        }

        // Narration also says whether this option is chosen.
        @Override
        protected MutableComponent createNarrationMessage() {
            MutableComponent text = super.createNarrationMessage();
            // When chosen, ", " and the translated "chosen" text follow the usual narration.
            return chosen.getAsBoolean()
                    ? text.append(", ").append(Component.translatable("dravonor.settings.chosen"))
                    : text;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, boolean hot) {
            boolean on = chosen.getAsBoolean();
            if (on) {
                Paint.rounded(g, getX(), getY(), getWidth(), getHeight(), 0xFF7E5163);
                Paint.roundedOutline(g, getX(), getY(), getWidth(), getHeight(),
                        hot ? 0xFFEBD3DC : 0xFFD496AA);
            } else {
                body(g, BODY, FRAME, hot);
            }
            // A swatch of 0 means none; otherwise 10 pixels are reserved, a 7-pixel square plus a
            // gap.
            int swatchW = swatch == 0 ? 0 : 10;
            String label = PopoverLayout.ellipsize(getMessage().getString(), getWidth() - 8 - swatchW, font::width);
            // The label and swatch are centered together; with width 80, label 30 and swatch 10, x
            // = getX() + 20.
            int x = getX() + (getWidth() - font.width(label) - swatchW) / 2;
            if (swatch != 0) {
                Paint.rounded(g, x, getY() + (getHeight() - 7) / 2, 7, 7, swatch);
                x += swatchW;
            }
            g.text(font, label, x, textY(), on ? TEXT : TEXT_OFF, false);
        }
    }

    /** Action button; a primary one is drawn filled while active. */
    static final class Action extends Cute {
        private final boolean primary;

        Action(int width, int height, Component label, boolean primary, OnPress onPress, Viewport viewport) {
            super(width, height, label, onPress, viewport);
            this.primary = primary;
        }

        @Override
        void draw(GuiGraphicsExtractor g, Font font, boolean hot) {
            // A primary button is filled only while active; an inactive one falls back to the
            // plain body.
            if (primary && active) {
                Paint.rounded(g, getX(), getY(), getWidth(), getHeight(),
                        hot ? 0xFFD496AA : 0xFF7E5163);
                Paint.roundedOutline(g, getX(), getY(), getWidth(), getHeight(),
                        hot ? 0xFFEBD3DC : 0xFFD496AA);
                // A one-pixel translucent line just inside the top edge highlights the filled
                // button.
                g.fill(getX() + 2, getY() + 1, getRight() - 2, getY() + 2, 0x30FFFFFF);
            } else {
                // An active non-primary button gets the stronger frame, and an inactive one gets
                // the default frame.
                body(g, BODY, active ? 0xFF7E5163 : FRAME, hot);
            }
            String label = PopoverLayout.ellipsize(getMessage().getString(), getWidth() - 8, font::width);
            g.centeredText(font, label, getX() + getWidth() / 2, textY(), active ? TEXT : TEXT_DISABLED);
        }
    }
}
