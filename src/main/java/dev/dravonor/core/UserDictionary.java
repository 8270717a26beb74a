package dev.dravonor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Words the player has taught the linter to accept, one per line.
 * <p>
 * Normalization must match the speller's dictionary, or a taught word stays flagged, so words go
 * through {@link SpellService#lookupForm}.
 */
public final class UserDictionary {
    private final Path file;
    /**
     * A concurrent set lets contains run without the lock that add and remove take.
     */
    private final Set<String> words = ConcurrentHashMap.newKeySet();

    /**
     * Non-null when {@link #load()} could not read the existing file; {@link #save()} then refuses to
     * write, because doing so would replace the player's words with this session's empty set.
     */
    private volatile IOException unreadable;

    public UserDictionary(Path file) { this.file = file; }

    /** The key a word is stored and looked up under: its {@link SpellService#lookupForm lookup form}, case-folded. */
    public static String normalize(String word) {
        // Both apostrophe forms fold to ', and Locale.ROOT keeps case folding the same in every
        // locale.
        return SpellService.lookupForm(word).replace('’', '\'').toLowerCase(Locale.ROOT);
    }

    /** Reloads from disk, replacing anything loaded before. */
    public synchronized void load() throws IOException {
        // Cleared before reading, so a failed read leaves an empty set with save() blocked.
        words.clear();
        unreadable = null;
        // A missing file is a fresh, empty dictionary; the first save creates it.
        if (!Files.exists(file)) return;
        String text;
        try {
            text = TextFiles.read(file);
        } catch (IOException e) {
            // Refuse to let save() persist the emptiness this leaves behind, which would destroy
            // the file the next time anything tried to teach the linter a word.
            unreadable = e;
            throw e;
        }
        for (String line : text.split("\\R")) {
            String w = line.strip();
            // Lines are normalised on load, so hand-edited capitals or ’ still match.
            if (!w.isEmpty() && !w.startsWith("#")) words.add(normalize(w));
        }
    }

    public boolean contains(String word) { return words.contains(normalize(word)); }

    public int size() { return words.size(); }

    /** @return true if the word was not already present. */
    public synchronized boolean add(String word) throws IOException {
        // If save() throws, the word stays in memory but not on disk.
        boolean added = words.add(normalize(word));
        if (added) save();
        return added;
    }

    public synchronized boolean remove(String word) throws IOException {
        boolean removed = words.remove(normalize(word));
        if (removed) save();
        return removed;
    }

    private void save() throws IOException {
        // Without this, a file that failed to read still looks empty here, and teaching the linter a
        // single word would overwrite every word the player had already saved.
        if (unreadable != null)
            throw new IOException("Not overwriting " + file + ", which could not be read", unreadable);
        StringBuilder b = new StringBuilder("# Chat Spellcheck custom dictionary: one word per line, case-insensitive.\n");
        // Sorted, so the file's order is stable from one save to the next.
        for (String w : new TreeSet<>(words)) b.append(w).append('\n');
        TextFiles.writeAtomically(file, b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
