// Stand-in for Minecraft (stubs/, see README): where the IME would be placed; there is no IME.
package net.minecraft.client;

public final class TextInputManager {
    public void setTextInputArea(int x0, int y0, int x1, int y1) {
        // No IME to place.
    }
}
