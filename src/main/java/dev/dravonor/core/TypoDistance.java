package dev.dravonor.core;

import java.text.Normalizer;
import java.util.Arrays;

/** Compares words in the ways people actually mistype: dropped, swapped, doubled, and neighbouring-key substitutions. */
final class TypoDistance {
    private TypoDistance() {}

    /**
     * Edit costs, in units of one full edit: dropping or inserting a doubled letter ({@code helllo})
     * costs half of dropping a single one, and swapping adjacent letters ({@code teh}) or
     * substituting vowels, neighbouring keys or same-base letters costs less than a random-letter
     * substitution.
     */
    private static final double FULL = 1.0;
    private static final double CHEAP_SUBSTITUTION = 0.6;
    private static final double TRANSPOSITION = 0.6;
    private static final double DOUBLED_LETTER = 0.5;
    private static final double APOSTROPHE = 0.3;
    private static final double SAME_BASE_LETTER = 0.3;

    /** Hebrew final (sofit) letters, each followed by its base form in the adjacent code point. */
    private static final String HEBREW_FINALS = "\u05da\u05db\u05dd\u05de\u05df\u05e0\u05e3\u05e4\u05e5\u05e6";

    /** Rows of a QWERTY keyboard, top to bottom. */
    private static final String[] QWERTY_ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};

    // Reused dynamic-programming rows, one set per thread, so each comparison doesn't allocate.
    private static final ThreadLocal<double[][]> ROWS = ThreadLocal.withInitial(() -> new double[3][32]);

    /**
     * Weighted edit distance over UTF-16 chars. After the ß rewrite, "straße" and "strasse" are at
     * distance 0.
     */
    static double between(String a, String b) {
        // Treat ß as ss.
        a = a.replace("ß", "ss");
        b = b.replace("ß", "ss");
        int n = a.length();
        int m = b.length();
        // Deletion/insertion costs per character: doubled letters and apostrophes are cheap,
        // everything else is a full edit. Precomputed so the quadratic DP below doesn't re-probe strings.
        double[] indelA = indelCosts(a);
        double[] indelB = indelCosts(b);
        char[] baseA = baseLetters(a);
        char[] baseB = baseLetters(b);

        // Needs two previous rows for the transposition term, not just the one.
        double[][] rows = ROWS.get();
        // Rows only grow, at least doubling. Old contents are never copied because every row read
        // has been written in this call.
        if (rows[0].length < m + 1) {
            rows = new double[3][Math.max(m + 1, rows[0].length * 2)];
            ROWS.set(rows);
        }
        // prev2 is first read at i = 2, when it holds the initial row, so values left from an
        // earlier call are never used.
        double[] prev2 = rows[0];
        double[] prev = rows[1];
        double[] cur = rows[2];
        prev[0] = 0;
        // Row 0 is the cost of inserting each prefix of b.
        for (int j = 1; j <= m; j++) prev[j] = prev[j - 1] + indelB[j - 1];

        for (int i = 1; i <= n; i++) {
            char ca = a.charAt(i - 1);
            cur[0] = prev[0] + indelA[i - 1];
            for (int j = 1; j <= m; j++) {
                char cb = b.charAt(j - 1);
                // substitution, dropping a's char i, dropping b's char j
                double best = prev[j - 1] + substitutionCost(ca, cb, baseA[i - 1], baseB[j - 1]);
                best = Math.min(best, prev[j] + indelA[i - 1]);
                best = Math.min(best, cur[j - 1] + indelB[j - 1]);
                // a char swap ("teh" -> "the") is one shared edit per adjacent pair that differs,
                // not two substitutions.
                if (i > 1 && j > 1 && ca == b.charAt(j - 2) && a.charAt(i - 2) == cb && ca != cb) {
                    best = Math.min(best, prev2[j - 2] + TRANSPOSITION);
                }
                cur[j] = best;
            }
            // Rotate the rows. After the loop prev is row n. With an empty a, prev[m] is the
            // summed insertion cost of b.
            double[] t = prev2; prev2 = prev; prev = cur; cur = t;
        }
        return prev[m];
    }

    private static double[] indelCosts(String s) {
        double[] out = new double[s.length()];
        for (int i = 0; i < out.length; i++) out[i] = indelCost(s, i);
        return out;
    }

    private static char[] baseLetters(String s) {
        char[] out = new char[s.length()];
        for (int i = 0; i < out.length; i++) out[i] = baseLetter(s.charAt(i));
        return out;
    }

    private static double indelCost(String s, int i) {
        char c = s.charAt(i);
        if (c == '\'') return APOSTROPHE;
        // Every letter in a run is cheap: "helllo" to "hello" costs 0.5.
        boolean doubled = (i > 0 && s.charAt(i - 1) == c) || (i + 1 < s.length() && s.charAt(i + 1) == c);
        return doubled ? DOUBLED_LETTER : FULL;
    }

    private static double substitutionCost(char a, char b, char baseA, char baseB) {
        if (a == b) return 0;
        // Two characters that strip to the same base letter ("é"/"e", final Hebrew "ץ"/"צ") are
        // the cheapest substitution.
        if (baseA == baseB) return SAME_BASE_LETTER;
        // Swapping two vowels, or two keys that sit next to one another on the keyboard, is a
        // likely slip. Anything else is a full edit.
        if ((isVowel(a) && isVowel(b)) || adjacentKeys(a, b)) return CHEAP_SUBSTITUTION;
        return FULL;
    }

    /** Maps Hebrew final forms to their base letters and strips combining marks from other non-ASCII characters. */
    private static char baseLetter(char c) {
        int sofit = HEBREW_FINALS.indexOf(c);
        // Finals sit at even indices with their base right after. Setting the low bit maps index 0
        // to 1, and a base letter at an odd index maps to itself.
        if (sofit >= 0) return HEBREW_FINALS.charAt(sofit | 1);
        if (c < 0x80) return c; // all of ASCII is its own base: no need to invoke Normalizer
        // Strip combining marks: é -> e.
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        // A character with no decomposition comes back unchanged.
        return decomposed.charAt(0);
    }

    private static boolean isVowel(char c) {
        // Lowercase ASCII only, y included.
        return "aeiouy".indexOf(c) >= 0;
    }

    /** ASCII character → row and column on the QWERTY layout; the row is -1 when not on a key. */
    private static final byte[] KEY_ROW = new byte[128];
    private static final byte[] KEY_COL = new byte[128];
    static {
        Arrays.fill(KEY_ROW, (byte) -1);
        for (int row = 0; row < QWERTY_ROWS.length; row++)
            for (int col = 0; col < QWERTY_ROWS[row].length(); col++) {
                char c = QWERTY_ROWS[row].charAt(col);
                KEY_ROW[c] = (byte) row;
                KEY_COL[c] = (byte) col;
            }
    }

    /** Physically adjacent on a US QWERTY layout. Characters outside the layout never match. */
    static boolean adjacentKeys(char a, char b) {
        // Guards the 128-entry tables.
        if (a >= 128 || b >= 128 || KEY_ROW[a] < 0 || KEY_ROW[b] < 0) return false;
        int dRow = KEY_ROW[b] - KEY_ROW[a];
        int ca = KEY_COL[a], cb = KEY_COL[b];
        if (dRow == 0) return Math.abs(cb - ca) == 1;
        // Example: 'e' (row 1, col 2) is adjacent below to 'd' (col 2) and 's' (col 1).
        if (dRow == 1) return cb == ca || cb == ca - 1;   // staggered: the key below half-overlaps
        if (dRow == -1) return cb == ca || cb == ca + 1;
        return false;
    }
}
