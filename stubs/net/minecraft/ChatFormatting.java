// Stand-in for Minecraft (stubs/, see README): the text formats the mod applies.
package net.minecraft;

public enum ChatFormatting {
    BOLD, STRIKETHROUGH, GRAY
}
