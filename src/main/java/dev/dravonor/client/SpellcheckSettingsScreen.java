/*
 * Lets the player edit spellcheck settings on a scrolling panel, working on copies of the stored
 * values until the screen closes. init lays out six titled cards from top to bottom in content
 * coordinates. It registers each scrolling control through place() and each card through
 * section(), then setScroll maps content y to screen y and hides controls that fall outside the
 * viewport band between header and footer. The background pass draws the cards and their
 * drawn-only content, clipped to that band, and the render pass then draws widgets, header and
 * scrollbar. onClose writes every copied value back to Settings, updates the service and returns
 * to the parent screen when there is one.
 */
package dev.dravonor.client;

import dev.dravonor.DravoNorClient;
import dev.dravonor.core.Language;
import dev.dravonor.core.Settings;
import dev.dravonor.core.SpellService;
import dev.dravonor.core.Stats;
import dev.dravonor.ui.PopoverLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Settings screen; its controls come from {@link CuteButtons}. */
public final class SpellcheckSettingsScreen extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("DravoNor");
    private static final Identifier ICON =
            Identifier.fromNamespaceAndPath(DravoNorClient.MOD_ID, "icon.png");

    /**
     * Caps the panel width; in a narrower window init uses the window width minus 20 instead.
     */
    private static final int MAX_CONTENT_WIDTH = 400;
    /**
     * Height kept clear at the top for title, rule and hint; becomes viewport.top in init.
     */
    private static final int HEADER = 38;
    /**
     * Strip at the bottom that holds the Done button; the viewport ends above it.
     */
    private static final int FOOTER = 30;
    private static final int ROW = 18;            // every control in this GUI is the same height
    private static final int GAP = 4;
    private static final int PAD = 6;
    private static final int SECTION_TITLE = 12;  // room for icon + uppercase label above each card
    private static final int SECTION_GAP = 8;
    /**
     * One wheel notch moves the content by one control row, 18 pixels.
     */
    private static final int SCROLL_STEP = ROW;

    /**
     * Colours are ARGB; the card's alpha of 0xC8 lets the darkened backdrop show through.
     */
    private static final int CARD = 0xC8121014;
    private static final int CARD_FRAME = 0xFF3C343A;
    private static final int TEXT_TITLE = 0xFFFFFFFF;
    private static final int TEXT_SECTION = 0xFFE6DCE0;
    private static final int TEXT_HINT = 0xFFBDB3B8;
    private static final int TEXT_DIM = 0xFF8A8287;
    /**
     * Status dot colours used by dotColor, one for each load status of a language.
     */
    private static final int DOT_READY = 0xFF5BD47A;
    private static final int DOT_LOADING = 0xFFFFC266;
    private static final int DOT_FAILED = 0xFFFF5C5C;
    private static final int DOT_PENDING = 0xFF9AA0B0;

    // The preview line: a name, then a typo that autocorrect would fix.
    private static final int PREVIEW_BAR = 0x80000000;
    private static final int NOTICE_OK = 0xFF7BD88F;
    /**
     * drawPreview joins these pieces into one line and measures their widths to find where the
     * name and typo start, so changing any of them moves the underlines along with the text.
     */
    private static final String PREVIEW_BEFORE_NAME = "hey ";
    private static final String PREVIEW_NAME = "Zorblax";
    private static final String PREVIEW_MIDDLE = ", this mod is sooo ";
    private static final String PREVIEW_TYPO = "helpfull";
    private static final String PREVIEW_FIX = "helpful";
    private static final String PREVIEW_END = " ♥";

    /** One control's position in the scrolling content, before the scroll offset is applied. */
    private record Scrolled(AbstractWidget widget, int y) {}

    /**
     * Chooses which extra drawing extractBackground does inside a card; CHECKING and MORE get
     * nothing extra because their content is all widgets.
     */
    private enum Kind { PREVIEW, LANGUAGES, CHECKING, LOOK, STATS, MORE }

    /** A toggle as data, so the layout loop below can render any number of them. */
    private record ToggleSpec(String key, BooleanSupplier value, Runnable flip) {}

    /** One titled card in the scrolling content. */
    private record Section(Kind kind, String icon, String titleKey, int y, int height) {
        /**
         * The card body starts below the title strip; y is the section's top in content
         * coordinates, before scrolling.
         */
        int cardY() { return y + SECTION_TITLE; }
        int cardHeight() { return height - SECTION_TITLE; }
    }

    private final SpellService service;
    private final Screen parent;                  // where closing returns to, if set
    private final List<Language> selected;        // edited here, committed on close
    private final Language gameLanguage;          // marked on its chip
    /**
     * Working copies of the stored flags, read by the toggles and the preview and written back
     * only in onClose.
     */
    private boolean enabled;
    private boolean checkCommands;
    private boolean autocorrect;
    private boolean skipNames;
    private Settings.UnderlineStyle style;
    private Settings.UnderlineColor color;
    /**
     * Starts false each time the screen opens; only a true value makes onClose reset the welcome
     * tips.
     */
    private boolean showTipsAgain;
    /**
     * drawPreview eases the underlines in, measuring from this timestamp.
     */
    private long previewChangedAt = Util.getMillis();   // restarts the underline animation

    /**
     * Insertion order follows Language.values(); used to rebuild chip tooltips on lexicon reloads
     * and to find a chip in showLanguage.
     */
    private final Map<Language, CuteButtons.LanguageChip> languageChips = new LinkedHashMap<>();
    /**
     * Shared by every scrolling control; init sets its top and bottom to the band between header
     * and footer.
     */
    private final CuteButtons.Viewport viewport = new CuteButtons.Viewport();
    /**
     * Every control that scrolls, with its content y; setScroll recomputes their screen positions
     * from this list.
     */
    private final List<Scrolled> scrolled = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private int contentLeft;
    private int contentWidth;
    private int contentHeight;
    /**
     * Pixel offset of the content; init never resets it, so a resize keeps the position and
     * setScroll re-clamps it.
     */
    private int scroll;
    /**
     * Starts at -1 so the first frame rebuilds the language tooltips whenever the service's
     * version differs from it.
     */
    private int tooltipsVersion = -1;

    /**
     * Without a parent, closing falls back to Screen's own onClose.
     */
    public SpellcheckSettingsScreen(SpellService service) {
        this(service, null);
    }

    public SpellcheckSettingsScreen(SpellService service, Screen parent) {
        super(Component.translatable("dravonor.settings.title"));
        this.service = service;
        this.parent = parent;
        Settings s = service.settings();
        // A separate list, so toggling chips leaves Settings untouched until onClose.
        this.selected = new ArrayList<>(s.languages);
        this.enabled = s.enabled;
        this.checkCommands = s.checkMessageCommands;
        this.autocorrect = s.autocorrect;
        this.skipNames = s.skipNames;
        this.style = s.underlineStyle;
        this.color = s.underlineColor;
        Minecraft mc = Minecraft.getInstance();
        // When the client, its options or a matching Language is missing, gameLanguage stays null
        // and no chip is marked.
        this.gameLanguage = (mc != null && mc.options != null)
                ? Language.forGameLanguage(mc.options.languageCode).orElse(null) : null;
    }

    @Override
    protected void init() {
        languageChips.clear();
        scrolled.clear();
        sections.clear();
        // Example: a window 300 wide gives contentWidth 280, contentLeft 10 and inner 268.
        contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
        contentLeft = (width - contentWidth) / 2;
        int inner = contentWidth - PAD * 2;
        // Content coordinate, where 0 is the top of the scrolling area; each section() call
        // returns the start of the next card.
        int y = 0;

        // 1. Preview — the live sentence, with its caption under it.
        int previewHeight = PAD + 18 + 9 + PAD;
        // 39 pixels: padding, an 18 pixel row for the sentence bar, a 9 pixel caption, padding.
        y = section(Kind.PREVIEW, "✎", "dravonor.settings.section.preview", y, previewHeight);

        // 2. Languages. Columns adapt to the panel's width: three, two, or one in a narrow window.
        Language[] all = Language.values();
        // Example: inner 388 gives 3 columns of (388 - 8) / 3 = 126 pixels; inner 268 gives 2
        // columns of 132.
        int columns = inner >= 338 ? 3 : inner >= 204 ? 2 : 1;
        int colWidth = (inner - (columns - 1) * GAP) / columns;
        // Ceiling division, so a partly filled last row still counts.
        int rows = (all.length + columns - 1) / columns;
        int top = y + SECTION_TITLE + PAD;
        for (int i = 0; i < all.length; i++) {
            Language language = all[i];
            CuteButtons.LanguageChip chip = new CuteButtons.LanguageChip(colWidth, ROW,
                    Component.literal(menuName(language)),
                    () -> selected.contains(language), () -> dotColor(language),
                    language == gameLanguage,
                    b -> {
                        // toggle may refuse to drop the last selected language; the tooltip is
                        // rebuilt because its status line depends on whether the language is
                        // selected.
                        toggle(language);
                        b.setTooltip(languageTooltip(language));
                    },
                    viewport);
            chip.setTooltip(languageTooltip(language));
            // Row-major placement: chip i goes to column i % columns and row i / columns.
            place(chip, contentLeft + PAD + (i % columns) * (colWidth + GAP), top + (i / columns) * (ROW + GAP));
            languageChips.put(language, chip);
        }
        // Chip rows without the trailing gap, then a gap and a 9 pixel line for the summary drawn
        // by drawLanguagesHint.
        int languagesHeight = PAD + rows * (ROW + GAP) - GAP + GAP + 9 + PAD;
        y = section(Kind.LANGUAGES, "✿", "dravonor.settings.languages", y, languagesHeight);

        // 3. Checking — four toggles, two columns when there's room.
        int toggleColumns = inner >= 284 ? 2 : 1;
        int toggleWidth = (inner - (toggleColumns - 1) * GAP) / toggleColumns;
        top = y + SECTION_TITLE + PAD;
        // Each key forms both the label key dravonor.settings.toggle.<key> and the tooltip key
        // dravonor.settings.<key>.tooltip.
        List<ToggleSpec> toggles = List.of(
                new ToggleSpec("enabled", () -> enabled, () -> enabled = !enabled),
                new ToggleSpec("autocorrect", () -> autocorrect, () -> autocorrect = !autocorrect),
                new ToggleSpec("names", () -> skipNames, () -> skipNames = !skipNames),
                new ToggleSpec("commands", () -> checkCommands, () -> checkCommands = !checkCommands));
        for (int i = 0; i < toggles.size(); i++) {
            ToggleSpec spec = toggles.get(i);
            CuteButtons.Toggle toggle = new CuteButtons.Toggle(toggleWidth, ROW,
                    Component.translatable("dravonor.settings.toggle." + spec.key()), spec.value(),
                    b -> { spec.flip().run(); previewChangedAt = Util.getMillis(); },
                    viewport);
            toggle.setTooltip(Tooltip.create(Component.translatable("dravonor.settings." + spec.key() + ".tooltip")));
            place(toggle, contentLeft + PAD + (i % toggleColumns) * (toggleWidth + GAP),
                    top + (i / toggleColumns) * (ROW + GAP));
        }
        // Example: 4 toggles in 2 columns make 2 rows, so checkingHeight = 6 + 2 * 22 - 4 + 6 =
        // 52.
        int toggleRows = (toggles.size() + toggleColumns - 1) / toggleColumns;
        int checkingHeight = PAD + toggleRows * (ROW + GAP) - GAP + PAD;
        y = section(Kind.CHECKING, "✔", "dravonor.settings.section.checking", y, checkingHeight);

        // 4. Look — one row of underline styles, one of colours. They sit beside their labels when
        // the panel is wide, below them when it isn't.
        boolean labelsAbove = inner < 300;
        // Width kept on the left for the labels when they sit beside the rows.
        int leftInset = labelsAbove ? 0 : 58;
        // Distance from the style row to the colour row; with labels above, it also covers the
        // colour label's 11 pixel line.
        int rowGap = labelsAbove ? 11 + ROW + GAP : ROW + GAP;
        top = y + SECTION_TITLE + PAD + (labelsAbove ? 11 : 0);

        Settings.UnderlineStyle[] styles = Settings.UnderlineStyle.values();
        // Every style button gets an equal share of the width left after the label inset.
        int styleWidth = (inner - leftInset - (styles.length - 1) * GAP) / styles.length;
        for (int i = 0; i < styles.length; i++) {
            Settings.UnderlineStyle s = styles[i];
            // Style choices pass 0 for the colour argument; the colour choices below pass their
            // own argb.
            place(new CuteButtons.Choice(styleWidth, ROW,
                            Component.translatable("dravonor.settings.style." + s.name().toLowerCase(Locale.ROOT)),
                            0, () -> style == s, b -> { style = s; previewChangedAt = Util.getMillis(); }, viewport),
                    contentLeft + PAD + leftInset + i * (styleWidth + GAP), top);
        }
        Settings.UnderlineColor[] colors = Settings.UnderlineColor.values();
        int colorWidth = (inner - leftInset - (colors.length - 1) * GAP) / colors.length;
        for (int i = 0; i < colors.length; i++) {
            Settings.UnderlineColor c = colors[i];
            CuteButtons.Choice choice = new CuteButtons.Choice(colorWidth, ROW,
                    Component.translatable("dravonor.settings.color." + c.name().toLowerCase(Locale.ROOT)),
                    c.argb, () -> color == c, b -> { color = c; previewChangedAt = Util.getMillis(); }, viewport);
            // Only the blue option gets a tooltip.
            if (c == Settings.UnderlineColor.BLUE) {
                choice.setTooltip(Tooltip.create(Component.translatable("dravonor.settings.color.blue.tooltip")));
            }
            place(choice, contentLeft + PAD + leftInset + i * (colorWidth + GAP), top + rowGap);
        }
        // Padding, an optional label line, the first row plus rowGap, the second row, padding.
        int lookHeight = PAD + (labelsAbove ? 11 : 0) + rowGap + ROW + PAD;
        y = section(Kind.LOOK, "✧", "dravonor.settings.section.look", y, lookHeight);

        // 5. Stats — drawn each frame in drawStats; only its height is reserved here.
        int statsHeight = PAD + 36 + 10 + 30 + 10 + 4 + 9 + PAD;
        y = section(Kind.STATS, "♥", "dravonor.settings.section.stats", y, statsHeight);

        // 6. More — wordlist + tips, and the buttons become two rows when the panel is narrow.
        boolean wide = inner >= 264;
        // Two half-width buttons side by side when wide, otherwise full-width buttons stacked in
        // two rows.
        int buttonWidth = wide ? (inner - GAP) / 2 : inner;
        top = y + SECTION_TITLE + PAD;
        CuteButtons.Action wordList = new CuteButtons.Action(buttonWidth, 20,
                Component.translatable("dravonor.settings.word_list"),
                false, b -> openConfigFolder(), viewport);
        wordList.setTooltip(Tooltip.create(Component.translatable("dravonor.settings.word_list.tooltip")));
        // Disabled when FolderOpener found no method to call.
        wordList.active = FolderOpener.available();
        place(wordList, contentLeft + PAD, top);
        CuteButtons.Action tips = new CuteButtons.Action(buttonWidth, 20, tipsLabel(),
                false, b -> { showTipsAgain = !showTipsAgain; b.setMessage(tipsLabel()); }, viewport);
        tips.setTooltip(Tooltip.create(Component.translatable("dravonor.settings.tips.tooltip")));
        place(tips, wide ? contentLeft + PAD + buttonWidth + GAP : contentLeft + PAD,
                wide ? top : top + 20 + GAP);
        int moreHeight = PAD + (wide ? 20 : 20 * 2 + GAP) + PAD;
        y = section(Kind.MORE, "☁", "dravonor.settings.section.more", y, moreHeight);

        // The last section() call added a trailing SECTION_GAP that belongs to no card.
        contentHeight = y - SECTION_GAP;                     // total scrollable height incl. "More"

        // Done — fixed, always reachable, however far the content has been scrolled.
        int doneWidth = Math.min(200, contentWidth);
        // Uses Viewport.ALL and is added directly rather than through place, so setScroll never
        // moves or hides it.
        CuteButtons.Action done = new CuteButtons.Action(doneWidth, 20, Component.translatable("gui.done"),
                true, b -> onClose(), CuteButtons.Viewport.ALL);
        // Centred horizontally and vertically within the footer strip.
        done.setPosition((width - doneWidth) / 2, height - FOOTER + (FOOTER - 20) / 2);
        addRenderableWidget(done);

        // Must be set before setScroll, which reads both edges for clamping and visibility.
        viewport.top = HEADER;
        viewport.bottom = height - FOOTER;
        // Re-clamps the kept offset to the new maxScroll, for example after the window grows.
        setScroll(scroll);
    }

    /**
     * x is fixed at layout time; y is stored in content coordinates and applied by setScroll.
     */
    private void place(AbstractWidget widget, int x, int y) {
        widget.setX(x);
        scrolled.add(new Scrolled(widget, y));
        addRenderableWidget(widget);
    }

    /**
     * The stored height includes the title strip; the return value adds SECTION_GAP to give the
     * next card's start.
     */
    private int section(Kind kind, String icon, String titleKey, int y, int cardHeight) {
        sections.add(new Section(kind, icon, titleKey, y, SECTION_TITLE + cardHeight));
        return y + SECTION_TITLE + cardHeight + SECTION_GAP;
    }

    /**
     * Example: content 500 high in a 232 pixel band gives 500 - 232 + 4 = 272; content that fits
     * gives 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight - (viewport.bottom - viewport.top) + GAP);
    }

    private void setScroll(int value) {
        scroll = Math.clamp(value, 0, maxScroll());
        // PAD / 3 adds a 2 pixel margin under the header; originY repeats this formula, and the
        // cards line up with the controls only while the two match.
        int origin = viewport.top + PAD / 3 - scroll;
        for (Scrolled s : scrolled) {
            AbstractWidget w = s.widget();
            w.setY(origin + s.y());
            // A control stays visible while any part of it overlaps the band between header and
            // footer.
            w.visible = w.getBottom() > viewport.top && w.getY() < viewport.bottom;
        }
    }

    /**
     * Same origin as setScroll, used to draw cards at the controls' scrolled positions.
     */
    private int originY() {
        return viewport.top + PAD / 3 - scroll;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Takes the wheel only when there is something to scroll. Example: one notch up (scrollY
        // 1) lowers scroll by 18, and setScroll clamps it at 0.
        if (maxScroll() > 0 && scrollY != 0) {
            setScroll(scroll - (int) Math.round(scrollY * SCROLL_STEP));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Scroll a focused control into view — this is what makes tabbing through an off-screen list work. */
    @Override
    public void setFocused(GuiEventListener focused) {
        super.setFocused(focused);
        for (Scrolled s : scrolled) {
            if (s.widget() == focused) {
                // Compares content coordinates with scroll, keeping GAP above the control and
                // twice GAP below it. Example: area 232, scroll 0 and a chip at 300 with height 18
                // gives bottom 318 > 224, so scroll becomes 318 - 232 + 8 = 94.
                int area = viewport.bottom - viewport.top;
                int top = s.y();
                int bottom = top + s.widget().getHeight();
                if (top < scroll + GAP) {
                    setScroll(top - GAP);
                } else if (bottom > scroll + area - GAP * 2) {
                    setScroll(bottom - area + GAP * 2);
                }
            }
        }
    }

    /** Focus a language, the way the tab key would reach it. */
    public AbstractWidget showLanguage(Language language) {
        // The chip comes from the map filled in init, so it reflects the current layout.
        AbstractWidget chip = languageChips.get(language);
        setFocused(chip);                                    // scrolls it in, like Tab does
        return chip;
    }

    /** Where a control is drawn right now, or null when it is hidden. */
    public ScreenRectangle shownRect(AbstractWidget widget) {
        // Scrolling controls are trimmed to the viewport band; any other widget, such as Done, is
        // returned whole.
        if (!widget.visible) return null;
        for (Scrolled s : scrolled) {
            if (s.widget() == widget) {
                return widget.getRectangle().intersection(
                        new ScreenRectangle(
                                0, viewport.top, width, viewport.bottom - viewport.top));
            }
        }
        return widget.getRectangle();
    }

    /**
     * Zero when everything fits, which is also when drawScrollbar draws nothing.
     */
    public int scrollRange() {
        return maxScroll();
    }

    /** Scroll to a fraction of the way down, the way dragging the bar does. */
    public void scrollTo(double fraction) {
        // Example: a fraction of 0.5 with a range of 272 scrolls to 136; values outside 0 to 1 are
        // clamped by setScroll.
        setScroll((int) Math.round(maxScroll() * fraction));
    }

    /**
     * Adding appends to the end, so the list keeps the order in which languages were picked.
     */
    private void toggle(Language language) {
        if (selected.contains(language)) {
            // Never allow an empty selection.
            if (selected.size() > 1) selected.remove(language);
        } else {
            selected.add(language);
        }
    }

    /** Arabic-script languages are listed by their English name, all others by their own name. */
    public static String menuName(Language language) {
        // Arabic-script languages use englishName; every other language uses displayName.
        return language.script() == Character.UnicodeScript.ARABIC
                ? language.englishName() : language.displayName();
    }

    private Tooltip languageTooltip(Language language) {
        MutableComponent text =
                Component.literal(language.englishName()).withStyle(ChatFormatting.BOLD);
        // The native name is added only when the menu shows something other than the English name.
        if (!language.englishName().equals(menuName(language))) {
            text.append(Component.literal(" · " + language.displayName())
                    .withStyle(style -> style.withBold(false)));
        }
        text.append(Component.literal("\n")).append(Component
                .translatable("dravonor.settings.dictionary", language.dictionary())
                .withStyle(ChatFormatting.GRAY));
        // The game-language note is shown only on the chip that init marked.
        if (language == gameLanguage) {
            text.append(Component.literal("\n"))
                    .append(Component.translatable("dravonor.settings.game_language")
                            .withColor(0xFFC94A));
        }
        // Load status of this language, if there is one to show.
        Component status = statusText(language);
        if (status != null) {
            text.append(Component.literal("\n")).append(status);
        }
        return Tooltip.create(text);
    }

    /**
     * Returns null for an inactive language that is not selected, and then languageTooltip adds no
     * status line. A ready language that is no longer selected gets the grey unloads note.
     */
    private Component statusText(Language language) {
        boolean wanted = selected.contains(language);
        return switch (service.status(language)) {
            case READY -> wanted
                    ? Component.translatable("dravonor.settings.status.ready").withColor(0x5BD47A)
                    : Component.translatable("dravonor.settings.status.unloads")
                            .withStyle(ChatFormatting.GRAY);
            case LOADING -> Component.translatable("dravonor.settings.status.loading")
                    .withColor(0xFFC266);
            case FAILED -> Component.translatable("dravonor.settings.status.failed",
                    String.valueOf(service.loadError())).withColor(0xFF5C5C);
            case INACTIVE -> wanted
                    ? Component.translatable("dravonor.settings.status.pending")
                            .withStyle(ChatFormatting.GRAY)
                    : null;
        };
    }

    /**
     * LOADING pulses: the fade factor swings between 0.55 and 1.0 as the absolute sine repeats
     * about every 785 ms (π × 250). An inactive language that is not selected gets a fully
     * transparent dot.
     */
    private int dotColor(Language language) {
        boolean wanted = selected.contains(language);
        return switch (service.status(language)) {
            case READY -> wanted ? DOT_READY : Paint.fade(DOT_READY, 0.35f);
            case LOADING -> Paint.fade(DOT_LOADING,
                    0.55f + 0.45f * (float) Math.abs(Math.sin(Util.getMillis() / 250.0)));
            case FAILED -> DOT_FAILED;
            case INACTIVE -> wanted ? DOT_PENDING : 0x00000000;
        };
    }

    /**
     * Label key follows showTipsAgain, so the tips button shows the current choice.
     */
    private Component tipsLabel() {
        return Component.translatable(showTipsAgain
                ? "dravonor.settings.tips.on" : "dravonor.settings.tips");
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws beneath the widgets, so cards sit behind their controls.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // Darken the backdrop a little more towards the bottom, then clip the cards to the viewport.
        graphics.fillGradient(0, 0, width, height, 0x30000000, 0x50000000);
        graphics.enableScissor(0, viewport.top, width, viewport.bottom);
        int origin = originY();

        for (Section s : sections) {
            int titleY = origin + s.y();
            // Skips cards that lie wholly above or below the viewport band.
            if (titleY > viewport.bottom || titleY + s.height() < viewport.top) continue;

            // Small icon + uppercase label above the card, then the card itself.
            graphics.text(font, s.icon(), contentLeft + 2, titleY + 1, 0xFFD496AA, false);
            // Uppercased with the ROOT locale so the result does not depend on the system locale.
            graphics.text(font, Component.translatable(s.titleKey()).getString().toUpperCase(Locale.ROOT),
                    contentLeft + SECTION_TITLE + 1, titleY + 1, TEXT_SECTION, false);

            int cardY = origin + s.cardY();
            Paint.card(graphics, contentLeft, cardY, contentWidth, s.cardHeight(),
                    CARD, CARD_FRAME);
            switch (s.kind()) {
                case PREVIEW -> drawPreview(graphics, cardY);
                // The languages summary is anchored to the card's bottom edge rather than its top.
                case LANGUAGES -> drawLanguagesHint(graphics, cardY + s.cardHeight());
                case LOOK -> drawLookLabels(graphics, cardY);
                case STATS -> drawStats(graphics, cardY);
                default -> { }
            }
        }
        graphics.disableScissor();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Refresh tooltips when the lexicon reloads so they show the current status.
        if (service.lexiconVersion() != tooltipsVersion) {
            tooltipsVersion = service.lexiconVersion();
            languageChips.forEach((language, chip) -> chip.setTooltip(languageTooltip(language)));
        }
        // Widgets are drawn first; the next stratum puts the header and scrollbar above any
        // control scrolled under the header.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Header and scrollbar are drawn above the widgets.
        graphics.nextStratum();
        drawHeader(graphics);
        drawScrollbar(graphics);
    }

    private void drawHeader(GuiGraphicsExtractor graphics) {
        // One centred group: the icon, the title and a heart, with a short rule under it.
        MutableComponent bigTitle = title.copy().withStyle(ChatFormatting.BOLD);
        int titleWidth = font.width(bigTitle);
        // 16 pixel icon plus a 5 pixel gap; the heart drawn after the title is not counted, so
        // only the icon and title are centred.
        int groupWidth = 21 + titleWidth;                    // icon, gap, title
        int x = (width - groupWidth) / 2;

        graphics.blit(RenderPipelines.GUI_TEXTURED, ICON,
                x, 5, 0, 0, 16, 16, 128, 128, 128, 128);
        graphics.text(font, bigTitle, x + 21, 9, TEXT_TITLE, true);
        graphics.text(font, "♥", x + 21 + titleWidth + 4, 9, 0xFFD496AA, true);

        // The rule reaches 6 pixels beyond each half of the group, centred on the window.
        int rule = groupWidth / 2 + 6;
        graphics.fill(width / 2 - rule, 23, width / 2 + rule, 24, 0xFF7E5163);

        // The hint is ellipsized to the window width minus 16 so a narrow window cannot overflow
        // it.
        String hint = PopoverLayout.ellipsize(Component.translatable("dravonor.settings.hint").getString(),
                width - 16, font::width);
        graphics.centeredText(font, hint, width / 2, 27, TEXT_HINT);
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        int max = maxScroll();
        if (max == 0) {
            return;
        }
        int area = viewport.bottom - viewport.top;
        // Thumb length follows the visible share of the content, with a minimum of 12. Example:
        // area 232 and max 272 give 232 * 232 / 504 = 106.
        int thumb = Math.max(12, area * area / (area + max));
        // Thumb travel is area minus thumb, scaled by how far scroll is through max.
        int y = viewport.top + (area - thumb) * scroll / max;
        // Sits 4 pixels right of the panel, kept inside the window when the panel fills it.
        int x = Math.min(width - 4, contentLeft + contentWidth + 4);
        // A rounded track + thumb.
        Paint.rounded(graphics, x, viewport.top, 3, area, 0x40FFFFFF);
        Paint.rounded(graphics, x, y, 3, thumb, 0xFFD496AA);
    }

    private void drawPreview(GuiGraphicsExtractor graphics, int cardY) {
        int x = contentLeft + PAD;
        int y = cardY + PAD;
        int barWidth = contentWidth - PAD * 2;
        graphics.fill(x, y, x + barWidth, y + 14, PREVIEW_BAR);

        // With autocorrect on, the mistake is no longer on screen: the preview shows what people send.
        boolean fixed = enabled && autocorrect;
        String typo = fixed ? PREVIEW_FIX : PREVIEW_TYPO;

        int tx = x + GAP;
        int ty = y + 3;
        int nameX = tx + font.width(PREVIEW_BEFORE_NAME);
        // The typo's x is found by measuring the text before it; the fix is never underlined, so
        // its width does not matter here.
        int typoX = nameX + font.width(PREVIEW_NAME + PREVIEW_MIDDLE);
        String line = PREVIEW_BEFORE_NAME + PREVIEW_NAME + PREVIEW_MIDDLE + typo + PREVIEW_END;

        // Underlines ease in over 300 ms after a setting changes.
        graphics.enableScissor(x, y, x + barWidth, y + 14);
        graphics.text(font, line, tx, ty, 0xFFFFFFFF, true);
        long now = Util.getMillis();
        float progress = Math.min(1f, (now - previewChangedAt) / 300f);
        // Ease-out: p becomes 1 - (1 - p)², so at 150 ms p = 0.5 becomes 0.75.
        progress = 1f - (1f - progress) * (1f - progress);
        if (enabled && !fixed) {
            Paint.underline(graphics, typoX, typoX + font.width(PREVIEW_TYPO),
                    ty + 9, style, color.argb, progress);
        }
        // The name is underlined like a typo unless names are skipped.
        if (enabled && !skipNames) {
            Paint.underline(graphics, nameX, nameX + font.width(PREVIEW_NAME),
                    ty + 9, style, color.argb, progress);
        }
        // A blinking caret at the end of the line.
        if (now / 500 % 2 == 0) {
            int caretX = tx + font.width(line) + 1;
            graphics.fill(caretX, ty - 1, caretX + 1, ty + 9, 0xFFD0D0D0);
        }
        graphics.disableScissor();

        Component caption;
        int captionColor;
        // The caption follows the same three cases as the sentence: off, fixed, or a hint with the
        // platform's shortcut.
        if (!enabled) {
            caption = Component.translatable("dravonor.settings.preview.off");
            captionColor = TEXT_DIM;
        } else if (fixed) {
            caption = Component.translatable("dravonor.settings.preview.fixed",
                    PREVIEW_TYPO, PREVIEW_FIX);
            captionColor = NOTICE_OK;
        } else {
            String shortcut = Util.getPlatform() == Util.OS.OSX ? "Cmd+." : "Ctrl+.";
            caption = Component.translatable("dravonor.settings.preview.hint", shortcut);
            captionColor = TEXT_HINT;
        }
        graphics.text(font, PopoverLayout.ellipsize(caption.getString(), barWidth, font::width),
                x, y + 18, captionColor, false);
    }

    private void drawLanguagesHint(GuiGraphicsExtractor graphics, int cardBottom) {
        // Picks the singular key for exactly one language and the plural key, given the count,
        // otherwise.
        int count = selected.size();
        String summary = (count == 1
                ? Component.translatable("dravonor.settings.summary.languages.one")
                : Component.translatable("dravonor.settings.summary.languages.many", count)).getString()
                + " · " + Component.translatable("dravonor.settings.languages.hint").getString();
        // The baseline sits PAD + 9 above the card's bottom, filling the room that languagesHeight
        // keeps for it.
        graphics.text(font, PopoverLayout.ellipsize(summary, contentWidth - PAD * 2, font::width),
                contentLeft + PAD, cardBottom - PAD - 9, TEXT_DIM, false);
    }

    private void drawLookLabels(GuiGraphicsExtractor graphics, int cardY) {
        // Must match labelsAbove in init, or the labels and the buttons drift apart.
        boolean above = contentWidth - PAD * 2 < 300;
        int x = contentLeft + PAD;
        int y = cardY + PAD;
        String underline = Component.translatable("dravonor.settings.look.style").getString();
        String colour = Component.translatable("dravonor.settings.look.color").getString();
        if (above) {
            graphics.text(font, underline, x, y, TEXT_HINT, false);
            // Placed at 11 + ROW + GAP, the same offset as rowGap, so the colour label sits above
            // the colour row.
            graphics.text(font, colour, x, y + 11 + ROW + GAP, TEXT_HINT, false);
        } else {
            // Vertically centred on the row of controls beside each label.
            graphics.text(font, underline, x, y + ROW / 2 - 4, TEXT_HINT, false);
            // The colour row starts at ROW + GAP; the added 5 centres the label on it in the same
            // way.
            graphics.text(font, colour, x, y + ROW + GAP + 5, TEXT_HINT, false);
        }
    }

    /** Three totals, this week's fixes as a bar chart, and a line about the current session. */
    private void drawStats(GuiGraphicsExtractor graphics, int cardY) {
        Stats.Snapshot s = service.stats().snapshot();
        int x = contentLeft + PAD;
        int y = cardY + PAD;
        int inner = contentWidth - PAD * 2;

        // Three big numbers.
        int tileWidth = (inner - GAP * 2) / 3;
        // Each tile holds a compacted number and its label; the streak label also carries the best
        // streak.
        String[][] tiles = {
                {compact(s.wordsChecked()), Component.translatable("dravonor.stats.words").getString()},
                {compact(s.typosFixed()), Component.translatable("dravonor.stats.fixed").getString()},
                {compact(s.streak()),
                        Component.translatable("dravonor.stats.streak", compact(s.bestStreak())).getString()},
        };
        for (int i = 0; i < tiles.length; i++) {
            int tx = x + i * (tileWidth + GAP);
            Paint.rounded(graphics, tx, y, tileWidth, 28, 0x1CFFFFFF);
            graphics.centeredText(font, Component.literal(tiles[i][0])
                    .withStyle(ChatFormatting.BOLD),
                    tx + tileWidth / 2, y + 4, 0xFFEBD3DC);
            String label = PopoverLayout.ellipsize(tiles[i][1], tileWidth - 4, font::width);
            graphics.centeredText(font, label, tx + tileWidth / 2, y + 16, TEXT_HINT);
        }
        // 28 pixel tiles plus 8 spacing, the first 36 pixels that statsHeight keeps for this card.
        y += 28 + 8;

        // This week, oldest first.
        graphics.text(font, Component.translatable("dravonor.stats.week").getString(),
                x, y, TEXT_HINT, false);
        y += 10;
        int[] days = s.fixesByDay();
        // Starts at 1 so an all-zero week still divides safely and draws only stubs.
        int max = 1;
        for (int d : days) max = Math.max(max, d);
        int chartHeight = 30;
        int slot = inner / days.length;
        // Each bar is 6 narrower than its slot, kept between 4 and 22 pixels.
        int barWidth = Math.max(4, Math.min(22, slot - 6));
        // Counting back length - 1 days makes the last entry today, which is drawn highlighted.
        LocalDate first = LocalDate.now().minusDays(days.length - 1);
        Locale locale = gameLocale();
        for (int i = 0; i < days.length; i++) {
            int cx = x + i * slot + slot / 2;
            // Bars scale to at most 20 pixels, leaving 10 for the count above; a nonzero day is at
            // least 3 and a zero day is a 1 pixel stub. Example: max 10 and a day of 4 give
            // round(4 * 20 / 10) = 8.
            int barHeight = days[i] == 0 ? 1 : Math.max(3, Math.round(days[i] * (float) (chartHeight - 10) / max));
            int bottom = y + chartHeight;
            boolean today = i == days.length - 1;
            int barColor = days[i] == 0 ? 0x40FFFFFF : today ? 0xFFD496AA : Paint.fade(0xFF7E5163, 0.8f);
            Paint.rounded(graphics, cx - barWidth / 2, bottom - barHeight, barWidth, barHeight, barColor);
            if (days[i] > 0) {
                graphics.centeredText(font, Integer.toString(days[i]), cx, bottom - barHeight - 9,
                        today ? 0xFFEBD3DC : TEXT_DIM);
            }
            // Narrow weekday name in the game's locale.
            String day = first.plusDays(i).getDayOfWeek()
                    .getDisplayName(TextStyle.NARROW, locale);
            graphics.centeredText(font, day, cx, bottom + 2, today ? 0xFFEBD3DC : TEXT_DIM);
        }
        // Chart plus 10 for day names and 4 spacing, matching statsHeight.
        y += chartHeight + 10 + 4;

        // The empty message is shown only when both lifetime totals are zero; otherwise the
        // session counts are shown.
        Component session = s.wordsChecked() == 0 && s.typosFixed() == 0
                ? Component.translatable("dravonor.stats.empty")
                : Component.translatable("dravonor.stats.session",
                        compact(s.sessionWords()), compact(s.sessionFixes()));
        graphics.text(font, PopoverLayout.ellipsize(session.getString(), inner, font::width),
                x, y, TEXT_DIM, false);
    }

    /** Keeps the big number a big number: 8432 → "8,432", 12400 → "12.4k", 2100000 → "2.1M". */
    static String compact(long n) {
        // Grouped with commas below 10,000 in the ROOT locale; negative values also take this
        // branch. Example: 9999 gives "9,999", 10000 gives "10.0k".
        if (n < 10_000) return String.format(Locale.ROOT, "%,d", n);
        if (n < 1_000_000) return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
        return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }

    /** The locale of the player's chosen game language — week names follow the menu, not the OS. */
    private Locale gameLocale() {
        // Falls back to en_us when there is no client or options; the underscore becomes a hyphen
        // so forLanguageTag can parse it, for example en-us.
        String code = minecraft != null && minecraft.options != null
                ? minecraft.options.languageCode : "en_us";
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    /** Whether the config folder can be opened on this platform. */
    public static boolean canOpenConfigFolder() {
        // Same check that enables the word list button.
        return FolderOpener.available();
    }

    /**
     * Looks up an {@code openPath(Path)} method once, by reflection, so that when none can be found
     * the word list button is simply disabled.
     */
    static final class FolderOpener {
        private static final Method METHOD = find();
        /**
         * Static fields are set in textual order, so TARGET must stay after METHOD, which it
         * reads.
         */
        private static final Object TARGET = target();

        private FolderOpener() {}

        static boolean available() {
            return METHOD != null;
        }

        /**
         * Does nothing when no method was found; reflection failures propagate to
         * openConfigFolder, which logs them.
         */
        static void open(Path dir) throws ReflectiveOperationException {
            if (METHOD != null) {
                METHOD.invoke(TARGET, dir);
            }
        }

        /**
         * Tries a static-looking lookup on Blaze3D first and falls back to the platform object's
         * class; LinkageError is caught as well, so a missing class only disables the button.
         */
        private static Method find() {
            try {
                return Class.forName("com.mojang.blaze3d.Blaze3D")
                        .getMethod("openPath", Path.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Otherwise try the platform object.
                try {
                    return Util.getPlatform().getClass()
                            .getMethod("openPath", Path.class);
                } catch (ReflectiveOperationException | LinkageError also) {
                    return null;
                }
            }
        }

        private static Object target() {
            // A static method is invoked with a null receiver; an instance method is invoked on
            // the platform object.
            return METHOD == null || Modifier.isStatic(METHOD.getModifiers())
                    ? null : Util.getPlatform();
        }
    }

    private void openConfigFolder() {
        // Folder named after the mod ID inside the loader's config directory.
        Path dir = FabricLoader.getInstance()
                .getConfigDir().resolve(DravoNorClient.MOD_ID);
        try {
            // The directory is created first so the opener has something to show; any failure is
            // logged and the screen stays open.
            Files.createDirectories(dir);
            FolderOpener.open(dir);
        } catch (Exception e) {
            LOG.warn("Could not open {}", dir, e);
        }
    }

    @Override
    public void onClose() {
        Settings s = service.settings();
        // List equality depends on order, so deselecting and reselecting a language, which moves
        // it to the end, also counts as a change.
        boolean languagesChanged = !selected.equals(s.languages);
        s.enabled = enabled;
        s.checkMessageCommands = checkCommands;
        s.autocorrect = autocorrect;
        s.skipNames = skipNames;
        s.underlineStyle = style;
        s.underlineColor = color;
        // Only turning tips on resets them; leaving the flag off keeps whatever welcomeTips
        // already holds.
        if (showTipsAgain) {
            s.welcomeTips = Settings.WELCOME_TIPS;
        }

        // A changed selection goes through setLanguages; otherwise the settings are saved and the
        // service refreshed so the new flags take effect.
        if (languagesChanged) {
            service.setLanguages(selected);
        } else {
            service.saveSettingsQuietly();
            service.refresh();
        }

        // Returns to the screen that opened this one when there is one; otherwise uses the default
        // close.
        if (parent != null) minecraft.gui.setScreen(parent);
        else super.onClose();
    }
}
