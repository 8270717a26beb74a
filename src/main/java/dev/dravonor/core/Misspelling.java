package dev.dravonor.core;

/**
 * An unknown word in a draft, found as a character range. The word is kept so
 * {@link #matches} can verify a span later.
 */
public record Misspelling(int start, int end, String word) {
    public Misspelling {
        // The word must be exactly as long as the span, so empty spans are rejected. A null word
        // throws NullPointerException here.
        if (start < 0 || end <= start || word.length() != end - start) {
            throw new IllegalArgumentException("Bad span " + start + ".." + end + " for '" + word + "'");
        }
    }

    /**
     * Whether {@code index} falls on this error, counting the character just past it — a word
     * is still "that word" from its trailing space until you type the next letter.
     */
    public boolean contains(int index) {
        // The end is inclusive: a span 4..7 answers true for every index from 4 through 7.
        return index >= start && index <= end;
    }

    /** Whether this span still covers the word the checker thought it covered. */
    public boolean matches(String text) {
        // A span 4..7 for "teh" needs text at least 7 chars long, and "teh" must still sit at
        // index 4.
        return end <= text.length() && text.regionMatches(start, word, 0, word.length());
    }

    /** The same error starting {@code delta} characters earlier or later. */
    Misspelling shift(int delta) {
        return new Misspelling(start + delta, end + delta, word);
    }
}
