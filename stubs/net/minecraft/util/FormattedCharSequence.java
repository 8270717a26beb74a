// Stand-in for Minecraft (stubs/, see README): formatted text ready to draw; plain here.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
