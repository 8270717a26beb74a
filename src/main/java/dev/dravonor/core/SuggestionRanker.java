package dev.dravonor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Turns Hunspell's raw candidate list into the order shown to the player, using these signals:
 *
 * <ol>
 *   <li><b>Typo distance from the typed word</b> — the primary key.</li>
 *   <li><b>Word frequency</b> — breaks ties among equally-close fixes, when frequency data exists.</li>
 *   <li><b>Hunspell's own order</b> — a small penalty per position.</li>
 *   <li><b>Domain words</b> — a bonus for a single-word candidate the domain predicate accepts.</li>
 * </ol>
 *
 * <p>Splits ("not on") are kept only when every part is a known short word or frequent enough.</p>
 */
public final class SuggestionRanker {

    public static final int MAX_SUGGESTIONS = 5;
    /**
     * One step of typo distance costs 2.0. It takes about 33 frequency points (2.0 / 0.06) to make
     * up for it, so frequency mostly settles ties among equally close candidates.
     */
    private static final double DISTANCE_WEIGHT = 2.0;
    private static final double FREQUENCY_WEIGHT = 0.06;
    /**
     * 0.1 per Hunspell position: ten positions equal half a distance step.
     */
    private static final double ORDER_WEIGHT = 0.1;      // keep Hunspell's order, break close ties
    /**
     * Worth half a distance step, so a domain term one step further away still ties with its
     * neighbour before frequency and order.
     */
    private static final double DOMAIN_BONUS = 1.0;      // a domain term beats its near-miss dictionary neighbours
    /**
     * Frequency-scale threshold for each part longer than two letters in a split.
     */
    private static final int MIN_SPLIT_PART_FREQUENCY = 60;
    /**
     * Because this is a floor, the fix's frequency is never below 75, but a higher real score
     * still applies.
     */
    private static final int CONTRACTION_FREQUENCY = 75; // floor for our own fix so common words can't bury it
    /** The only parts of two letters or fewer that a split may contain. */
    private static final Set<String> SHORT_WORDS = Set.of(
            "a", "i", "an", "as", "at", "be", "by", "do", "go", "he", "if", "in", "is", "it", "me",
            "my", "no", "of", "on", "or", "so", "to", "up", "us", "we");

    /**
     * Typo → contraction map. Keys are the lowercased misspelling without its apostrophe; the
     * value is offered as an extra candidate for English words only.
     */
    private static final Map<String, String> CONTRACTIONS = Map.ofEntries(
            // be / have
            Map.entry("im", "I'm"), Map.entry("ive", "I've"), Map.entry("youre", "you're"),
            Map.entry("theyre", "they're"),
            Map.entry("thats", "that's"), Map.entry("whats", "what's"), Map.entry("wheres", "where's"),
            Map.entry("theres", "there's"), Map.entry("heres", "here's"), Map.entry("whos", "who's"),
            Map.entry("hows", "how's"),
            // negations
            Map.entry("isnt", "isn't"), Map.entry("arent", "aren't"), Map.entry("wasnt", "wasn't"),
            Map.entry("werent", "weren't"), Map.entry("dont", "don't"), Map.entry("doesnt", "doesn't"),
            Map.entry("didnt", "didn't"), Map.entry("cant", "can't"), Map.entry("couldnt", "couldn't"),
            Map.entry("wouldnt", "wouldn't"), Map.entry("shouldnt", "shouldn't"),
            Map.entry("havent", "haven't"), Map.entry("hasnt", "hasn't"), Map.entry("hadnt", "hadn't"),
            Map.entry("aint", "ain't"),
            // have-constructions not already covered above
            Map.entry("youve", "you've"), Map.entry("weve", "we've"), Map.entry("theyve", "they've"),
            // will / would / is
            Map.entry("youll", "you'll"), Map.entry("theyll", "they'll"), Map.entry("itll", "it'll"),
            Map.entry("shes", "she's"), Map.entry("youd", "you'd"), Map.entry("theyd", "they'd"),
            // modals taking have
            Map.entry("wouldve", "would've"), Map.entry("couldve", "could've"),
            Map.entry("shouldve", "should've"),
            // other negations
            Map.entry("mustnt", "mustn't"), Map.entry("neednt", "needn't"));

    private final WordFrequency frequency;
    private final Predicate<String> domainWord; // is this (lowercased) word a domain term?
    private final boolean english; // contraction fixes are English-only

    public SuggestionRanker(WordFrequency frequency) {
        this(frequency, word -> false);
    }

    public SuggestionRanker(WordFrequency frequency, Predicate<String> domainWord) {
        this(frequency, domainWord, true);
    }

    /**
     * {@code domainWord} is called with the lowercased candidate. Contraction fixes are offered
     * only when {@code english} is true.
     */
    public SuggestionRanker(WordFrequency frequency, Predicate<String> domainWord, boolean english) {
        this.frequency = frequency;
        this.domainWord = domainWord;
        this.english = english;
    }

