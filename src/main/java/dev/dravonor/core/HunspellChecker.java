package dev.dravonor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.Hunspell;
import org.apache.lucene.analysis.hunspell.SortingStrategy;
import org.apache.lucene.analysis.hunspell.Suggester;
import org.apache.lucene.analysis.hunspell.SuggestionTimeoutException;

/// A Lucene-Hunspell dictionary that answers spell and suggestion queries.
public final class HunspellChecker {
    /// Bounds interactive suggestion work.
    private static final long SUGGEST_TIMEOUT_MS = 250;
    private static final int CACHE_LIMIT = 20_000;

    private final Language language;
    private final Dictionary dictionary;
    private final Hunspell hunspell;
    /// Memoized [#isAccepted] answers, cleared when full.
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
    /// Built on the first suggestion request, then reused.
    private Suggester suggester;

    private HunspellChecker(Language language, Dictionary dictionary) {
        this.language = language;
        this.dictionary = dictionary;
        this.hunspell = new Hunspell(dictionary);
    }

    /// Loads a dictionary. Opens {@code <code>.aff} and {@code <code>.dic} via [opener]; a missing
    /// file fails with a NullPointerException naming it.
    public static HunspellChecker load(Language language, Function<String, InputStream> opener) {
        String base = language.code();
        // Try-with-resources closes the .aff stream even when the .dic lookup fails.
        try (InputStream aff = Objects.requireNonNull(opener.apply(base + ".aff"), base + ".aff missing");
             InputStream dic = Objects.requireNonNull(opener.apply(base + ".dic"), base + ".dic missing")) {
            // false keeps matching case-sensitive. In-memory sorting builds the dictionary without
            // temporary files.
            Dictionary d = new Dictionary(aff, List.of(dic), false, SortingStrategy.inMemory());
            return new HunspellChecker(language, d);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read dictionary " + base, e);
        } catch (ParseException e) {
            throw new IllegalStateException("Could not parse dictionary " + base, e);
        }
    }

    public Language language() {
        return language;
    }

    public boolean isCorrect(String word) {
        // Not memoized, unlike isAccepted.
        return hunspell.spell(word);
    }

    /// Whether [rule] accepts [word], memoized per word. Callers must use one rule consistently per
    /// instance, since the cache does not record which rule produced an answer.
    boolean isAccepted(String word, BiPredicate<HunspellChecker, String> rule) {
        Boolean cached = cache.get(word);
        if (cached != null) return cached;
        boolean ok = rule.test(this, word);
        // The cache is cleared before inserting, so it never holds more than CACHE_LIMIT entries
        // after this put.
        if (cache.size() >= CACHE_LIMIT) cache.clear();
        cache.put(word, ok);
        return ok;
    }

    /// The ranked correction candidates for [word]; on timeout, whatever was found so far, or an
    /// empty list.
    public List<String> suggest(String word) {
        if (suggester == null) {
            // The entry cache speeds up repeated suggestions at the cost of memory.
            // releaseSuggestionCache frees it.
            suggester = new Suggester(dictionary).withSuggestibleEntryCache().proceedPastRep();
        }
        try {
            return suggester.suggestWithTimeout(word, SUGGEST_TIMEOUT_MS,
                    () -> { });
        } catch (SuggestionTimeoutException e) {
            List<String> partial = e.getPartialResult();
            // A timeout can occur before any candidate is found, leaving no partial result.
            return partial == null ? List.of() : partial;
        }
    }

    /// Drops the suggester and its entry cache; the next [#suggest] builds a new one.
    void releaseSuggestionCache() {
        suggester = null;
    }
}
