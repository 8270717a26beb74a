/*
 * Checks which parts of a chat line TextScanner.scan returns as words, and at which offsets,
 * depending on the message-command flag and the set of admitted scripts.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TextScannerTest {
    /**
     * Passes the flag and the admitted scripts, and keeps only the words' text.
     */
    private static List<String> words(String text, boolean commands, Character.UnicodeScript... scripts) {
        return TextScanner.scan(text, commands, Set.of(scripts)).stream().map(TextScanner.Word::text).toList();
    }

    @Test
    void skipsWhatIsNotProse() {
        // Links, mentions, channels, paths, snake_case, colour codes, emoji codes, domains,
        // host:port, digit mixes, all caps, camel case and single letters are skipped; hello.world
        // splits into two words, and the quotes around 'quoted' go while don't keeps its
        // apostrophe.
        assertEquals(List.of("see", "don't", "quoted", "hello", "world"),
                words("see https://x.co/a @bob #chan ~/dir foo_bar &aRed :smile: example.com play.x.net:25565 "
                        + "don't 'quoted' 5G LOL JavaDoc hello.world a", false, Character.UnicodeScript.LATIN));
    }

    @Test
    void scansOnlyTheMessageOfMessageCommands() {
        // Without the flag any slash command is skipped; with it, /tell scans only the text after
        // the player name, /me all its text, and /give nothing.
        assertEquals(List.of(), words("/tell Steve helo there", false, Character.UnicodeScript.LATIN));
        assertEquals(List.of("helo", "there"), words("/tell Steve helo there", true, Character.UnicodeScript.LATIN));
        assertEquals(List.of("waves"), words("/me waves", true, Character.UnicodeScript.LATIN));
        assertEquals(List.of(), words("/give Steve dirt", true, Character.UnicodeScript.LATIN));
    }

    @Test
    void keepsToTheAdmittedScriptsAndJoinsHebrewAbbreviations() {
        assertEquals(List.of("hi"), words("hi привет", false, Character.UnicodeScript.LATIN));
        // The Hebrew abbreviation stays one word with its inner quote mark, and the quoted Latin
        // ab is left out since only Hebrew is admitted.
        assertEquals(List.of("צה\"ל", "שלום"),
                words("צה\"ל שלום \"ab\"", false, Character.UnicodeScript.HEBREW));
        // Offsets exclude the quotes: in "say 'teh'" the word spans 5 to 8, end exclusive.
        List<TextScanner.Word> scanned = TextScanner.scan("say 'teh'", false);
        assertEquals(new TextScanner.Word(5, 8, "teh"), scanned.get(1));
    }
}
