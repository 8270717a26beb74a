package dev.dravonor.core;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

/// Conservative auto-correction policy. Only high-confidence corrections are chosen: typo fixes
/// where the best suggestion is clearly closer or clearly more common than the runner-up, and
/// script-specific repairs such as Hebrew final letters.
public final class Autocorrect {
    /// The strongest automatic transform the checker is allowed to apply without asking.
    public enum Policy {
        /// Typo fixes where the best suggestion clearly beats the runner-up.
        GENERAL,
        /// The single unambiguous expansion for spelled-as-ASCII words such as cafe -> café.
        ACCENTS,
        /// Hebrew spelling where only the final/medial letter form is wrong.
        HEBREW_FINALS,
        /// No safe automatic correction for this language.
        OFF,
        /// Hebrew typos: one final-letter repair, or a single substitution, insertion, deletion or
        /// transposition that yields exactly one Hebrew dictionary entry.
        HEBREW_TYPOS
    }

    /// The auto-correction policy for a language.
    public static Policy policy(Language language) {
        // English variants are checked before the switch, so they all get GENERAL whatever their
        // constant.
        if (language.isEnglish()) return Policy.GENERAL;
        return switch (language) {
            case ES_ES, FR_FR, DE_DE, IT_IT, NL_NL, NB_NO -> Policy.ACCENTS;
            case HE_IL -> Policy.HEBREW_TYPOS;
            default -> Policy.OFF;
        };
    }

    /// Edit-distance ceilings for a general automatic typo fix; longer words get the larger one.
    static final double MAX_DISTANCE_SHORT = 0.6;
    static final double MAX_DISTANCE = 1.0;
    /// At and above this many letters a word may qualify at [#MAX_DISTANCE].
    static final int LONG_WORD = 5;
    /// The closest candidate must beat the runner-up by at least this much.
    static final double DISTANCE_MARGIN = 0.3;
    /// Frequency score margin by which the top word must beat the runner-up when it is not
    /// clearly closer.
    static final int FREQUENCY_MARGIN = 10;
    /// Words shorter than this are never auto-corrected.
    static final int MIN_LENGTH = 3;

    private Autocorrect() {
    }

    /// Auto-corrects [word] to its best suggestion, or empty if no suggestion wins the policy.
    /// [ranked] must be ordered by similarity.
    public static Optional<String> choose(String word, List<String> ranked, WordFrequency frequency) {
        // Length counts code points, not chars. For example, five letters may use MAX_DISTANCE
        // (1.0), while four are held to 0.6.
        double maxDistance = word.codePointCount(0, word.length()) >= LONG_WORD ? MAX_DISTANCE : MAX_DISTANCE_SHORT;
        return choose(word, ranked, frequency, maxDistance, DISTANCE_MARGIN);
    }

    /// [choose] with explicit thresholds.
    static Optional<String> choose(
            String word, List<String> ranked, WordFrequency frequency,
            double maxDistance, double distanceMargin) {
        if (ranked.isEmpty() || word.codePointCount(0, word.length()) < MIN_LENGTH || !isPlainWord(word)) return Optional.empty();
        SuggestionRanker.Casing casing = SuggestionRanker.Casing.of(word);
        // Mixed case is never corrected. Words with no cased letters are not rejected by this
        // check.
        if (casing == SuggestionRanker.Casing.OTHER && hasCasedLetter(word)) return Optional.empty();
        // The typographic apostrophe is folded so it does not count as an edit against
        // ASCII-apostrophe suggestions.
        String lower = word.toLowerCase(Locale.ROOT).replace('’', '\'');
        String best = ranked.getFirst();
        // Multi-word and hyphenated suggestions are never applied automatically.
        if (best.indexOf(' ') >= 0 || best.indexOf('-') >= 0) return Optional.empty();
        double d0 = TypoDistance.between(lower, best.toLowerCase(Locale.ROOT));
        if (d0 > maxDistance) return Optional.empty();
        // With a single suggestion, being within maxDistance is enough.
        if (ranked.size() > 1) {
            String second = ranked.get(1);
            double d1 = TypoDistance.between(lower, second.toLowerCase(Locale.ROOT));
            // Example: d0 = 0.5 and d1 = 0.9 gives 0.4, which is at least 0.3, so it is clearly
            // closer.
            boolean clearlyCloser = d1 - d0 >= distanceMargin;
            // Without frequency data only the distance margin can break a near tie.
            boolean clearlyCommoner = frequency != null
                    && frequency.score(best) - frequency.score(second) >= FREQUENCY_MARGIN;
            if (!clearlyCloser && !clearlyCommoner) return Optional.empty();
        }
        return Optional.of(best);
    }

