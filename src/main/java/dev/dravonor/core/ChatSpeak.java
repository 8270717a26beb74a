package dev.dravonor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/// Recognizes deliberate chat elongation/laughter and the nearest conventional spellings to test.
final class ChatSpeak {
    private static final int STRETCH = 3;
    private static final int MAX_RUNS = 4;
    /// Common laughter forms, including Hebrew/Arabic onomatopoeia. Matched against the whole word.
    private static final Pattern LAUGH = Pattern.compile(
            "a?(ha){2,}h?|(he){2,}h?|(hi){2,}h?|(ja){2,}j?|(je){2,}j?|(ka){2,}k?"
                    + "|(xd)+|l(o+l+)+|\u05d7{3,}|\u0647{3,}|k{4,}|w{3,}");

    private ChatSpeak() {
    }

    static boolean isLaugh(String word) {
        // Lowercased first, so "HAHA" and "XD" match. Words under three characters are never
        // laughter.
        return word.length() >= STRETCH && LAUGH.matcher(word.toLowerCase(Locale.ROOT)).matches();
    }

    /// Conventional spellings implied by treating each 3+ letter repeated run as either one
    /// letter or a doubled letter: “reallyyyyy” yields both “really” and “reallyy”. Empty when
    /// there is no such run or more than [MAX_RUNS] of them, which bounds the 2^n variants.
    static List<String> unstretched(String word) {
        List<int[]> runs = new ArrayList<>();
        int[] cps = word.codePoints().toArray();
        for (int i = 0; i < cps.length; ) {
            int j = i;
            while (j < cps.length && cps[j] == cps[i]) j++;
            // Only letter runs count, so "!!!" or "111" never produce variants.
            if (j - i >= STRETCH && Character.isLetter(cps[i])) {
                // Going over MAX_RUNS returns nothing, not a partial set.
                if (runs.size() == MAX_RUNS) return List.of();
                runs.add(new int[] {i, j});
            }
            i = j;
        }
        if (runs.isEmpty()) return List.of();
        // Up to 2^4 = 16 variants. For example, "soooo" gives "so" and "soo".
        List<String> out = new ArrayList<>(1 << runs.size());
        for (int mask = 0; mask < (1 << runs.size()); mask++) {
            StringBuilder b = new StringBuilder(word.length());
            int at = 0;
            for (int r = 0; r < runs.size(); r++) {
                int[] run = runs.get(r);
                for (int k = at; k < run[0]; k++) b.appendCodePoint(cps[k]);
                int keep = (mask & (1 << r)) == 0 ? 1 : 2; // this run's bit picks single or doubled
                for (int k = 0; k < keep; k++) b.appendCodePoint(cps[run[0]]);
                at = run[1];
            }
            for (int k = at; k < cps.length; k++) b.appendCodePoint(cps[k]);
            out.add(b.toString());
        }
        return out;
    }
}
