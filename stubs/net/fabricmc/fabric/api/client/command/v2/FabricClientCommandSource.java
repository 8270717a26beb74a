// Stand-in for Fabric API (stubs/, see README): prints feedback and errors as lines.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public void sendFeedback(Component message) {
        Minecraft.print("[feedback] " + message.getString());
    }

    public void sendError(Component message) {
        Minecraft.print("[error] " + message.getString());
    }

    public Minecraft getClient() {
        return client;
    }
}
