// Stand-in for Minecraft (stubs/, see README): registry access for command arguments; empty here.
package net.minecraft.commands;

public final class CommandBuildContext {
}
