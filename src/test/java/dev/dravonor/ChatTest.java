/*
 * Drives a whole client through the chat box and checks what it prints. Each test starts a client
 * on a fresh temporary folder, sends typing, keys, mouse moves and clicks as driver lines, then
 * polls the printed show lines until the expected underline, popover row, notice or caret appears.
 * Offsets in underline lines are character indices into the chat text, start inclusive and end
 * exclusive, followed by an on-screen box after "at". Some tests seed settings files before start,
 * and stats or word-list files are read only after the try block, once closing has stopped the
 * client.
 */
package dev.dravonor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat box: underlines, the popover, autocorrect, stats, the welcome tip and right-to-left input. */
class ChatTest {
    /**
     * A new empty folder for each test, used as the client's game folder, so config written by one
     * test never reaches another.
     */
    @TempDir
    Path dir;

    /**
     * True when the show output holds at least one underline line, whatever word it marks.
     */
    private static boolean underlined(List<String> shown) {
        return Player.has("[show] underline ").test(shown);
    }

    @Test
    void underlinesMisspeltWordsButNotNamesPlayersChatSpeakOrLinks() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // The players line makes Zorblaxx a known name, matched here though typed in lower
            // case. In the typed text havv sits at 16..20: "hey " is 4 characters, "zorblaxx, " 10
            // more and "i " 2 more.
            p.send("players Zorblaxx", "type hey zorblaxx, i havv a glowstone sooo hahaha https://x.co @bob Steve");
            List<String> shown = p.showUntil(ChatTest::underlined);
            assertTrue(shown.contains("[show] underline havv 16..20 at 100 227 24 11"), shown.toString());
            // Exactly one underline line means every other word went unflagged: the player name,
            // the block word, the stretched and laughing words, the link, the mention and Steve.
            assertTrue(shown.stream().filter(l -> l.startsWith("[show] underline ")).count() == 1, shown.toString());
        }
    }

    @Test
    void theWordAtTheCaretWaitsUntilTypingPauses() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // wrd ends at the caret, so it is not judged yet: 300 ms after typing there is no
            // underline, and the later poll sees wrd at 7..10 ("a good " is 7 characters) once
            // typing has paused long enough.
            p.send("type a good wrd", "wait 300");
            assertFalse(underlined(p.show()));
            p.showUntil(Player.has("[show] underline wrd 7..10"));
        }
    }

    @Test
    void eachWordIsJudgedByTheLanguagesOfItsScript() throws Exception {
        // Languages are set in the settings file before start, and start waits for both
        // dictionaries to load.
        Files.createDirectories(dir.resolve("config/dravonor"));
        Files.writeString(dir.resolve("config/dravonor/settings.properties"), "languages=en_US,he_IL\n");
        try (Player p = Player.start(dir, "en_US", "he_IL")) {
            // The second Hebrew word sits at 11..16 ("hello " is 6, the first Hebrew word and its
            // space 5 more); the first Hebrew word must pass while teh is flagged, so each word
            // goes to the dictionary of its own script.
            p.send("type hello שלום שגיעה teh");
            List<String> shown = p.showUntil(Player.has("underline teh"));
            assertTrue(shown.contains("[show] underline שגיעה 11..16 at 40 227 30 11"), shown.toString());
            assertFalse(Player.has("underline שלום").test(shown));
        }
    }

    @Test
    void rightToLeftTextIsClickedAtItsLogicalPosition() throws Exception {
        Files.createDirectories(dir.resolve("config/dravonor"));
        Files.writeString(dir.resolve("config/dravonor/settings.properties"), "languages=en_US,he_IL\n");
        try (Player p = Player.start(dir, "en_US", "he_IL")) {
            // x 41 sits at the left edge of the box the test above reports for the second Hebrew
            // word (x 40, width 30), yet the caret goes to that word's logical end, 16; clicks on
            // right-to-left text map to offsets in reading order, while x 13 inside left-to-right
            // hello gives offset 2.
            p.send("type hello שלום שגיעה", "click 41 233");
            p.showUntil(Player.has("caret 16"));
            p.send("click 98 233");
            p.showUntil(Player.has("caret 6"));
            p.send("click 13 233");
            p.showUntil(Player.has("caret 2"));
        }
    }

    @Test
    void aSuggestionClickedReplacesTheWordKeepingTheCaretAndCountsAFix() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // Two left presses move the caret from 11, the end of "a wrld away", to 9; move 16 232
            // hovers wrld so its suggestion rows appear.
            p.send("type a wrld away", "key left", "key left", "move 16 232");
            p.send("click " + rowCentre(p, "world"));
            // world is one letter longer than wrld, so the caret after the word shifts from 9 to
            // 10.
            p.showUntil(Player.has("[show] chat \"a world away\" caret 10"));
            p.send("key escape");
        }
        // Read after the client has stopped, since the fix count reaches the stats file then.
        assertTrue(Files.readString(dir.resolve("config/dravonor/stats.properties")).contains("typosFixed=1"));
    }

    @Test
    void ignoreAndAddToDictionaryRows() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // x 4 hovers zorp here and x 40 hovers blorp below, both on the chat input row.
            p.send("type zorp blorp", "move 4 232");
            p.send("click " + rowCentre(p, "Ignore"));
            p.showUntil(Player.has("[show] notice Ignoring \"zorp\" this session"));
            p.send("move 40 232");
            p.send("click " + rowCentre(p, "Add to dictionary"));
            p.showUntil(Player.has("[show] notice Added \"blorp\" to your dictionary"));
            // Once both words are dismissed no underline remains.
            p.showUntil(s -> !underlined(s));
        }
        // Ignoring lasts only the session, so zorp never reaches the word list, while the added
        // blorp does.
        assertTrue(Files.readString(dir.resolve("config/dravonor/custom-words.txt")).contains("blorp"));
        assertFalse(Files.readString(dir.resolve("config/dravonor/custom-words.txt")).contains("zorp"));
        assertTrue(Files.readString(dir.resolve("config/dravonor/stats.properties")).contains("wordsAdded=1"),
                "saved when the client stops");
    }

    @Test
    void aFailedSaveWarns() throws Exception {
        // A folder sits where the word list would be written, and the test expects adding a word
        // to report that the save failed.
        Files.createDirectories(dir.resolve("config/dravonor/custom-words.txt"));
        try (Player p = Player.start(dir, "en_US")) {
            p.send("type blorp", "move 4 232");
            p.send("click " + rowCentre(p, "Add to dictionary"));
            p.showUntil(Player.has("[show] notice Could not save \"blorp\""));
        }
    }

    /**
     * Waits for a row with that label, takes the first line of the form "[show] row <number>
     * <label> at ..." and returns everything after " at ", which callers pass straight to click;
     * the label goes into the pattern as it stands.
     */
    private static String rowCentre(Player p, String row) throws Exception {
        List<String> shown = p.showUntil(Player.has(" " + row + " at "));
        String line = shown.stream().filter(l -> l.matches("\\[show] row \\d+ " + row + " at .*")).findFirst().orElseThrow();
        return line.substring(line.indexOf(" at ") + 4);
    }

    @Test
    void theKeyboardOpensMovesAppliesAndDismissesThePopover() throws Exception {
        // The popover counts as ready only once it is open from the keyboard and no longer shows
        // Loading, so keys are not sent to a half-filled list.
        Predicate<List<String>> loaded = s -> Player.has("[show] popover keyboard").test(s) && !Player.has("Loading").test(s);
        try (Player p = Player.start(dir, "en_US")) {
            p.send("type i havv a wrld");
            p.showUntil(Player.has("underline wrld"));
            p.send("key ctrl+period");
            p.showUntil(loaded);
            p.send("key escape");
            // Escape here must close the popover alone; the chat text asserted next shows the chat
            // screen stayed open.
            List<String> shown = p.showUntil(s -> !Player.has("[show] popover").test(s));
            assertTrue(Player.has("[show] chat \"i havv a wrld\"").test(shown), "escape closed only the popover");
            p.send("key ctrl+period");
            p.showUntil(loaded);
            p.send("key up", "key shift+tab", "key enter");
            p.showUntil(Player.has("[show] notice Ignoring \"wrld\""));
            // Home then three rights put the caret at 3, inside havv (offsets 2..6), so the
            // keyboard popover opens for havv instead of the now-ignored wrld.
            p.send("key home", "key right", "key right", "key right", "key ctrl+period");
            p.showUntil(loaded.and(Player.has("[show] popover keyboard at 13")));
            p.send("key up", "key up", "key down", "key tab", "key shift+tab", "key enter");
            p.showUntil(Player.has("[show] notice Added \"havv\""));
        }
    }

    @Test
    void autocorrectFixesAFinishedWordAndBackspaceUndoesIt() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // The command is typed and sent in chat first; the space after recieve finishes the
            // word, which is what triggers the correction.
            p.send("type /spellcheck autocorrect on", "key enter", "type I recieve the ");
            p.showUntil(Player.has("[show] notice Autocorrected \"recieve\" to \"receive\""));
            // Backspace right after a correction restores the typed word, leaving the 14-character
            // text with the caret at its end.
            p.send("key backspace");
            p.showUntil(Player.has("[show] chat \"I recieve the \" caret 14"));
            // The 1500 ms wait gives autocorrect time to act; the second recieve still standing
            // shows a declined word is left alone.
            p.send("type and recieve ", "wait 1500");
            assertTrue(Player.has("[show] chat \"I recieve the and recieve \"").test(p.show()), "declined");
        }
        // The undone correction leaves the fix count at 0.
        assertTrue(Files.readString(dir.resolve("config/dravonor/stats.properties")).contains("typosFixed=0"));
    }

    @Test
    void autocorrectLeavesAWordTheCaretIsInside() throws Exception {
        Files.createDirectories(dir.resolve("config/dravonor"));
        // Autocorrect is enabled through the settings file before start rather than by command.
        Files.writeString(dir.resolve("config/dravonor/settings.properties"), "autocorrect=true\n");
        try (Player p = Player.start(dir, "en_US")) {
            // Two lefts take the caret from 8 to 6, inside recieve; the underline proves the word
            // is flagged, and 500 ms later it is still uncorrected.
            p.send("type recieve ", "key left", "key left");
            p.showUntil(Player.has("[show] underline recieve"));
            p.send("wait 500");
            assertTrue(Player.has("[show] chat \"recieve \" caret 6").test(p.show()));
        }
    }

    @Test
    void aSentMessageCountsItsWordsAndTheStreak() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            p.send("type hello there world");
            // Waits for the chat box to be shown before the pause and the send.
            p.showUntil(Player.has("[show] chat"));
            p.send("wait 300", "key enter");
            // Square brackets are escaped because await takes a regular expression.
            p.await("\\[chat] <Player> hello there world");
        }
        String stats = Files.readString(dir.resolve("config/dravonor/stats.properties"));
        assertTrue(stats.contains("wordsChecked=3") && stats.contains("streak=1"), stats);
    }

    @Test
    void theWelcomeTipShowsOnTheFirstThreeChatScreensAndCanComeBack() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // The tip shows on each of the first three chat screens; escape closes each one, and
            // the fourth opening shows none.
            for (int i = 0; i < 3; i++) {
                p.send("type a");
                p.showUntil(Player.has("[show] welcome Misspelt words are underlined: hover one or press Ctrl+."));
                p.send("key escape");
            }
            p.send("type a");
            assertFalse(Player.has("[show] welcome").test(p.show()));
            // scroll -20 brings the tips button into view; its centre and that of Done come from
            // one show, so the clicks rely on Done not moving in between.
            p.send("key escape", "type /spellcheck", "key enter", "scroll -20");
            List<String> shown = p.showUntil(Player.has("Show tips again"));
            p.send("click " + Player.centre(shown, "Show tips again"), "click " + Player.centre(shown, "Done"), "type a");
            p.showUntil(Player.has("[show] welcome"));
        }
    }
}