    private static boolean hasCasedLetter(String word) {
        return word.codePoints()
                .anyMatch(cp -> Character.isUpperCase(cp) || Character.isLowerCase(cp));
    }

    /// Regular Hebrew letters and their final forms, in parallel order: mem, nun, pe, tsadi.
    /// Kaf is not included.
    private static final String HEBREW_REGULAR = "\u05de\u05e0\u05e4\u05e6";
    private static final String HEBREW_FINAL = "\u05dd\u05df\u05e3\u05e5";

    /// Repairs a Hebrew final-letter form error: the last letter uses the regular form although it
    /// should be a word-final form. Returns empty when the last letter has no final form or the
    /// repaired word is also unknown.
    public static Optional<String> hebrewFinalLetter(String word, Predicate<String> isWord) {
        // A one-letter word is never repaired.
        if (word.length() < 2) return Optional.empty();
        int i = HEBREW_REGULAR.indexOf(word.charAt(word.length() - 1));
        if (i < 0) return Optional.empty();
        String fixed = word.substring(0, word.length() - 1) + HEBREW_FINAL.charAt(i);
        return isWord.test(fixed) ? Optional.of(fixed) : Optional.empty();
    }

    /// Hebrew typo corrector: a final-letter repair, or else the single known word reachable by one
    /// substitution, insertion, deletion or adjacent transposition. Returns empty for known,
    /// non-Hebrew, ambiguous, or too short or too long words.
    static Optional<String> hebrewTypo(String word, Predicate<String> isWord) {
        // Only alef through tav, final forms included. Known words and anything with other
        // characters, such as niqqud, are left alone.
        if (word.isEmpty() || !word.chars().allMatch(c -> c >= 0x05D0 && c <= 0x05EA)
                || isWord.test(word)) return Optional.empty();
        Optional<String> finalLetter = hebrewFinalLetter(word, isWord);
        if (finalLetter.isPresent()) return finalLetter;
        // The final-letter repair runs before this bound, so it also applies to words of two to
        // four letters. For n letters the search makes about 55n + 26 dictionary lookups, about
        // 1,786 at 32.
        if (word.length() < 5 || word.length() > 32) return Optional.empty();

        HebrewCandidates candidates = new HebrewCandidates(isWord);
        char[] letters = word.toCharArray();
        char[] edited = letters.clone();
        for (int i = 0; i < letters.length; i++) {
            for (char letter = 0x05D0; letter <= 0x05EA; letter++) {
                if (letter == letters[i]) continue;
                edited[i] = letter;
                // A second distinct hit means the typo is ambiguous, so the search stops with no
                // correction.
                if (candidates.add(new String(edited))) return Optional.empty();
            }
            // Restored so edited equals letters again. The transposition loop below relies on
            // that.
            edited[i] = letters[i];
        }
        char[] inserted = new char[letters.length + 1];
        for (int i = 0; i <= letters.length; i++) {
            System.arraycopy(letters, 0, inserted, 0, i);
            System.arraycopy(letters, i, inserted, i + 1, letters.length - i);
            for (char letter = 0x05D0; letter <= 0x05EA; letter++) {
                // Inserting a copy of the preceding letter gives the same string as inserting it
                // one slot earlier, so it is skipped.
                if (i > 0 && letter == letters[i - 1]) continue;
                inserted[i] = letter;
                if (candidates.add(new String(inserted))) return Optional.empty();
            }
        }
        char[] deleted = new char[letters.length - 1];
        for (int i = 0; i < letters.length; i++) {
            // Deleting any letter of a repeated run gives the same string, so only the run's first
            // letter is deleted.
            if (i == 0 || letters[i] != letters[i - 1]) {
                System.arraycopy(letters, 0, deleted, 0, i);
                System.arraycopy(letters, i + 1, deleted, i, letters.length - i - 1);
                if (candidates.add(new String(deleted))) return Optional.empty();
            }
            // Swapping equal neighbours would give back the word itself.
            if (i + 1 < letters.length && letters[i] != letters[i + 1]) {
                edited[i] = letters[i + 1];
                edited[i + 1] = letters[i];
                if (candidates.add(new String(edited))) return Optional.empty();
                edited[i] = letters[i];
                edited[i + 1] = letters[i + 1];
            }
        }
        // Null, and so empty, when no single edit reached a known word.
        return Optional.ofNullable(candidates.match);
    }

