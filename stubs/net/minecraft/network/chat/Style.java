// Stand-in for Minecraft (stubs/, see README): a text style; the stand-in draws plain text.
package net.minecraft.network.chat;

public record Style(Integer color, Boolean bold) {
    public static final Style EMPTY = new Style(null, null);

    public Style withBold(Boolean value) {
        return new Style(color, value);
    }

    public Style withColor(int value) {
        return new Style(value, bold);
    }
}
