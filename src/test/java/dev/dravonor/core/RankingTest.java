/*
 * Unit tests for the ranking pieces with no dictionaries loaded: WordFrequency parsing and
 * scoring, TypoDistance weights, SuggestionRanker ordering and filtering, ChatSpeak's laughter and
 * stretched-word rules, Autocorrect's confidence rules and SpellService.mergeSuggestions.
 * Frequency tables are built from inline text through the frequency helper, so each test states
 * its exact scores.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Ordering suggestions and choosing a confident fix. */
class RankingTest {
    /**
     * Sends the text as UTF-8 bytes through WordFrequency.load, so tests can write the table
     * inline.
     */
    private static WordFrequency frequency(String lines) {
        return WordFrequency.load(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void wordFrequencyScoresWordsAndPhrasesByTheirRarestPart() {
        // Lines read "word score"; the comment and the line without a score add nothing. Lookups
        // ignore case, and a phrase scores as its rarest word: "bear foot" gives min(70, 60) = 60.
        WordFrequency f = frequency("# comment\nthe 90\nbear 70\nfoot 60\nnoscore\n");
        assertEquals(90, f.score("The"));
        assertEquals(60, f.score("bear foot"));
        // barefoot is not listed, so it is UNKNOWN even though both of its parts are.
        assertEquals(WordFrequency.UNKNOWN, f.score("barefoot"));
        assertEquals(WordFrequency.UNKNOWN, WordFrequency.empty().score("the"));
    }

    @Test
    void typoDistanceMakesLikelySlipsCheap() {
        // Common slips must cost less than a full edit: a swap, a doubled letter, a neighbouring
        // key, a missing apostrophe, and ß for ss, which costs nothing at all.
        assertTrue(TypoDistance.between("teh", "the") < 1.0, "transposition");
        assertTrue(TypoDistance.between("helllo", "hello") < 1.0, "doubled letter");
        assertTrue(TypoDistance.between("gost", "host") < TypoDistance.between("gost", "most"), "neighbouring keys");
        assertEquals(0.0, TypoDistance.between("straße", "strasse"));
        assertTrue(TypoDistance.between("dont", "don't") < 0.5, "apostrophe");
    }

    @Test
    void rankerPutsCloseCommonAndDomainWordsFirstInTheTypedCase() {
        // then, than and thin are all one edit from thn, so the highest score, then at 90, comes
        // first.
        SuggestionRanker ranker = new SuggestionRanker(frequency("then 90\nthin 40\nthan 85\n"));
        assertEquals("then", ranker.rank("thn", List.of("thin", "than", "then")).getFirst());
        // With no scores, the apostrophe form Don't comes first although it is not in the list,
        // and it keeps the typed capital.
        assertEquals("Don't", new SuggestionRanker(WordFrequency.empty()).rank("Dont", List.of("Done", "Dint")).getFirst());
        // With this constructor only Donut is left: the split form and the typed word itself are
        // dropped, and the candidate takes the typed capital.
        assertEquals(List.of("Donut"), new SuggestionRanker(WordFrequency.empty(), w -> false, false)
                .rank("Dont", List.of("donut", "do nt", "Dont")));
        // The second argument marks domain words, which lets netherite beat the shorter nether for
        // netherit.
        SuggestionRanker domain = new SuggestionRanker(WordFrequency.empty(), Set.of("netherite")::contains);
        assertEquals("netherite", domain.rank("netherit", List.of("nether", "netherite")).getFirst());
    }

    @Test
    void chatSpeakRecognisesLaughterAndStretching() {
        // Repeated ha and a stretched lol count as laughter; a single ha does not.
        assertTrue(ChatSpeak.isLaugh("HAHAHA"));
        assertTrue(ChatSpeak.isLaugh("lool"));
        assertTrue(!ChatSpeak.isLaugh("ha"));
        // soooo gives its one- and two-letter forms; a word with many stretched runs, or one with
        // no letters, gives nothing.
        assertEquals(List.of("so", "soo"), ChatSpeak.unstretched("soooo"));
        assertEquals(List.of(), ChatSpeak.unstretched("aaabbbcccdddeee"));
        assertEquals(List.of(), ChatSpeak.unstretched("!!!"));
    }

    @Test
    void autocorrectChoosesOnlyAClearWinner() {
        WordFrequency none = WordFrequency.empty();
        // receive is a clear winner for recieve, but hoping and hopping tie with no scores, so
        // nothing is chosen until scores of 80 and 50 split them.
        assertEquals(Optional.of("receive"), Autocorrect.choose("recieve", List.of("receive", "relieve"), none));
        assertEquals(Optional.empty(), Autocorrect.choose("hopeing", List.of("hoping", "hopping"), none));
        assertEquals(Optional.of("hoping"), Autocorrect.choose("hopeing", List.of("hoping", "hopping"),
                frequency("hoping 80\nhopping 50\n")));
        assertEquals(Optional.empty(), Autocorrect.choose("thn", List.of("then"), none), "too far for a short word");
        // Mixed case like TeH is left alone, and so is a fix that splits one word into two.
        assertEquals(Optional.empty(), Autocorrect.choose("TeH", List.of("the"), none));
        assertEquals(Optional.empty(), Autocorrect.choose("alot", List.of("a lot"), none));
        // equivalentSpelling returns the one candidate that differs from the typed word only by
        // accents; two such candidates give empty.
        assertEquals(Optional.of("café"), Autocorrect.equivalentSpelling("cafe", List.of("cafe", "café", "cage")));
        assertEquals(Optional.empty(), Autocorrect.equivalentSpelling("cafe", List.of("café", "cafè")));
        // hebrewFinalLetter returns the word with its last letter changed only when the predicate
        // accepts that form.
        assertEquals(Optional.of("\u05e9\u05dc\u05d5\u05dd"),
                Autocorrect.hebrewFinalLetter("\u05e9\u05dc\u05d5\u05de", "\u05e9\u05dc\u05d5\u05dd"::equals));
        // hebrewTypo gives empty when two different words, each one letter from the typed word,
        // are accepted.
        assertEquals(Optional.empty(), Autocorrect.hebrewTypo("\u05d0\u05d1\u05d2\u05d3\u05d4",
                w -> w.equals("\u05d0\u05d1\u05d2\u05d3\u05d5") || w.equals("\u05d0\u05d1\u05d2\u05d3\u05d7")));
        // Each language has its own policy: EN_AU gets the general rules, DA_DK no autocorrect.
        assertEquals(Autocorrect.Policy.GENERAL, Autocorrect.policy(Language.EN_AU));
        assertEquals(Autocorrect.Policy.OFF, Autocorrect.policy(Language.DA_DK));
    }

    @Test
    void mergedSuggestionsInterleaveLanguagesByRankAndCloseness() {
        // Lists are taken in turns by rank, the first of each, then the second of each, and
        // repeats are dropped (the second the); one list of six keeps all six in order.
        assertEquals(List.of("the", "tea", "ten", "tee", "toe"), SpellService.mergeSuggestions("teh",
                List.of(List.of("the", "ten", "toe"), List.of("tea", "tee", "the"))));
        assertEquals(List.of("x", "y", "z", "w", "v", "u"),
                SpellService.mergeSuggestions("q", List.of(List.of("x", "y", "z", "w", "v", "u"))));
    }
}