    /// Accepted Hebrew words compare as a set: duplicates from different edits are fine, while a
    /// second distinct answer makes the typo uncorrectable. [#add] returns `true` on such a conflict.
    private static final class HebrewCandidates {
        private final Predicate<String> isWord;
        private String match;

        private HebrewCandidates(Predicate<String> isWord) {
            this.isWord = isWord;
        }

        private boolean add(String candidate) {
            // Repeats of the current match are not looked up again.
            if (!candidate.equals(match) && isWord.test(candidate)) {
                if (match != null) return true;
                match = candidate;
            }
            return false;
        }
    }

    /// The one suggestion in [ranked] that differs from [word] only by the foldings of
    /// [#equivalenceKey], such as a missing accent. Empty when [word] itself contains a folded form
    /// or when several distinct suggestions qualify.
    public static Optional<String> equivalentSpelling(String word, List<String> ranked) {
        if (word.codePointCount(0, word.length()) < 2 || !isPlainWord(word)) return Optional.empty();
        String key = equivalenceKey(word);
        // The word must already be in folded form. "cafe" can map to "café", but "café" is never
        // rewritten to another variant.
        if (!key.equals(word.toLowerCase(Locale.ROOT))) return Optional.empty();
        String found = null;
        for (String s : ranked) {
            if (s.equals(word) || !equivalenceKey(s).equals(key)) continue;
            if (found != null && !found.equals(s)) return Optional.empty();
            found = s;
        }
        return Optional.ofNullable(found);
    }

    /// The canonical form for equivalent spellings: lowercased, with a fixed set of letter foldings
    /// (ß, æ, œ, ø, ł, Arabic alef variants, teh marbuta, alef maksura, tatweel removed), and all
    /// non-spacing marks dropped after canonical decomposition.
    static String equivalenceKey(String word) {
        // These letters have no canonical decomposition, so NFD alone would not fold them. They
        // are mapped before normalizing.
        String lower = word.toLowerCase(Locale.ROOT)
                .replace("ß", "ss").replace("æ", "ae").replace("œ", "oe").replace('ø', 'o')
                .replace('ł', 'l')
                .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
                .replace('\u0671', '\u0627').replace('\u0629', '\u0647').replace('\u0649', '\u064a')
                .replace("\u0640", "");
        StringBuilder out = new StringBuilder(lower.length());
        for (char c : Normalizer.normalize(lower, Normalizer.Form.NFD).toCharArray()) {
            // Example: é decomposes to e plus U+0301, and the mark is dropped. Arabic vowel marks
            // go the same way.
            if (Character.getType(c) != Character.NON_SPACING_MARK) out.append(c);
        }
        return out.toString();
    }

    private static boolean isPlainWord(String word) {
        // Letters, both apostrophe forms and non-spacing marks are allowed, so words with
        // combining accents still count as plain.
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            if (!Character.isLetter(cp) && cp != '\'' && cp != '\u2019'
                    && Character.getType(cp) != Character.NON_SPACING_MARK) return false;
            i += Character.charCount(cp);
        }
        return true;
    }
}
