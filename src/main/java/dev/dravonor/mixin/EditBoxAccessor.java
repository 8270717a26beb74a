/*
 * Uses Mixin-generated accessors and one invoker to expose private EditBox fields and its private
 * applyFormat method. Callers can read the font, scroll offset, text origin, colours, editability,
 * shadow, suggestion, preedit and length limit. They can also write the highlight, cursor and
 * display positions directly.
 */
package dev.dravonor.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.IMEPreeditOverlay;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access into {@link EditBox}'s private rendering state, so the overlay can
 * follow vanilla's scrolling and caret placement.
 */
@Mixin(EditBox.class)
public interface EditBoxAccessor {

    @Accessor("font")
    Font dravonor$font();

    @Accessor("displayPos")
    int dravonor$displayPos();

    @Accessor("textX")
    int dravonor$textX();

    @Accessor("textY")
    int dravonor$textY();

    @Accessor("focusedTime")
    long dravonor$focusedTime();

    @Accessor("textColor")
    int dravonor$textColor();

    @Accessor("textColorUneditable")
    int dravonor$textColorUneditable();

    @Accessor("isEditable")
    boolean dravonor$isEditable();

    @Accessor("textShadow")
    boolean dravonor$textShadow();

    @Accessor("suggestion")
    String dravonor$suggestion();

    @Accessor("invertHighlightedTextColor")
    boolean dravonor$invertHighlightedTextColor();

    /**
     * Calls the box's own private formatter, so text styled here matches what vanilla would draw
     * from that start index.
     */
    @Invoker("applyFormat")
    FormattedCharSequence dravonor$applyFormat(String string, int firstCharacterIndex);

    @Accessor("highlightPos")
    int dravonor$highlightPos();

    /**
     * Accessor setters assign the field directly, bypassing any range checks or side effects in
     * EditBox's public setters.
     */
    @Accessor("highlightPos")
    void dravonor$setHighlightPos(int position);

    @Accessor("cursorPos")
    void dravonor$setCursorPos(int position);

    /**
     * Writes the same scroll field that dravonor$displayPos reads.
     */
    @Accessor("displayPos")
    void dravonor$setDisplayPos(int position);

    @Accessor("maxLength")
    int dravonor$maxLength();

    @Accessor("preeditOverlay")
    IMEPreeditOverlay dravonor$preeditOverlay();
}
