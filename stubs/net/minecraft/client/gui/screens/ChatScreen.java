// Stand-in for Minecraft (stubs/, see README): the chat box along the bottom of the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private CommandSuggestions commandSuggestions;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        commandSuggestions = new CommandSuggestions(minecraft, input);
        input.setResponder(value -> commandSuggestions.updateCommandInfo());
        addWidget(input);
        setFocused(input);
    }

    public EditBox input() {
        return input;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.extractRenderState(graphics, mouseX, mouseY, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        commandSuggestions.extractRenderState(graphics);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The world stays visible behind the chat.
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isConfirmation()) {
            handleChatInput(input.getValue(), true);
            if (minecraft.screen == this) {
                minecraft.gui.setScreen(null);
            }
            return true;
        }
        if (event.isEscape()) {
            minecraft.gui.setScreen(null);
            return true;
        }
        // Up and Down history and Tab completion are not handled here, unlike Minecraft.
        return input.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return input.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return input.mouseClicked(event, doubleClick);
    }

    /**
     * addToHistory is ignored and nothing goes to a connection: commands run on the client
     * dispatcher and chat is printed, where Minecraft records history and sends both to the
     * server.
     */
    public void handleChatInput(String message, boolean addToHistory) {
        message = message.strip();
        if (message.isEmpty()) {
            return;
        }
        if (message.startsWith("/")) {
            minecraft.runCommand(message.substring(1));
        } else {
            Minecraft.print("[chat] <Player> " + message);
        }
    }

    @Override
    public void removed() {
        commandSuggestions.hide();
    }
}
