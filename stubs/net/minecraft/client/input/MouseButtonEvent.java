// Stand-in for Minecraft (stubs/, see README): a mouse click in GUI pixels; button 1 is the primary.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
