// Stand-in for Minecraft (stubs/, see README): a screen keeps its widgets, draws them with the hovered
// one's tooltip, hands clicks, keys and focus to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> renderables() {
        return renderables;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : renderables) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        Tooltip tooltip = hoveredTooltip();
        if (tooltip != null) {
            graphics.nextStratum();
            String[] lines = tooltip.message().getString().split("\n");
            int w = 0;
            for (String line : lines) {
                w = Math.max(w, font.width(line));
            }
            int x = Math.min(mouseX + 12, width - w - 4);
            int y = Math.max(4, mouseY - 12);
            graphics.fill(x - 3, y - 3, x + w + 3, y + lines.length * 10 + 1, 0xF0100010);
            for (int i = 0; i < lines.length; i++) {
                graphics.text(font, lines[i], x, y + i * 10, 0xFFFFFFFF, true);
            }
        }
    }

    /** The tooltip of the visible widget under the pointer, if any. */
    public Tooltip hoveredTooltip() {
        for (AbstractWidget widget : renderables) {
            if (widget.visible && widget.isHovered() && widget.getTooltip() != null) {
                return widget.getTooltip();
            }
        }
        return null;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    public Component getTitle() {
        return title;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void removed() {
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here, while Minecraft's Screen closes only when shouldCloseOnEsc()
        // returns true.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (event.isCycleFocus()) {
            List<AbstractWidget> focusable = renderables.stream().filter(w -> w.active).toList();
            if (!focusable.isEmpty()) {
                int i = focusable.indexOf(focused);
                int step = event.hasShiftDown() ? -1 : 1;
                int next = i < 0 ? (step > 0 ? 0 : focusable.size() - 1) : Math.floorMod(i + step, focusable.size());
                setFocused(focusable.get(next));
            }
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Always false: Minecraft hands a scroll to the child under the pointer, which this stub
        // never does.
        return false;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean isDragging() {
        // Fixed at false; Minecraft's Screen tracks dragging, set when a left click lands on a
        // child, and this stub does not.
        return false;
    }
}
