// Stand-in for Minecraft (stubs/, see README): swaps the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The old screen's removed(), then the new one's init; null closes. */
    public void setScreen(Screen screen) {
        Screen old = minecraft.screen;
        minecraft.screen = screen;
        if (old != null) {
            old.removed();
        }
        if (screen != null) {
            screen.init(minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
    }
}
