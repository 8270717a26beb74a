package dev.dravonor.core;

import java.util.Optional;

/**
 * Replacing one flagged word in a line of text, provided the flag still matches the text and the
 * result stays within a length cap.
 */
public final class WordReplacement {
    private WordReplacement() {}

    /** A replacement made to a line, kept so a later offset can be mapped across it. */
    public record Edit(String text, Misspelling target, String replacement) {
        /**
         * Where an offset measured against the text before this edit lands in the text after it.
         * At or before the replaced word nothing moved; at or after its end the text shifted by the
         * length difference; <em>inside</em> it the offset is kept, clamped to the end of the
         * replacement.
         */
        public int map(int position) {
            // An offset exactly at the start stays put.
            if (position <= target.start()) return position;
            // Example: "thn cat" to "then cat" moves offset 7 to 8.
            if (position >= target.end()) return position + replacement.length() - target.word().length();
            // An offset inside the word keeps its distance from the start, but never past the
            // replacement's end.
            return target.start() + Math.min(position - target.start(), replacement.length());
        }
    }

    /** Empty when the flag is stale or the rewritten line would be longer than {@code maxLength}. */
    public static Optional<Edit> apply(String text, Misspelling target, String replacement, int maxLength) {
        if (!target.matches(text)) return Optional.empty();
        String result = text.substring(0, target.start()) + replacement + text.substring(target.end());
        // Measured in UTF-16 chars on the finished line.
        if (result.length() > maxLength) return Optional.empty();
        return Optional.of(new Edit(result, target, replacement));
    }
}
