package dev.dravonor.client;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import dev.dravonor.core.CheckResult;
import dev.dravonor.core.Misspelling;
import dev.dravonor.core.Settings;
import dev.dravonor.core.SpellService;
import dev.dravonor.core.WordReplacement;
import dev.dravonor.mixin.EditBoxAccessor;
import dev.dravonor.ui.BidiLine;
import dev.dravonor.ui.PopoverLayout;
import dev.dravonor.ui.PopoverModel;
import dev.dravonor.ui.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Per-screen overlay state, owned by the chat screen mixin: wavy underlines
 * under misspellings, the hover popover, autocorrect, and short notices such
 * as "added to dictionary".
 *
 * <p>Misspellings from the latest check are remapped onto the current text
 * ({@link CheckResult#remapTo}) so edits don't flash the whole line. Draw
 * order matters: underlines render first, the popover and notices render in
 * a later stratum. While a word is being edited its underline is hidden.
 */
public final class DravoNorOverlay {
    /** Text that went this long without an edit gets checked. */
    private static final long DEBOUNCE_MS = 120L;

    /** The word at the caret hides its underline until typing has been quiet this long. */
    private static final long TYPING_GRACE_MS = 900L;
    /** How often the online player names are re-read. */
    private static final long NAME_REFRESH_MS = 2_000L;
    /** Duration of the grow-in of a freshly shown underline. */
    private static final long UNDERLINE_GROW_MS = 140L;
    /** Duration of the sparkle burst after a replacement. */
    private static final long SPARKLE_MS = 600L;
    private static final int SPARKLE_PARTICLES = 8;

    private static final int PANEL_BG = 0xFA0B_0B0F;

    private static final int PANEL_FRAME = 0xFF2B_2B34;

    private static final int DIVIDER = 0xFF23_232B;

    private static final int ROW_HOVER = 0x1CFF_FFFF;

    // Hover = neutral wash; keyboard selection = accent wash + accent rail.
    private static final int ROW_SELECTED = 0xFFFF_2E4D;

    private static final int ROW_SELECTED_EDGE = 0xFFFF_FFFF;

    private static final int TEXT_BEST = 0xFFFF_FFFF;

    private static final int TEXT_SUGGESTION = 0xFFCF_CFD8;

    private static final int TEXT_ACTION = 0xFF9C_9CA8;

    private static final int TEXT_DISABLED = 0xFF6A_6A76;

    private static final int TEXT_HINT = 0xFF5E_5E6A;

    private static final int TEXT_WORD = 0xFFFF_5C74;

    private static final int ICON_IGNORE = 0xFF7C_7C88;

    private static final int ICON_ADD = 0xFFFF_2E4D;

    private static final int NOTICE_OK = 0xFF7B_D88F;

    /** Color of the notice shown when saving to the dictionary failed. */
    private static final int NOTICE_WARN = 0xFFFF_C266;

    // Popover geometry: rows are fixed-height targets below a header strip.
    private static final int ROW_HEIGHT = 12;

    private static final int PAD_X = 5;

    private static final int PAD_Y = 4;

    /** Icon gutter before the text column. */
    private static final int GUTTER = 9;

    /** Header strip above the rows: the struck-through target word. */
    private static final int HEADER_HEIGHT = 14;

    private static final int FOOTER_HEIGHT = 13;

    /** The ignore/add-to-dictionary group separated from the replacements. */
    private static final int SEPARATOR = 5;

    /** Keep "Add to dictionary" legible for short words. */
    private static final int MIN_WIDTH = 84;

    /** Fade-in of the popover when it opens on a new word. */
    private static final long FADE_IN_MS = 90L;

    private static final long NOTICE_MS = 1_800L;

    /** How long a typed word stays an autocorrect candidate. */
    private static final long AUTOCORRECT_WINDOW_MS = 4_000L;

    /**
     * fix stays null until a check confirms the word, then holds the requested correction.
     */
    private record Pending(Misspelling word, String text, long typedAt, int lexicon,
            CompletableFuture<Optional<String>> fix) {}

    /** An applied autocorrect, kept for backspace-undo: the edit itself, so
     *  undo is a plain application too. */
    private record Applied(String before, String after, int cursorAfter, WordReplacement.Edit edit) {}

    private record Placed(Misspelling span, Rect rect, boolean beingTyped) {}

    /** Every input measure() reads. Widget geometry is included on purpose:
     *  scrolling and resizes move positions without changing the text. */
    private record LayoutKey(List<Misspelling> spans, String text, int displayPos, int textX, int textY, int innerWidth, Font font) {}

    // Everything updateRows() reads — a stale header or width silently truncates.
    // `translations` guards against a language change.
    private record RowsKey(String word, List<String> suggestions, Object translations, Font font, int maxWidth, boolean keyboard) {}

    private enum RowKind { SUGGESTION, IGNORE, ADD, INFO }

    /** {@code label} is the row's text, ellipsized to fit at layout time. */
    private record Row(RowKind kind, String text, String label) {
        /**
         * INFO rows (loading or no suggestions) can never be selected or activated.
         */
        boolean selectable() {
            return kind != RowKind.INFO;
        }
    }

    private final SpellService service;

    private EditBox input;

    private EditBoxAccessor box;

    private final Minecraft minecraft = Minecraft.getInstance();

    /** Newest check result by generation; written from the check callback. */
    private final AtomicReference<CheckResult> latest = new AtomicReference<>(CheckResult.empty());

    /** Hover popover, whichever input opened it (pointer or keyboard). */
    private final PopoverModel popover = new PopoverModel();

    private String lastSeenText;

    private long lastEditAt;

    private String lastSubmittedText;

    private int lastSubmittedLexicon = -1;

    private Set<String> playerNames = Set.of();

    private long namesRefreshedAt = Long.MIN_VALUE;

    private List<Placed> placed = List.of();

    private List<Row> rows = List.of();

    private Rect popoverRect;

    private Rect keepZone;

    private CheckResult remappedFrom;

    private String remappedText;

    private List<Misspelling> remapped = List.of();

    // Layout memo: most frames change nothing pixel-affecting.
    private LayoutKey layoutKey;

    private List<Placed> layout = List.of();

    // updateRows() memo: translation lookups and ellipsizing stay off the
    // per-frame path. See RowsKey.
    private RowsKey rowsKey;

    private int rowsWidth;

    private String header = "";

    // First-shown time per underline, keyed by word + occurrence rank.
    private final Map<String, Long> underlineShownAt = new HashMap<>();

    // Occurrence keys are recomputed only when the layout list changes.
    private List<Placed> keyedLayout;

    private List<String> underlineKeys = List.of();

    private Rect sparkle;

    private long sparkleAt;

    // Which word the popover last showed, and since when.
    private String shownWord;

    private long shownAt;

    /** Whether this popover has seen arrow input since it opened. */
    private boolean keyboardMoved;

    // Autocorrect candidates recorded by onCharTyped. Bounded to a few words.
    private final List<Pending> pending = new ArrayList<>();

    // Submission time of the check whose result is currently the latest: a
    // pending fix waits until a check submitted after its keystroke is back.
    private volatile long latestResultSubmittedAt = Long.MIN_VALUE;

    private Applied lastAutocorrect;

    /** Fading notification (autocorrect/dictionary confirmations). Written
     *  from both the render thread and the dictionary future callback. */
    private volatile String notice;

    private volatile int noticeColor;

    private volatile long noticeUntil;

    // Anchor captured when the notice is shown.
    private int noticeX;

    private int noticeY;

    /** When this overlay was created; the welcome tip fades in from here. */
    private final long openedAt = Util.getMillis();

    public DravoNorOverlay(SpellService service, EditBox input) {
        this.service = service;
        rebind(input);
        Settings settings = service.settings();
        // One welcome tip is used per opened chat screen, and the lowered count is saved
        // immediately.
        if (settings.enabled && settings.welcomeTips > 0) {
            showWelcome = true;
            settings.welcomeTips--;
            service.saveSettingsQuietly();
        }
    }

    /** The user has used the popover; no further welcome tips. */
    private void welcomeDone() {
        showWelcome = false;
        if (service.settings().welcomeTips > 0) {
            service.settings().welcomeTips = 0;
            service.saveSettingsQuietly();
        }
    }

    /** Records stats for the message in the input box as it is sent. */
    public void messageSent(String message) {
        if (!service.settings().enabled) {
            return;
        }
        String text = input.getValue();
        // Counts the misspellings currently flagged in the sent text.
        service.stats().messageSent(service.checkableWords(text), remapped(text).size());
    }

    public void closed() {
        service.saveStatsQuietly();
    }

    /** The chat screen may rebuild its input box; follow it. */
    public void rebind(EditBox input) {
        // The hooks are detached from the old box so it stops calling into this overlay.
        if (this.input != null) {
            ((ChatInputHooks) this.input).dravonor$setTypingListener(null);
            ((ChatInputHooks) this.input).dravonor$setDisplay(null);
        }
        this.input = input;
        this.box = (EditBoxAccessor) input;
        // Fires once per typed character, ahead of any check round trip.
        ((ChatInputHooks) input).dravonor$setTypingListener(this::onCharTyped);
        // Bidi-aware display instead of vanilla's substring rendering.
        ((ChatInputHooks) input).dravonor$setDisplay(new RtlInputDisplay(input));

        // Geometry and memos belong to the old box; clearing them forces a fresh layout.
        placed = List.of();
        popoverRect = null;
        keepZone = null;
        layoutKey = null;
        rowsKey = null;
    }

    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean commandSuggestionsVisible, boolean dragging) {
        long now = Util.getMillis();
        String text = input.getValue();

        trackEdits(text, now);
        scheduleCheck(text, now);

        // Runs every frame so caret movement away from a word also counts.
        if (service.settings().enabled && service.settings().autocorrect) {
            text = autocorrect(text, now);
        } else {
            pending.clear();
        }

        // While an IME composition is shown, nothing is drawn.
        boolean composing = box.dravonor$preeditOverlay() != null;
        // Clearing placed makes the read-only views report nothing while disabled or composing.
        if (!service.settings().enabled || composing) {
            popover.close();
            placed = List.of();
            return;
        }

        // Placement uses the text after autocorrect, so the underlines match the corrected value
        // this frame.
        placed = place(remapped(text), text, now);

        drawUnderlines(graphics, now);
        drawSparkle(graphics, now);
        updatePopover(graphics, mouseX, mouseY, now, commandSuggestionsVisible, dragging);
        // While a popover shows, the notice and the welcome tip stay hidden.
        if (popoverRect == null) {
            drawNotice(graphics, now);
            if (showWelcome && notice == null && !commandSuggestionsVisible) {
                drawWelcome(graphics, now);
            }
        }
    }

    // ---- Underlines ----

    private void trackEdits(String text, long now) {
        if (text.equals(lastSeenText)) {
            return;
        }
        // Any edit other than the autocorrect's own result ends undo.
        if (lastAutocorrect != null && !text.equals(lastAutocorrect.after())) {
            lastAutocorrect = null;
        }
        // The first frame only records the text; it is not an edit.
        if (lastSeenText != null) {
            lastEditAt = now;
            // A keyboard-opened popover closes on edit; a pointer-opened one
            // survives typing.
            if (popover.isKeyboard()) {
                popover.close();
            }
        }
        lastSeenText = text;
    }

    private void scheduleCheck(String text, long now) {
        int lexicon = service.lexiconVersion();
        // A dictionary change reruns the check even when the text is unchanged.
        boolean stale = !text.equals(lastSubmittedText) || lexicon != lastSubmittedLexicon;
        // The text must also have been unedited for DEBOUNCE_MS. Since lastEditAt starts at 0, the
        // first frame passes at once.
        if (!stale || now - lastEditAt < DEBOUNCE_MS) {
            return;
        }

        lastSubmittedText = text;
        lastSubmittedLexicon = lexicon;
        service.submitCheck(text, playerNames(now), result -> {
            // Only the newest generation is kept, whichever order the callbacks arrive in. A
            // result counts as latest only if it won that comparison, and only then does its
            // submit time move forward. A late older result changes neither field, and on equal
            // generations the one already stored stays.
            if (latest.accumulateAndGet(result, (old, neu) -> neu.generation() > old.generation() ? neu : old) == result) {
                latestResultSubmittedAt = now;
            }
        });
    }

    // ---- Autocorrect ----

    /**
     * Fires on every typed character in the chat box (via the
     * {@link ChatInputHooks} hook): a word end records a candidate
     * immediately. The correction is only applied later, once a check
     * submitted after this keystroke confirms the word still flags and the
     * fix has arrived — see {@link #latestResultSubmittedAt}.
     */
    private void onCharTyped() {
        if (!service.settings().enabled || !service.settings().autocorrect) {
            return;
        }
        String after = input.getValue();
        int boundary = input.getCursorPosition() - 1;
        // The boundary is the character just typed. With "teh |" and the cursor at 4, the boundary
        // is 3, the space. At least one character must come before it.
        if (boundary < 1 || boundary >= after.length() || !isWordEnd(after.charAt(boundary))) {
            return;
        }
        // An insert right before more word characters doesn't complete a word.
        if (boundary + 1 < after.length() && isWordPart(after.charAt(boundary + 1))) {
            return;
        }
        long now = Util.getMillis();
        int start = boundary;
        while (start > 0 && isWordPart(after.charAt(start - 1))) {
            start--;
        }
        // boundary - start is the word length, so words under 3 letters are skipped. Commands are
        // never autocorrected.
        if (boundary - start < 3 || after.startsWith("/")) {
            return;
        }
        // The word excludes the terminator at the boundary.
        String word = after.substring(start, boundary);
        // Capitalized words mid-sentence are likely names; leave them alone.
        if (Character.isUpperCase(word.charAt(0)) && !sentenceStart(after, start)) {
            return;
        }
        // Oldest candidate is dropped first, keeping at most 4.
        if (pending.size() >= 4) {
            pending.removeFirst();
        }
        // The fix stays null until a covering check confirms the word is still flagged.
        pending.add(new Pending(new Misspelling(start, boundary, word), after, now, service.lexiconVersion(), null));
    }

    private static boolean isWordEnd(char c) {
        return Character.isWhitespace(c) || ".,!?;:)".indexOf(c) >= 0;
    }

    /** Word characters — combining marks included, or decomposed words
     *  ("café" as e + U+0301) would be treated as already ended. */
    private static boolean isWordPart(char c) {
        return Character.isLetter(c) || c == '\'' || c == '\u2019'
                || Character.getType(c) == Character.NON_SPACING_MARK;
    }

    private static boolean sentenceStart(String text, int index) {
        int j = index - 1;
        while (j >= 0 && Character.isWhitespace(text.charAt(j))) {
            j--;
        }
        return j < 0 || ".!?".indexOf(text.charAt(j)) >= 0;
    }

    private String autocorrect(String text, long now) {
        for (int k = 0; k < pending.size(); k++) {
            Pending p = pending.get(k);
            // A lexicon change (such as an added word) or an age over 4 s voids the candidate.
            if (p.lexicon() != service.lexiconVersion() || now - p.typedAt() > AUTOCORRECT_WINDOW_MS) {
                pending.remove(k--);
                continue;
            }
            Misspelling word = p.word();
            if (!text.equals(p.text())) {
                // The text changed around the pending word: track it, or give
                // up if the word itself was touched.
                List<Misspelling> moved = new CheckResult(p.text(), 0L, List.of(word)).remapTo(text);
                if (moved.isEmpty()) {
                    pending.remove(k--);
                    continue;
                }
                word = moved.getFirst();
                p = new Pending(word, text, p.typedAt(), p.lexicon(), p.fix());
                pending.set(k, p);
            }
            if (p.fix() == null) {
                // Once a check covering this keystroke has answered: request
                // a fix if the word is still flagged, otherwise drop it.
                if (latestResultSubmittedAt >= p.typedAt()) {
                    // An equal misspelling must still be present in the latest result. Otherwise
                    // the word was accepted and the candidate is dropped.
                    if (remapped(text).contains(word)) {
                        pending.set(k, new Pending(word, text, p.typedAt(), p.lexicon(),
                                service.autocorrection(word.word())));
                    } else {
                        pending.remove(k--);
                    }
                }
                continue;
            }
            // The entry is removed before applying, so a fix is applied at most once.
            if (p.fix().isDone()) {
                pending.remove(k--);
                Optional<String> fix = p.fix().getNow(Optional.empty());
                if (fix.isPresent()) {
                    // The corrected text is carried on, so later pending entries in this loop
                    // remap against it.
                    text = applyAutocorrect(text, word, fix.get(), now);
                }
            }
        }
        return text;
    }

    private String applyAutocorrect(String text, Misspelling word, String replacement, long now) {
        int cursor = input.getCursorPosition();
        // A highlight position different from the cursor means text is selected.
        boolean selecting = box.dravonor$highlightPos() != cursor;
        // A caret strictly inside the word blocks the edit. A caret at either edge, such as right
        // after the terminator, does not.
        if (selecting || (cursor > word.start() && cursor < word.end())) {
            return text; // the user is working on the word
        }
        // The same application the popover uses.
        Optional<WordReplacement.Edit> edit =
                WordReplacement.apply(text, word, replacement, box.dravonor$maxLength());
        if (edit.isEmpty()) {
            return text;
        }
        String after = edit.get().text();
        showNotice(word, "dravonor.notice.autocorrected", NOTICE_OK, replacement);
        service.stats().fixed(1);
        setValueKeepingCaret(edit.get());
        // The caret is read after setValueKeepingCaret, so undo compares against the restored
        // position and not the one from before the edit.
        lastAutocorrect = new Applied(text, after, input.getCursorPosition(), edit.get());
        // Our own edit is not a user edit: lastEditAt stays as it was.
        lastSeenText = after;
        return after;
    }

    /**
     * Undo the last autocorrect if the text and caret are still exactly as
     * it left them.
     */
    private boolean undoAutocorrect() {
        Applied a = lastAutocorrect;
        lastAutocorrect = null;
        if (a == null || !input.getValue().equals(a.after())
                || input.getCursorPosition() != a.cursorAfter()) {
            return false;
        }
        // Replace the corrected word with what was typed.
        WordReplacement.Edit applied = a.edit();
        // Span of the replacement inside the corrected text: a 4-character replacement at 10
        // covers [10, 14).
        Misspelling corrected = new Misspelling(applied.target().start(),
                applied.target().start() + applied.replacement().length(), applied.replacement());
        // No length cap here, because the text being restored already fit before it was corrected.
        WordReplacement.apply(a.after(), corrected, applied.target().word(), Integer.MAX_VALUE)
                .ifPresent(this::setValueKeepingCaret);
        lastSeenText = input.getValue();
        lastEditAt = Util.getMillis();
        // Undone means unwanted: don't offer this correction again.
        service.declineAutocorrection(applied.target().word());
        service.stats().fixed(-1);
        // The confirmation no longer holds.
        notice = null;
        return true;
    }

    // ---- Player names ----

    private Set<String> playerNames(long now) {
        // The name set is rebuilt at most every NAME_REFRESH_MS; between rebuilds the cached set
        // is returned. Written so that the first call, against Long.MIN_VALUE, cannot overflow.
        if (now - NAME_REFRESH_MS < namesRefreshedAt) {
            return playerNames;
        }
        namesRefreshedAt = now;
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            return playerNames = Set.of();
        }
        Set<String> names = new HashSet<>();
        for (PlayerInfo player : connection.getOnlinePlayers()) {
            names.add(player.getProfile().name().toLowerCase(Locale.ROOT));
        }
        // Names are lowercased with Locale.ROOT so the comparison does not depend on the user's
        // locale.
        return playerNames = Set.copyOf(names);
    }

    // ---- Remapping & placement ----

    // Memoized on the result's identity and the text.
    private List<Misspelling> remapped(String text) {
        CheckResult result = latest.get();
        // The cache is compared against the result by identity. A new result object always forces
        // a remap.
        if (result != remappedFrom || !text.equals(remappedText)) {
            remappedFrom = result;
            remappedText = text;
            remapped = result.remapTo(text);
        }
        return remapped;
    }

    private List<Placed> place(List<Misspelling> spans, String text, long now) {
        if (spans.isEmpty()) {
            return List.of();
        }
        // displayPos is clamped so the substring taken in measure stays in range after the text
        // shrinks.
        LayoutKey key = new LayoutKey(spans, text, Math.min(box.dravonor$displayPos(), text.length()),
                box.dravonor$textX(), box.dravonor$textY(), input.getInnerWidth(), box.dravonor$font());
        if (!key.equals(layoutKey)) {
            layoutKey = key;
            layout = measure(key);
        }
        // The word at the caret is marked as being typed while editing.
        int cursor = input.getCursorPosition();
        boolean typing = now - lastEditAt < TYPING_GRACE_MS;
        if (!typing) {
            return layout;
        }
        List<Placed> out = new ArrayList<>(layout.size());
        for (Placed p : layout) {
            out.add(p.span().contains(cursor) ? new Placed(p.span(), p.rect(), true) : p);
        }
        return out;
    }

    /** Screen rects of the misspellings within the visible part of the box. */
    private static List<Placed> measure(LayoutKey k) {
        Font font = k.font();
        String text = k.text();
        int displayPos = k.displayPos();
        // Only the slice that fits the inner width from displayPos is on screen. Spans outside it
        // are skipped, and spans crossing its edges are clipped.
        String visible = font.plainSubstrByWidth(text.substring(displayPos), k.innerWidth());
        int visibleEnd = displayPos + visible.length();
        // Text needing bidi reordering is measured on its visual layout.
        BidiLine bidi = BidiLine.needsReordering(visible) ? RtlInputDisplay.layout(visible, font) : null;
        List<Placed> out = new ArrayList<>(k.spans().size());
        for (Misspelling m : k.spans()) {
            if (m.end() <= displayPos || m.start() >= visibleEnd) {
                continue;
            }
            int from = Math.max(m.start(), displayPos);
            int to = Math.min(m.end(), visibleEnd);
            int x0;
            int x1;
            if (bidi != null) {
                List<int[]> pieces = bidi.ranges(from - displayPos, to - displayPos);
                if (pieces.isEmpty()) {
                    continue;
                }
                // An RTL or mixed word can fall into several visual runs. The rect spans from the
                // leftmost run start to the rightmost run end.
                x0 = k.textX() + pieces.stream().mapToInt(p -> p[0]).min().orElse(0);
                x1 = k.textX() + pieces.stream().mapToInt(p -> p[1]).max().orElse(0);
            } else {
                x0 = k.textX() + font.width(text.substring(displayPos, from));
                x1 = k.textX() + font.width(text.substring(displayPos, to));
            }
            // Clipped spans that end up with no width get no underline.
            if (x1 <= x0) {
                continue;
            }
            // The rect runs from 1 px above the text to lineHeight + 2 tall. The underline is
            // drawn at its bottom - 1.
            out.add(new Placed(m, new Rect(x0, k.textY() - 1, x1 - x0, font.lineHeight + 2), false));
        }
        return List.copyOf(out);
    }

    // ---- Rendering ----

    private void drawUnderlines(GuiGraphicsExtractor graphics, long now) {
        // Compared by identity, because measure builds a new list only when the key changes.
        // retainAll drops keys no longer shown, so a word that comes back grows in again.
        if (layout != keyedLayout) {
            keyedLayout = layout;
            underlineKeys = occurrenceKeys(layout);
            underlineShownAt.keySet().retainAll(underlineKeys);
        }
        Settings settings = service.settings();
        for (int i = 0; i < placed.size(); i++) {
            Placed p = placed.get(i);
            if (p.beingTyped()) {
                continue;
            }
            // placed and layout have the same size and order, since place returns layout or a
            // same-length copy. That keeps index i valid here.
            String key = underlineKeys.get(i);
            Long shown = underlineShownAt.get(key);
            if (shown == null) {
                underlineShownAt.put(key, now);
                shown = now;
            }
            float t = (now - shown) / (float) UNDERLINE_GROW_MS;
            // Example: t = 0.5 gives 1 - 0.25 = 0.75.
            float progress = t >= 1.0f ? 1.0f : 1.0f - (1.0f - t) * (1.0f - t); // ease-out quad
            Rect r = p.rect();
            Paint.underline(graphics, r.x(), r.right(), r.bottom() - 1,
                    settings.underlineStyle, settings.underlineColor.argb, progress);
        }
    }

    /** Identity of an underline across frames: word + occurrence rank. */
    private static List<String> occurrenceKeys(List<Placed> placed) {
        List<String> keys = new ArrayList<>(placed.size());
        for (int i = 0; i < placed.size(); i++) {
            String word = placed.get(i).span().word();
            int n = 0;
            for (int j = 0; j < i; j++) {
                if (placed.get(j).span().word().equals(word)) {
                    n++;
                }
            }
            // Keys by rank keep an underline's animation when edits shift its position. The second
            // "teh" in the text is "1:teh".
            keys.add(n + ":" + word);
        }
        return List.copyOf(keys);
    }

    private void drawSparkle(GuiGraphicsExtractor graphics, long now) {
        Rect r = sparkle;
        if (r == null) {
            return;
        }
        float t = (now - sparkleAt) / (float) SPARKLE_MS;
        if (t >= 1.0f) {
            sparkle = null;
            return;
        }
        float alpha = 1.0f - t * t;
        int rise = Math.round(10.0f * (1.0f - (1.0f - t) * (1.0f - t)));
        // Particles rise above the replaced word.
        graphics.nextStratum();
        for (int i = 0; i < SPARKLE_PARTICLES; i++) {
            // Particles sit at the centers of 8 equal slices of the word: i = 0 is at width / 16.
            int x = r.x() + r.width() * (2 * i + 1) / (2 * SPARKLE_PARTICLES);
            // Heights are staggered 0, 3 and 6 px over every three particles, on top of a rise of
            // up to 10 px.
            int y = r.y() + 1 - rise - i % 3 * 3;
            int color = Paint.fade(i % 2 == 0 ? 0xFFD4_96AA : 0xFFFF_C94A, alpha);
            if (i % 3 == 0) { // small plus shape
                graphics.fill(x - 1, y, x + 2, y + 1, color);
                graphics.fill(x, y - 1, x + 1, y + 2, color);
            } else {
                graphics.fill(x, y, x + 2, y + 2, color);
            }
        }
    }

    private void updatePopover(GuiGraphicsExtractor graphics, int mouseX, int mouseY, long now,
            boolean suggestionsVisible, boolean dragging) {
        if (suggestionsVisible) {
            popover.close(); // the command suggestions own this space while they show
        } else {
            // Last placed wins.
            Placed hovered = null;
            for (Placed p : placed) {
                if (!p.beingTyped() && p.rect().contains(mouseX, mouseY)) {
                    hovered = p;
                }
            }
            boolean inKeepZone = keepZone != null && keepZone.contains(mouseX, mouseY);
            popover.onPointer(now, hovered == null ? null : hovered.span(), inKeepZone, dragging);
        }

        // The target is looked up among this frame's placements. If it is no longer placed, the
        // popover is retargeted to null.
        Placed target = popover.isOpen() ? find(popover.target()) : null;
        if (popover.isOpen()) {
            popover.retarget(target == null ? null : target.span());
        }

        if (target == null) {
            popoverRect = null;
            keepZone = null;
            rows = List.of();
            rowsKey = null;
            shownWord = null; // reopening the same word re-animates
            return;
        }
        if (!target.span().word().equals(shownWord)) {
            shownWord = target.span().word();
            shownAt = now;
            keyboardMoved = false;
            // The notice describes the previous word.
            notice = null;
        }

        Font font = box.dravonor$font();
        updateRows(target.span(), font, PopoverLayout.maxWidth(graphics.guiWidth()));

        // SEPARATOR is always counted, because the ignore and add rows are always present.
        int height = PAD_Y * 2 + HEADER_HEIGHT + rows.size() * ROW_HEIGHT
                + SEPARATOR + (popover.isKeyboard() ? FOOTER_HEIGHT : 0);
        popoverRect = PopoverLayout.place(target.rect(), rowsWidth, height,
                graphics.guiWidth(), graphics.guiHeight());
        // The pointer may travel between the word and the popover.
        keepZone = popoverRect.union(target.rect());

        int hoveredRow = rowAt(mouseX, mouseY);
        if (!popover.isKeyboard()) {
            // The model holds one highlight; hover moves it.
            popover.hoverRow(hoveredRow >= 0 && rows.get(hoveredRow).selectable()
                    ? selectableIndex(hoveredRow) : -1);
        }
        // No keyboard selection while suggestions are still loading and the
        // user hasn't moved: Enter would pick something never shown.
        int selectedRow = popover.isKeyboard()
                && suggestionsLoading() && !keyboardMoved
                ? -1 : rowForSelectable(popover.selected());
        if (hoveredRow >= 0 && rows.get(hoveredRow).selectable()) {
            graphics.requestCursor(CursorTypes.POINTING_HAND);
        }

        // Opacity goes from 0.35 to 1 over FADE_IN_MS.
        float t = Math.min(1.0f, (now - shownAt) / (float) FADE_IN_MS);
        float eased = 1.0f - (1.0f - t) * (1.0f - t);
        float alpha = 0.35f + 0.65f * eased;
        // A small rise while fading in.
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0f, 2.0f * (1.0f - eased));
        drawPopover(graphics, font, selectedRow, hoveredRow, alpha);
        graphics.pose().popMatrix();
    }

    /** The placed entry for a misspelling, matched by the misspelling itself. */
    private Placed find(Misspelling span) {
        for (Placed p : placed) {
            if (p.span().equals(span)) {
                return p;
            }
        }
        return null;
    }

    private void updateRows(Misspelling target, Font font, int maxWidth) {
        List<String> suggestions = service.suggestions(target.word()).getNow(null);
        RowsKey key = new RowsKey(target.word(), suggestions, Language.getInstance(), font, maxWidth, popover.isKeyboard());
        if (key.equals(rowsKey)) {
            return;
        }
        rowsKey = key;

        List<Row> out = new ArrayList<>();
        if (suggestions == null) {
            out.add(row(RowKind.INFO, Component.translatable("dravonor.popover.loading").getString()));
        } else if (suggestions.isEmpty()) {
            out.add(row(RowKind.INFO, Component.translatable("dravonor.popover.none").getString()));
        } else {
            for (String s : suggestions) {
                out.add(row(RowKind.SUGGESTION, s));
            }
        }
        out.add(row(RowKind.IGNORE, Component.translatable("dravonor.popover.ignore").getString()));
        out.add(row(RowKind.ADD, Component.translatable("dravonor.popover.add").getString()));

        // Width tracks the widest row, capped at maxWidth.
        int textMax = maxWidth - PAD_X * 2 - GUTTER;
        // MIN_WIDTH is a floor only while it fits within maxWidth.
        int width = Math.min(MIN_WIDTH, maxWidth);
        for (int i = 0; i < out.size(); i++) {
            Row r = out.get(i);
            String label = PopoverLayout.ellipsize(r.text(), textMax, font::width);
            out.set(i, new Row(r.kind(), r.text(), label));
            width = Math.max(width, font.width(label) + PAD_X * 2 + GUTTER);
        }
        header = PopoverLayout.ellipsize(target.word(), maxWidth - PAD_X * 2, font::width);
        width = Math.max(width, font.width(header) + PAD_X * 2);
        if (popover.isKeyboard()) {
            width = Math.max(width, font.width(keysHint()) + PAD_X * 2);
        }

        rows = List.copyOf(out);
        // The header and the key hint can push the width past maxWidth; the final width is capped.
        rowsWidth = Math.min(width, maxWidth);
    }

    private static Row row(RowKind kind, String text) {
        return new Row(kind, text, text);
    }

    private boolean suggestionsLoading() {
        return rowsKey != null && rowsKey.suggestions() == null;
    }

    private static String keysHint() {
        return Component.translatable("dravonor.popover.keys").getString();
    }

    private int rowTop(int row) {
        // Every ignore or add row is shifted down by SEPARATOR, leaving a gap after the last
        // suggestion or info row.
        int y = popoverRect.y() + PAD_Y + HEADER_HEIGHT + row * ROW_HEIGHT;
        // Ignore/add sit below a gap, apart from the candidates.
        return rows.get(row).kind() == RowKind.IGNORE || rows.get(row).kind() == RowKind.ADD
                ? y + SEPARATOR : y;
    }

    /** Row index under the pointer, or -1; the separator gap hits no row. */
    private int rowAt(double mouseX, double mouseY) {
        if (popoverRect == null || !popoverRect.contains(mouseX, mouseY)) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            int top = rowTop(i);
            // The gap belongs to no row, so clicks in it do nothing.
            if (mouseY >= top && mouseY < top + ROW_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    /** Map a row index to its index among selectable rows. */
    private int selectableIndex(int row) {
        // Example: for rows [INFO, IGNORE, ADD], row 2 maps to selectable index 1.
        int index = -1;
        for (int i = 0; i <= row; i++) {
            if (rows.get(i).selectable()) {
                index++;
            }
        }
        return index;
    }

    private int rowForSelectable(int selectable) {
        if (selectable < 0) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            // This is the inverse of selectableIndex, returning -1 when the index is out of range.
            if (rows.get(i).selectable() && ++index == selectable) {
                return i;
            }
        }
        return -1;
    }

    private int selectableCount() {
        int n = 0;
        for (Row r : rows) {
            if (r.selectable()) {
                n++;
            }
        }
        return n;
    }

    private void drawPopover(GuiGraphicsExtractor graphics, Font font, int selectedRow, int hoveredRow, float alpha) {
        graphics.nextStratum();
        Rect r = popoverRect;
        Paint.panel(graphics, r, PANEL_BG, PANEL_FRAME, ROW_SELECTED, alpha);

        int textX = r.x() + PAD_X + GUTTER;
        int top = r.y() + PAD_Y;

        // Header: the misspelled word, struck through.
        {
            Component word = Component.literal(header).withStyle(ChatFormatting.STRIKETHROUGH);
            graphics.text(font, word, r.x() + PAD_X, top + 1, Paint.fade(TEXT_WORD, alpha), false);
            divider(graphics, r, top + HEADER_HEIGHT - PAD_Y, alpha);
        }

        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int rowY = rowTop(i);
            if (row.kind() == RowKind.IGNORE) {
                // The divider sits inside the separator gap above the ignore row.
                divider(graphics, r, rowY - 2 - 1, alpha);
            }
            if (i == selectedRow && popover.isKeyboard()) {
                // Accent fill + edge rail for the keyboard selection.
                graphics.fill(r.x() + 2, rowY, r.right() - 1, rowY + ROW_HEIGHT, Paint.fade(ROW_SELECTED, alpha));
                graphics.fill(r.x() + 2, rowY, r.x() + 3, rowY + ROW_HEIGHT, Paint.fade(ROW_SELECTED_EDGE, alpha));
            } else if (i == selectedRow || i == hoveredRow && row.selectable()) {
                graphics.fill(r.x() + 2, rowY, r.right() - 1, rowY + ROW_HEIGHT, Paint.fade(ROW_HOVER, alpha));
            }
            boolean highlighted = i == selectedRow;
            int textColor = switch (row.kind()) {
                // The first suggestion is always drawn bright as the best candidate.
                case SUGGESTION -> i == 0 || highlighted ? TEXT_BEST : TEXT_SUGGESTION;
                case INFO -> TEXT_DISABLED;
                case IGNORE, ADD -> highlighted ? TEXT_BEST : TEXT_ACTION;
            };
            // Centers an 8-pixel line in the row: (12 - 8) / 2 = 2.
            int textY = rowY + (ROW_HEIGHT - 8) / 2;
            if (row.kind() == RowKind.IGNORE || row.kind() == RowKind.ADD) {
                // × for ignore, + for add; white when keyboard-selected.
                String icon = row.kind() == RowKind.IGNORE ? "\u00d7" : "+";
                int iconColor = highlighted && popover.isKeyboard()
                        ? TEXT_BEST : row.kind() == RowKind.IGNORE ? ICON_IGNORE : ICON_ADD;
                graphics.text(font, icon, r.x() + PAD_X + 1, textY, Paint.fade(iconColor, alpha), false);
            }
            graphics.text(font, row.label(), textX, textY, Paint.fade(textColor, alpha), false);
        }

        if (popover.isKeyboard()) {
            int footerY = r.bottom() - PAD_Y - FOOTER_HEIGHT;
            divider(graphics, r, footerY + 2, alpha);
            graphics.text(font, keysHint(), r.x() + PAD_X, footerY + 5, Paint.fade(TEXT_HINT, alpha), false);
        }
    }

    private static void divider(GuiGraphicsExtractor graphics, Rect r, int y, float alpha) {
        graphics.fill(r.x() + PAD_X, y, r.right() - PAD_X, y + 1, Paint.fade(DIVIDER, alpha));
    }

    /** The fading notice, a small self-sized panel above the word it refers to. */
    private void drawNotice(GuiGraphicsExtractor graphics, long now) {
        String text = notice;
        long left = noticeUntil - now;
        // An expired notice is cleared here, so noticeText and the welcome check see null.
        if (text == null || left <= 0) {
            notice = null;
            return;
        }
        Font font = box.dravonor$font();
        // Fades out over the last 300 ms.
        float alpha = Math.min(1.0f, left / 300.0f);
        int width = Math.min(font.width(text) + 12, PopoverLayout.maxWidth(graphics.guiWidth()));
        String shown = PopoverLayout.ellipsize(text, width - 12, font::width);
        // Keeps the panel on screen with a 2 px margin. Math.max covers a panel wider than the
        // screen.
        int x = Math.clamp(noticeX, 2, Math.max(2, graphics.guiWidth() - width - 2));
        // The 13 px panel sits just above the word rect captured in showNotice.
        Rect r = new Rect(x, noticeY - 14, width, 13);
        graphics.nextStratum(); // above the input, like the popover
        Paint.panel(graphics, r, PANEL_BG, PANEL_FRAME, noticeColor, alpha);
        graphics.text(font, shown, r.x() + 6, r.y() + 3, Paint.fade(noticeColor, alpha), false);
    }

    /** Whether the one-line welcome tip shows on this screen. */
    private boolean showWelcome;

    private void drawWelcome(GuiGraphicsExtractor graphics, long now) {
        Font font = box.dravonor$font();
        String text = welcomeText();
        // Capped like the notice: translations can be arbitrarily wide.
        int width = Math.min(font.width(text) + 12, PopoverLayout.maxWidth(graphics.guiWidth()));
        String shown = PopoverLayout.ellipsize(text, width - 12, font::width);
        int right = Math.min(input.getX() + input.getWidth(), graphics.guiWidth() - 2);
        // Right-aligned to the input box, at most 2 px from the screen edge, and 17 px above the
        // box.
        Rect r = new Rect(Math.max(2, right - width), input.getY() - 17, width, 13);
        // Ease-out fade-in from screen open.
        float t = Math.min(1.0f, (now - openedAt) / 250.0f);
        float eased = 1.0f - (1.0f - t) * (1.0f - t);
        graphics.nextStratum();
        Paint.panel(graphics, r, PANEL_BG, PANEL_FRAME, 0xFFD4_96AA, eased);
        graphics.text(font, shown, r.x() + 6, r.y() + 3, Paint.fade(0xFFEB_D3DC, eased), false);
    }

    // Platform-appropriate shortcut hint.
    private static String welcomeText() {
        String shortcut = Util.getPlatform() == Util.OS.OSX ? "Cmd+." : "Ctrl+.";
        return Component.translatable("dravonor.welcome", shortcut).getString();
    }

    private void showNotice(Misspelling target, String key, int color, Object... extra) {
        Placed p = find(target);
        if (p != null) {
            noticeX = p.rect().x() - 3;
            noticeY = p.rect().y();
        }
        Object[] args = new Object[extra.length + 1];
        args[0] = target.word();
        System.arraycopy(extra, 0, args, 1, extra.length);
        notice = Component.translatable(key, args).getString();
        noticeColor = color;
        noticeUntil = Util.getMillis() + NOTICE_MS;
    }

    // ---- Read-only views of the overlay state ----

    /** Measured rects of the current underlines. */
    public List<Rect> underlineRects() {
        return placed.stream().filter(p -> !p.beingTyped()).map(Placed::rect).toList();
    }

    /** Misspelled spans as the overlay currently underlines them. */
    public List<Misspelling> underlinedWords() {
        return placed.stream().filter(p -> !p.beingTyped()).map(Placed::span).toList();
    }

    /** The popover's panel rect, or {@code null} while nothing is open. */
    public Rect popoverRect() {
        return popover.isOpen() ? popoverRect : null;
    }

    /** The full texts of the popover's rows (empty when none is open). */
    public List<String> popoverRows() {
        return rows.stream().map(Row::text).toList();
    }

    /** The same rows as drawn (ellipsized to fit). */
    public List<String> popoverLabels() {
        return rows.stream().map(Row::label).toList();
    }

    /** A popover row's on-screen center [x, y]. Valid after the popover was drawn. */
    public int[] popoverRowCenter(int row) {
        return new int[] {popoverRect.x() + popoverRect.width() / 2, rowTop(row) + ROW_HEIGHT / 2};
    }

    /** The notice currently showing, or null. */
    public String noticeText() {
        return notice != null && noticeUntil > Util.getMillis() ? notice : null;
    }

    /** The one-line welcome, only while it would show. */
    public String welcomeTip() {
        return showWelcome && service.settings().enabled ? welcomeText() : null;
    }

    /** Whether the popover is open in keyboard mode. */
    public boolean popoverIsKeyboard() {
        return popover.isKeyboard();
    }

    /**
     * Keyboard control: backspace right after an autocorrect undoes it, the
     * shortcut opens the popover for the word at or before the cursor,
     * arrows and Tab move between rows, Enter picks, Esc dismisses.
     */
    public boolean keyPressed(KeyEvent event) {
        // A failed undo still clears lastAutocorrect and falls through, so the key then does its
        // normal job. Undo gets a single chance.
        if (lastAutocorrect != null && event.input() == 42
                && !event.hasControlDown() && !event.hasAltDown() && undoAutocorrect()) {
            return true;
        }
        if (isShortcut(event)) {
            return openAtCursor();
        }
        if (popover.isKeyboard()) {
            if (event.isEscape()) {
                popover.dismiss();
                return true;
            }
            // Up is tested first because Shift+Tab would also pass the isCycleFocus test in the
            // Down branch.
            if (event.isUp() || event.isCycleFocus() && event.hasShiftDown()) {
                popover.move(-1, selectableCount());
                keyboardMoved = true;
                return true;
            }
            if (event.isDown() || event.isCycleFocus()) {
                popover.move(1, selectableCount());
                keyboardMoved = true;
                return true;
            }
            if (event.isConfirmation()) {
                if (suggestionsLoading() && !keyboardMoved) {
                    return true; // swallow the Enter — nothing real is selected
                }
                int row = rowForSelectable(popover.selected());
                if (row >= 0) {
                    activate(rows.get(row));
                }
                return true;
            }
            // Returns false after closing, so the key still reaches the input box.
            popover.close(); // any other key does its normal job
        } else if (popover.isOpen() && event.isEscape()) {
            // Escape closes the hover popover instead of the screen.
            popover.dismiss();
            return true;
        }
        return false;
    }

    /** Ctrl+. (Cmd+. on macOS), without Alt or Shift. */
    public static boolean isShortcut(KeyEvent event) {
        boolean period = event.input() == 55;
        return period
                && (event.hasControlDown() || event.hasControlDownWithQuirk())
                && !event.hasAltDown()
                && !event.hasShiftDown();
    }

    /** Open the popover for the misspelling at the caret (the one the caret
     *  is in, or the nearest one before it, else the first). */
    private boolean openAtCursor() {
        if (placed.isEmpty()) {
            return false;
        }
        int cursor = input.getCursorPosition();
        Placed best = null;
        for (Placed p : placed) {
            // A span holding the caret wins at once. Otherwise the last span in list order ending
            // at or before the caret is used.
            if (p.span().contains(cursor)) {
                best = p;
                break;
            }
            if (p.span().end() <= cursor) {
                best = p; // keep the latest one before the caret
            }
        }
        popover.openForKeyboard((best != null ? best : placed.getFirst()).span());
        return true;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        if (popoverRect != null && popoverRect.contains(event.x(), event.y())) {
            // Only mouse button 1 activates a row.
            if (event.button() == 1) {
                int row = rowAt(event.x(), event.y());
                if (row >= 0 && rows.get(row).selectable()) {
                    activate(rows.get(row));
                }
            }
            return true; // consumed by the popover, not the input box
        }
        if (popover.isKeyboard()) {
            popover.close(); // any other click ends keyboard selection
        }
        return false;
    }

    /** Applies a row; shared by the mouse and keyboard paths. */
    private void activate(Row row) {
        Misspelling target = popover.target();
        // The target is read before close, since it is what the row applies to.
        popover.close();
        if (target == null) {
            return;
        }
        switch (row.kind()) {
            case SUGGESTION -> replace(target, row.text());
            case IGNORE -> {
                service.ignore(target.word());
                showNotice(target, "dravonor.notice.ignored", NOTICE_OK);
            }
            case ADD -> {
                // Confirm right away; only a failed save speaks up afterwards.
                showNotice(target, "dravonor.notice.added", NOTICE_OK);
                service.stats().wordAdded();
                service.addToDictionary(target.word()).thenAccept(saved -> {
                    // The callback may run off the render thread. It only overrides a notice that
                    // is still set, not one already cleared by moving to another word or by undo.
                    if (!saved && notice != null) {
                        notice = Component.translatable("dravonor.notice.save_failed", target.word()).getString();
                        noticeColor = NOTICE_WARN;
                        noticeUntil = Util.getMillis() + NOTICE_MS * 2; // twice the default duration
                    }
                });
            }
            default -> {
            }
        }
    }

    /**
     * Apply a replacement with the shared {@link WordReplacement} transform —
     * the same one autocorrect applies.
     */
    private void replace(Misspelling target, String replacement) {
        // The rect is captured before the text changes, because the sparkle marks the old word's
        // position.
        Placed before = find(target);
        WordReplacement.apply(input.getValue(), target, replacement, box.dravonor$maxLength())
                .ifPresent(edit -> {
                    setValueKeepingCaret(edit);
                    if (before != null) {
                        Rect r = before.rect();
                        // The sparkle covers the wider of the old word and the replacement.
                        sparkle = new Rect(r.x(), r.y(), Math.max(r.width(), box.dravonor$font().width(replacement)), r.height());
                        sparkleAt = Util.getMillis();
                    }
                    service.stats().fixed(1);
                    welcomeDone();
                });
    }

    /**
     * setValue loses the cursor, selection and scroll positions, so map each
     * through the edit and restore them, clamped to the new length.
     */
    private void setValueKeepingCaret(WordReplacement.Edit edit) {
        int cursor = input.getCursorPosition();
        int highlight = box.dravonor$highlightPos();
        int display = box.dravonor$displayPos();

        input.setValue(edit.text());
        int length = input.getValue().length();
        // Mapped positions are clamped because they can fall past the new length.
        int newCursor = Math.clamp(edit.map(cursor), 0, length);
        int newDisplay = Math.clamp(edit.map(display), 0, length);
        box.dravonor$setDisplayPos(newDisplay);
        box.dravonor$setCursorPos(newCursor);
        box.dravonor$setHighlightPos(Math.clamp(edit.map(highlight), 0, length));
        // Only let the box scroll when the cursor is outside the visible slice.
        String visible = box.dravonor$font().plainSubstrByWidth(input.getValue().substring(newDisplay), input.getInnerWidth());
        // setCursorPosition scrolls the box, so it is only called when the caret left the visible
        // slice. Otherwise the restored scroll stays.
        if (newCursor < newDisplay || newCursor > newDisplay + visible.length()) {
            input.setCursorPosition(newCursor);
        }
    }
}
