package dev.dravonor.core;

import java.util.ArrayList;
import java.util.List;

/// A completed spellcheck pass for a specific text + spellcheck generation. Immutable.
///
/// @param text           the exact string this result describes
/// @param generation     the spellcheck generation this result belongs to
/// @param misspellings   the misspelling spans found in [#text]
public record CheckResult(String text, long generation, List<Misspelling> misspellings) {
    public CheckResult {
        // The copy makes the record immutable even if the caller's list changes later. It also
        // rejects null entries.
        misspellings = List.copyOf(misspellings);
    }

    /// The result for empty input.
    public static CheckResult empty() {
        // Generation -1 marks a result that belongs to no real pass.
        return new CheckResult("", -1, List.of());
    }

    /// Maps the spans of this result onto [current], treating the difference from [#text] as one
    /// edit between their common prefix and suffix. Spans before the edit keep their place and
    /// spans after it shift by the length change; a span touching the edit, or that no longer
    /// matches its characters, is dropped.
    public List<Misspelling> remapTo(String current) {
        if (current.equals(text)) return misspellings;
        int oldLen = text.length();
        int newLen = current.length();
        int prefix = 0;
        int maxPrefix = Math.min(oldLen, newLen);
        while (prefix < maxPrefix && text.charAt(prefix) == current.charAt(prefix)) prefix++;
        int suffix = 0;
        // The suffix is capped so it never overlaps the prefix. For "aa" to "aaa" the prefix is 2
        // and the suffix 0.
        int maxSuffix = Math.min(oldLen, newLen) - prefix;
        while (suffix < maxSuffix
                && text.charAt(oldLen - 1 - suffix) == current.charAt(newLen - 1 - suffix)) suffix++;
        int oldChangeEnd = oldLen - suffix;
        int delta = newLen - oldLen;
        List<Misspelling> out = new ArrayList<>(misspellings.size());
        for (Misspelling m : misspellings) {
            Misspelling mapped = null;
            // Example: "helo wrld" to "hello wrld" gives prefix 3, oldChangeEnd 3 and delta 1. A
            // span starting at 5 moves to 6, and a span reaching 3 is dropped.
            if (m.end() < prefix) {
                mapped = m;
            } else if (m.start() > oldChangeEnd) {
                mapped = m.shift(delta);
            }
            // The character check drops spans whose text no longer lines up after mapping.
            if (mapped != null && mapped.matches(current)) out.add(mapped);
        }
        return out;
    }
}
