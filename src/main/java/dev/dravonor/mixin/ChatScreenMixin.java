/*
 * Connects a spell-check overlay to the chat screen's lifecycle and input. Init creates the
 * overlay from the client service and the screen's input box, or points an existing one at the
 * current box. After that, rendering draws it, key presses and clicks go to it first, and sent
 * messages and screen removal are reported to it. All hooks share the one overlay field, and a
 * null field turns every hook into a no-op.
 */
package dev.dravonor.mixin;

import dev.dravonor.DravoNorClient;
import dev.dravonor.client.DravoNorHost;
import dev.dravonor.client.DravoNorOverlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds one overlay to the chat screen and renders/handles it. The overlay is
 * kept across re-inits of the same screen and rebound to the new input.
 */
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin implements DravoNorHost {

    /**
     * The box passed to the overlay at each init, so the overlay tracks whichever instance the
     * screen holds after initialising.
     */
    @Shadow
    protected EditBox input;

    /**
     * Its visibility is forwarded to rendering, and shortcut keys hide it.
     */
    @Shadow
    private CommandSuggestions commandSuggestions;

    @Unique
    private DravoNorOverlay dravonor$overlay;

    @Override
    public DravoNorOverlay dravonor$overlay() {
        return dravonor$overlay;
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void dravonor$init(CallbackInfo ci) {
        // Without a service the overlay is dropped, even one kept from an earlier init. A later
        // init with a service present builds a fresh one.
        if (DravoNorClient.service() == null) {
            dravonor$overlay = null;
        } else if (dravonor$overlay == null) {
            dravonor$overlay = new DravoNorOverlay(DravoNorClient.service(), input);
        } else {
            dravonor$overlay.rebind(input);
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void dravonor$render(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       float partialTick, CallbackInfo ci) {
        if (dravonor$overlay != null) {
            // The cast through Object lets this mixin class reach ChatScreen methods, since it is
            // not declared as a ChatScreen subtype.
            boolean dragging = ((ChatScreen) (Object) this).isDragging();
            // Injected at TAIL, so the overlay draws on top of everything vanilla has already
            // extracted.
            dravonor$overlay.extract(graphics, mouseX, mouseY,
                    commandSuggestions.isVisible(), dragging);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void dravonor$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (dravonor$overlay == null) {
            return;
        }
        // Overlay shortcuts take precedence over visible command suggestions.
        if (DravoNorOverlay.isShortcut(event) && commandSuggestions.isVisible()) {
            commandSuggestions.hide();
        }
        // Setting a return value cancels the vanilla handler and reports the key as consumed. Keys
        // the overlay ignores continue into vanilla unchanged.
        if (dravonor$overlay.keyPressed(event)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "handleChatInput", at = @At("HEAD"))
    private void dravonor$send(String message, boolean addToHistory, CallbackInfo ci) {
        if (dravonor$overlay != null) {
            // Runs at HEAD, so the overlay sees every submitted line before vanilla handles it,
            // whatever the addToHistory value.
            dravonor$overlay.messageSent(message);
        }
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void dravonor$removed(CallbackInfo ci) {
        if (dravonor$overlay != null) {
            // The field is not cleared here, so a later init on the same screen instance reuses
            // this overlay through rebind.
            dravonor$overlay.closed();
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void dravonor$mouseClicked(MouseButtonEvent event, boolean doubleClick,
                                             CallbackInfoReturnable<Boolean> cir) {
        // A click the overlay does not claim falls through to vanilla mouse handling.
        if (dravonor$overlay != null && dravonor$overlay.mouseClicked(event)) {
            cir.setReturnValue(true);
        }
    }
}
