/*
 * Unit tests for carrying flagged spans across a text change and for replacing one flagged word
 * with a suggestion.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Following spans across edits and replacing a flagged word. */
class EditsTest {
    @Test
    void remapsSpansAroundAnEdit() {
        Misspelling helo = new Misspelling(0, 4, "helo");
        Misspelling wrld = new Misspelling(5, 9, "wrld");
        CheckResult result = new CheckResult("helo wrld", 1, List.of(helo, wrld));
        // An insertion inside helo drops it and shifts wrld right by one; edits at wrld's edges, 5
        // or 9, or inside it, drop wrld and keep helo.
        assertEquals(List.of(new Misspelling(6, 10, "wrld")), result.remapTo("hello wrld"));
        assertEquals(List.of(helo), result.remapTo("helo wrld!"));
        assertEquals(List.of(helo), result.remapTo("helo big wrld"));
        assertEquals(List.of(helo), result.remapTo("helo world"));
    }

    @Test
    void replacesAWordAndMapsOffsetsAcrossIt() {
        Misspelling thn = new Misspelling(0, 3, "thn");
        WordReplacement.Edit edit = WordReplacement.apply("thn cat", thn, "then", 256).orElseThrow();
        assertEquals("then cat", edit.text());
        // then is one letter longer than thn, so offset 7, the text's end, maps to 8, while
        // offsets 0 and 2, at or inside the word, stay put.
        assertEquals(8, edit.map(7));
        assertEquals(0, edit.map(0));
        assertEquals(2, edit.map(2));
        // A flag whose span no longer holds its word, or a result longer than the cap (8 > 7),
        // gives no edit.
        assertTrue(WordReplacement.apply("the cat", thn, "then", 256).isEmpty(), "stale flag");
        assertTrue(WordReplacement.apply("thn cat", thn, "then", 7).isEmpty(), "over the length cap");
    }
}
