package dev.dravonor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Word frequency scores, used to rank corrections against one another: both {@code then} and
 * {@code them} are one keystroke from {@code thn}, and only knowing that one is written far more
 * often settles it.
 * <p>
 * Stored in a plain open-addressed table over a shared character array rather than a
 * {@code HashMap}, to keep a large word list compact.
 */
public final class WordFrequency {
    /** Score for a word the list does not contain. */
    public static final int UNKNOWN = 30;

    /**
     * All words are stored back to back. Word k is chars[offsets[k], offsets[k + 1]).
     */
    private final char[] chars;
    private final int[] offsets;
    private final byte[] scores;
    /**
     * Each slot holds an entry index plus one, so 0 marks an empty slot.
     */
    private final int[] table;

    private WordFrequency(char[] chars, int[] offsets, byte[] scores, int[] table) {
        this.chars = chars;
        this.offsets = offsets;
        this.scores = scores;
        this.table = table;
    }

    /** True if no words were loaded. */
    public boolean isEmpty() { return scores.length == 0; }

    /**
     * A single empty slot makes every find return -1, with a mask of 0.
     */
    public static WordFrequency empty() { return new WordFrequency(new char[0], new int[] {0}, new byte[0], new int[1]); }

    /** Reads lines of {@code word score}; empty lines and lines starting with {@code #} are skipped. */
    public static WordFrequency load(InputStream in) {
        Builder b = new Builder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int space = line.indexOf(' ');
                // Skips lines with no space or that start with one. A malformed score throws
                // NumberFormatException.
                if (space <= 0) continue;
                b.put(line.substring(0, space), Integer.parseInt(line, space + 1, line.length(), 10));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.build();
    }

    /**
     * Frequency band of a corrected phrase. A multi-word correction scores as its rarest word:
     * a phrase is only as plausible as its least likely part, which stops
     * "bear foot" beating "barefoot" merely for being made of two words that are common individually.
     */
    public int score(String phrase) {
        String lower = phrase.toLowerCase(Locale.ROOT).replace('’', '\'');
        if (lower.indexOf(' ') < 0 && lower.indexOf('-') < 0) return lookup(lower);
        int min = Integer.MAX_VALUE;
        for (String part : lower.split("[ -]")) {
            if (!part.isEmpty()) min = Math.min(min, lookup(part));
        }
        // The phrase held only separators.
        return min == Integer.MAX_VALUE ? UNKNOWN : min;
    }

    private int lookup(String word) {
        int index = find(word);
        return index < 0 ? UNKNOWN : scores[index];
    }

    /** The entry index for {@code word}, or {@code -1}, found by linear probing. */
    private int find(String word) {
        int h = hash(word);
        int mask = table.length - 1;
        // This ends because build() always leaves at least one empty slot.
        for (int slot = h & mask; ; slot = (slot + 1) & mask) {
            int entry = table[slot];
            if (entry == 0) return -1;
            if (equalsWord(entry - 1, word)) return entry - 1;
        }
    }

    private boolean equalsWord(int index, String word) {
        int start = offsets[index];
        if (offsets[index + 1] - start != word.length()) return false;
        for (int i = 0; i < word.length(); i++) if (chars[start + i] != word.charAt(i)) return false;
        return true;
    }

    private static int hash(CharSequence s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) h = h * 31 + s.charAt(i);
        // Folds the high bits down, because the mask keeps only low bits. Clearing the sign bit
        // keeps the slot non-negative.
        return ((h ^ (h >>> 16)) * 0x9E3779B9) & Integer.MAX_VALUE;
    }

    /** Collects entries, then sizes and populates the table once the total is known. */
    private static final class Builder {
        private char[] chars = new char[1 << 20];
        private int[] offsets = new int[1 << 17];
        private byte[] scores = new byte[1 << 17];
        private int count, length;

        void put(String word, int score) {
            // count + 2 because this put also writes offsets[count + 1].
            if (count + 2 > offsets.length) {
                offsets = Arrays.copyOf(offsets, offsets.length * 2);
                scores = Arrays.copyOf(scores, scores.length * 2);
            }
            if (length + word.length() > chars.length) {
                chars = Arrays.copyOf(chars, Math.max(chars.length * 2, length + word.length()));
            }
            offsets[count] = length;
            word.getChars(0, word.length(), chars, length);
            length += word.length();
            // Scores are kept within 0..127 to fit a byte.
            scores[count] = (byte) Math.clamp(score, 0, Byte.MAX_VALUE);
            offsets[++count] = length;
        }

        WordFrequency build() {
            // Power-of-two table kept under 70% full for short probe sequences.
            int size = Integer.highestOneBit(Math.max(2, (int) Math.ceil(count / 0.7) - 1)) << 1;
            WordFrequency f = new WordFrequency(
                    Arrays.copyOf(chars, length), Arrays.copyOf(offsets, count + 1), Arrays.copyOf(scores, count), new int[size]);
            int mask = size - 1;
            for (int i = 0; i < count; i++) {
                // If a word repeats, the last entry wins, as a map would.
                String word = new String(f.chars, f.offsets[i], f.offsets[i + 1] - f.offsets[i]);
                int slot = hash(word) & mask;
                while (true) {
                    int entry = f.table[slot];
                    if (entry == 0) { f.table[slot] = i + 1; break; }
                    // The earlier duplicate's characters stay in the arrays but become
                    // unreachable.
                    if (f.equalsWord(entry - 1, word)) { f.table[slot] = i + 1; break; }
                    slot = (slot + 1) & mask;
                }
            }
            return f;
        }
    }
}