    /** {@code hunspell} is Hunspell's suggestion list, in Hunspell's order. */
    public List<String> rank(String word, List<String> hunspell) {
        // The typographic apostrophe becomes ASCII, so a typed "don’t" compares equal to a "don't"
        // candidate.
        String lowerWord = word.toLowerCase(Locale.ROOT).replace('’', '\'');
        Casing casing = Casing.of(word);

        // Our own fix goes in as an ordinary candidate, ahead of Hunspell's, and is scored like the rest.
        String contraction = english ? CONTRACTIONS.get(lowerWord) : null;

        // Drop exact duplicates (keeping the first) before scoring.
        Set<String> candidates = new LinkedHashSet<>();
        // Added first, it takes index 0 and wins the de-duplication over an identical Hunspell
        // entry.
        if (contraction != null) candidates.add(contraction);
        candidates.addAll(hunspell);
        List<Scored> scored = new ArrayList<>();
        int order = 0;
        for (String candidate : candidates) {
            // The index is taken before any skip, so a dropped candidate still pushes later ones
            // down the order.
            final int index = order++;
            String lowerCandidate = candidate.toLowerCase(Locale.ROOT);
            if (lowerCandidate.equals(lowerWord)) {
                continue; // a candidate that differs only in case is no fix
            }
            if (!keepSplit(candidate)) {
                continue; // a split with a part that isn't a short word or a frequent enough word
            }
            int freq = candidate.equals(contraction) // a curated correction, but not infinitely more frequent
                    ? Math.max(CONTRACTION_FREQUENCY, frequency.score(candidate)) : frequency.score(candidate);
            double distance = TypoDistance.between(lowerWord, lowerCandidate);
            double score = -DISTANCE_WEIGHT * distance
                    - ORDER_WEIGHT * index
                    + (frequency.isEmpty() ? 0 : FREQUENCY_WEIGHT * freq);
            // A domain term outranks dictionary look-alikes — except when the candidate is itself a split,
            // which stays governed by its parts' frequency.
            if (!isSplit(candidate) && domainWord.test(lowerCandidate)) score += DOMAIN_BONUS;
            scored.add(new Scored(candidate, score));
        }
        // Stable sort keeps Hunspell's order on ties.
        scored.sort(Comparator.comparingDouble(Scored::score).reversed());

        Set<String> out = new LinkedHashSet<>();
        for (Scored entry : scored) {
            // Casing is applied after ranking. Candidates that become identical once cased
            // collapse into one, and the limit counts distinct results.
            out.add(casing.apply(entry.text()));
            if (out.size() == MAX_SUGGESTIONS) break;
        }
        return List.copyOf(out);
    }

    /** A split ("not on", "ex-son") is a candidate containing a space or a hyphen. */
    private static boolean isSplit(String candidate) {
        return candidate.indexOf(' ') >= 0 || candidate.indexOf('-') >= 0;
    }

    private boolean keepSplit(String candidate) {
        if (!isSplit(candidate)) return true;
        // Every part of a split or hyphenated candidate has to pass on its own.
        for (String part : candidate.split("[ -]")) {
            // Very short parts must be one of the listed short words.
            if (part.length() <= 2) {
                if (!SHORT_WORDS.contains(part.toLowerCase(Locale.ROOT))) {
                    return false;
                }
                continue;
            }
            // Longer parts must be frequent enough.
            if (frequency.score(part) < MIN_SPLIT_PART_FREQUENCY) {
                return false;
            }
        }
        return true;
    }

    private record Scored(String text, double score) {}

    /** How the typed word was cased, so the ranked suggestions can be cased the same way. */
    enum Casing {
        /** sic — all lowercase. */
        LOWER,
        /** Sic — just the first letter is uppercase. */
        CAPITALIZED,
        /** SIC, SiC and other mixes — the suggestions are offered as found. */
        OTHER;

        static Casing of(String word) {
            // An empty word leaves suggestions unchanged.
            if (word.isEmpty()) return OTHER;
            int first = word.codePointAt(0);
            String rest = word.substring(Character.charCount(first));
            // Digits and other uncased characters count as lowercase here. "Sic" and "I" are
            // CAPITALIZED; "SIC", "SiC" and "1st" are OTHER.
            boolean restLower = rest.equals(rest.toLowerCase(Locale.ROOT));
            if (Character.isLowerCase(first) && restLower) return LOWER;
            if (Character.isUpperCase(first) && restLower) return CAPITALIZED;
            return OTHER;
        }

        /** Capitalizes the suggestion for a CAPITALIZED word; otherwise returns it unchanged. */
        String apply(String suggestion) {
            if (this != CAPITALIZED || suggestion.isEmpty()) return suggestion;
            // Works by code point so a supplementary first letter is uppercased whole, not as half
            // a surrogate pair.
            int first = suggestion.codePointAt(0);
            return new StringBuilder()
                    .appendCodePoint(Character.toUpperCase(first))
                    .append(suggestion, Character.charCount(first), suggestion.length())
                    .toString();
        }
    }
}
