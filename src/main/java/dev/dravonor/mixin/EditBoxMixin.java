/*
 * Gives every EditBox two optional per-instance hooks, a typing listener and a Display, through
 * the ChatInputHooks interface. Both start null, which leaves vanilla behaviour untouched. The
 * listener runs after a character is accepted. The Display can replace the box's rendering and map
 * click positions to text positions.
 */
package dev.dravonor.mixin;

import dev.dravonor.client.ChatInputHooks;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Generic EditBox hooks: a typing listener run after each accepted character
 * and an optional display override that can draw over the regular input.
 */
@Mixin(EditBox.class)
public abstract class EditBoxMixin implements ChatInputHooks {

    /**
     * Instance fields, so each EditBox holds its own hooks.
     */
    @Unique
    private Runnable dravonor$typingListener;

    @Unique
    private Display dravonor$display;

    @Override
    public void dravonor$setTypingListener(Runnable listener) {
        this.dravonor$typingListener = listener;
    }

    @Override
    public void dravonor$setDisplay(Display display) {
        this.dravonor$display = display;
    }

    @Override
    public Display dravonor$display() {
        return dravonor$display;
    }

    @Inject(method = "charTyped", at = @At("RETURN"))
    private void dravonor$charTyped(CharacterEvent event, CallbackInfoReturnable<Boolean> cir) {
        // At RETURN the text already contains the character. The boolean return value limits the
        // listener to characters vanilla actually accepted.
        if (cir.getReturnValueZ() && dravonor$typingListener != null) {
            dravonor$typingListener.run();
        }
    }

    // Cancelling skips vanilla rendering when the display override drew the box.
    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void dravonor$render(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       float partialTick, CallbackInfo ci) {
        // Returning false from render leaves normal vanilla drawing in place.
        if (dravonor$display != null && dravonor$display.render(graphics, mouseX, mouseY)) {
            ci.cancel();
        }
    }

    @Inject(method = "findClickedPositionInText", at = @At("HEAD"), cancellable = true)
    private void dravonor$clickedPosition(MouseButtonEvent event, CallbackInfoReturnable<Integer> cir) {
        if (dravonor$display != null) {
            // A negative result leaves the calculation to vanilla.
            int position = dravonor$display.clickedPosition(event.x());
            if (position >= 0) {
                // With cancellable set, this skips vanilla's own position calculation.
                cir.setReturnValue(position);
            }
        }
    }
}
