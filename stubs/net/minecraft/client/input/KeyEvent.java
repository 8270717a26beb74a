// Stand-in for Minecraft (stubs/, see README): a key press; input() is an SDL3 / USB-HID scancode.
package net.minecraft.client.input;

import net.minecraft.util.Util;

public record KeyEvent(int input, int modifiers) {
    public static final int BACKSPACE = 42;
    public static final int ENTER = 40;
    public static final int ESCAPE = 41;
    public static final int TAB = 43;
    public static final int SPACE = 44;
    public static final int DELETE = 76;
    public static final int HOME = 74;
    public static final int END = 77;
    public static final int RIGHT = 79;
    public static final int LEFT = 80;
    public static final int DOWN = 81;
    public static final int UP = 82;
    public static final int KEYPAD_ENTER = 88;

    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & 4) != 0;
    }

    /** Super on macOS, where it stands for Control. */
    public boolean hasControlDownWithQuirk() {
        return Util.getPlatform() == Util.OS.OSX ? (modifiers & 8) != 0 : hasControlDown();
    }

    public boolean isEscape() {
        return input == ESCAPE;
    }

    public boolean isUp() {
        return input == UP;
    }

    public boolean isDown() {
        return input == DOWN;
    }

    public boolean isCycleFocus() {
        return input == TAB;
    }

    public boolean isConfirmation() {
        return input == ENTER || input == KEYPAD_ENTER;
    }
}
