// Stand-in for Minecraft (stubs/, see README): an IME composition; never present, there is no IME.
package net.minecraft.client.gui.components;

public final class IMEPreeditOverlay {
    private IMEPreeditOverlay() {
    }
}
