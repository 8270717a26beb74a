// Stand-in for Minecraft (stubs/, see README): the completion list above a chat input that starts
// with "/", shown while there are completions, until hide().
package net.minecraft.client.gui.components;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CommandSuggestions {
    private final Minecraft minecraft;
    private final EditBox input;
    private List<String> completions = List.of();
    private boolean hidden;

    public CommandSuggestions(Minecraft minecraft, EditBox input) {
        this.minecraft = minecraft;
        this.input = input;
    }

    /** Recomputes the completions for the input's value. */
    public void updateCommandInfo() {
        hidden = false;
        String value = input.getValue();
        completions = List.of();
        if (value.startsWith("/")) {
            try {
                completions = minecraft.commands.complete(value.substring(1), new FabricClientCommandSource(minecraft)).texts();
            } catch (CommandSyntaxException e) {
                completions = List.of();
            }
        }
    }

    public boolean isVisible() {
        return !hidden && !completions.isEmpty();
    }

    public void hide() {
        hidden = true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!isVisible()) {
            return;
        }
        int y = input.getY() - 2 - completions.size() * 12;
        for (int i = 0; i < completions.size(); i++) {
            graphics.fill(input.getX(), y + i * 12, input.getX() + 120, y + i * 12 + 12, 0xD0000000);
            graphics.text(minecraft.font, completions.get(i), input.getX() + 2, y + i * 12 + 2, 0xFFA0A0A0, true);
        }
    }
}
