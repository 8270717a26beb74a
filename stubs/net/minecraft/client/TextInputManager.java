// Stand-in for Minecraft (stubs/, see README): where the IME would be placed; there is no IME.
package net.minecraft.client;

public final class TextInputManager {
    private int[] area;

    public void setTextInputArea(int x0, int y0, int x1, int y1) {
        area = new int[] {x0, y0, x1, y1};
    }
}
