package dev.dravonor.core;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Small, local-only usage numbers — words checked, typos fixed, words added, the message streak and the
 * last week's fixes per day. They are written only to a local file (see {@link #save}); deleting the file
 * resets them.
 *
 * <p>It records only COUNTS and a per-day tally — never sent text and never which words you add.
 *
 * <p>Time comes in as a {@link Supplier} (the per-day tally is keyed by {@link LocalDate}), and the file is
 * plain {@link Properties}. A null {@code file} (see {@link #inMemory}) keeps it purely in memory.
 */
public final class Stats {

    /** How many days the tally covers — today plus the six before it. */
    public static final int DAYS = 7;

    private final Path file; // null = in-memory only
    private final Supplier<LocalDate> today;

    // Read and written only through the synchronized methods below.
    private long wordsChecked;
    private long typosFixed;
    private long wordsAdded;
    private int streak;
    private int bestStreak;
    private final TreeMap<LocalDate, Integer> fixesByDay = new TreeMap<>();

    // This launch only — not persisted.
    private long sessionWords;
    private long sessionFixes;

    /** True when something changed since the last {@link #save}, so we only write when there's news. */
    private boolean dirty;

    public Stats(Path file) {
        this(file, LocalDate::now);
    }

    Stats(Path file, Supplier<LocalDate> today) {
        this.file = file;
        this.today = today;
    }

    /** Counts only for this launch and never touches disk. */
    public static Stats inMemory() {
        return new Stats(null);
    }

    /** Restores the lifetime counters and the last week's tally, if a file exists; a malformed file throws. */
    public synchronized void load() throws IOException {
        if (file == null || !Files.exists(file)) return; // in-memory, or no file yet → start at zero
        Properties p = new Properties();
        try { p.load(new StringReader(TextFiles.read(file))); }
        catch (IllegalArgumentException e) { throw new IOException("Malformed stats file " + file + ": " + e.getMessage(), e); }
        wordsChecked = number(p, "wordsChecked");
        typosFixed = number(p, "typosFixed");
        wordsAdded = number(p, "wordsAdded");
        // Clamps before the cast so a huge stored value becomes Integer.MAX_VALUE rather than
        // wrapping to a negative streak.
        streak = (int) Math.min(Integer.MAX_VALUE, number(p, "streak"));
        // The loaded bestStreak never falls behind the current streak.
        bestStreak = (int) Math.max(streak, Math.min(Integer.MAX_VALUE, number(p, "bestStreak")));
        fixesByDay.clear();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("fixes.")) continue;
            // substring(6) strips the six-character "fixes." prefix, leaving the ISO date
            // LocalDate.parse expects.
            try { fixesByDay.put(LocalDate.parse(key.substring(6)), (int) Math.min(Integer.MAX_VALUE, number(p, key))); }
            catch (DateTimeParseException ignored) { } // one mangled date loses a day, never the file
        }
        // Entries from the file that fall outside today's window are dropped here, including
        // future-dated ones.
        trimDays();
    }

    // A tolerant counter read: anything missing, mangled or negative is zero.
    private static long number(Properties p, String key) {
        // "-5", "abc" and a missing key all read as 0.
        try { return Math.max(0, Long.parseLong(p.getProperty(key, "0").strip())); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Writes the counters and the last week atomically, but only when something happened since the last save. */
    public void save() throws IOException {
        Properties p = new Properties();
        synchronized (this) {
            // Dirty is cleared while the snapshot is taken under the lock. A change made during
            // the disk write sets it again, so the next save picks it up.
            if (!dirty || file == null) return;
            dirty = false;
            p.setProperty("wordsChecked", Long.toString(wordsChecked));
            p.setProperty("typosFixed", Long.toString(typosFixed));
            p.setProperty("wordsAdded", Long.toString(wordsAdded));
            p.setProperty("streak", Integer.toString(streak));
            p.setProperty("bestStreak", Integer.toString(bestStreak));
            fixesByDay.forEach((day, count) -> p.setProperty("fixes." + day, Integer.toString(count)));
        }
        // Formatting and writing happen outside the lock, so counting threads aren't held up by
        // disk I/O.
        StringWriter writer = new StringWriter();
        p.store(writer, "Chat Spellcheck stats. Only kept on this computer; delete this file to reset them.");
        try { TextFiles.writeAtomically(file, writer.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (IOException e) {
            // The snapshot never reached the disk: mark it unsaved so the next save tries again
            // instead of wrongly believing the file is current.
            synchronized (this) { dirty = true; }
            throw e;
        }
    }

    /** A message was sent: [words] of it checked, [typos] left behind. */
    public synchronized void messageSent(int words, int typos) {
        // A message with no checked words leaves everything untouched, including the streak,
        // whatever the typo count.
        if (words <= 0) return; // nothing was checked
        wordsChecked += words;
        sessionWords += words;
        // A perfect message grows the streak; any remaining typo breaks it. bestStreak only ever climbs.
        streak = typos == 0 ? streak + 1 : 0;
        bestStreak = Math.max(bestStreak, streak);
        dirty = true;
    }

    /** [delta] typos were fixed just now (negative to take fixes back). */
    public synchronized void fixed(int delta) {
        // Taking back more fixes than were counted stops at 0 instead of going negative.
        typosFixed = Math.max(0, typosFixed + delta);
        sessionFixes = Math.max(0, sessionFixes + delta);
        // The day tally is clamped too, so a negative delta can never leave a negative day.
        fixesByDay.put(today.get(), Math.max(0, fixesByDay.getOrDefault(today.get(), 0) + delta));
        trimDays();
        dirty = true;
    }

    /** A word joined the personal dictionary. */
    public synchronized void wordAdded() {
        wordsAdded++;
        dirty = true;
    }

    /** Drops anything outside the last week, so the per-day map can never grow. */
    private void trimDays() {
        // DAYS - 1 = 6, so the window runs from six days ago through today inclusive: seven days.
        LocalDate first = today.get().minusDays(DAYS - 1L);
        fixesByDay.headMap(first).clear();
        // A clock set into the future must not keep tomorrow's tallies around forever.
        fixesByDay.tailMap(today.get(), false).clear();
    }

    /** The numbers: lifetime totals, this launch, and the last week oldest-first. */
    public synchronized Snapshot snapshot() {
        // Trimming first guarantees every key lies in first..today, so each index below is 0..6.
        // Days with no entry stay 0.
        trimDays();
        int[] days = new int[DAYS];
        LocalDate first = today.get().minusDays(DAYS - 1L);
        for (Map.Entry<LocalDate, Integer> e : fixesByDay.entrySet()) {
            // A day equal to first lands in slot 0, and today lands in slot 6.
            days[(int) (e.getKey().toEpochDay() - first.toEpochDay())] = e.getValue();
        }
        return new Snapshot(wordsChecked, typosFixed, wordsAdded, streak, bestStreak,
                sessionWords, sessionFixes, days);
    }

    /**
     * fixesByDay is a fresh array on every snapshot() call.
     */
    public record Snapshot(long wordsChecked, long typosFixed, long wordsAdded, int streak, int bestStreak,
                           long sessionWords, long sessionFixes, int[] fixesByDay) {}
}
