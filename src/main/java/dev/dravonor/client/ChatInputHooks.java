package dev.dravonor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Hooks the mod adds to the chat input: a typing listener and a replaceable display.
 */
public interface ChatInputHooks {

    /** Sets the listener that is run when the player types. */
    void dravonor$setTypingListener(Runnable listener);

    /** Installs the display that draws the chat input, or removes it. */
    void dravonor$setDisplay(Display display);

    /**
     * Returns the display set with dravonor$setDisplay.
     */
    Display dravonor$display();

    /**
     * While installed, it takes over the input's drawing and click-to-position mapping.
     */
    interface Display {
        /** Draws the input; returns whether it handled the rendering. */
        boolean render(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

        /** Maps the x coordinate of a click to a position in the text. */
        int clickedPosition(double x);
    }
}
