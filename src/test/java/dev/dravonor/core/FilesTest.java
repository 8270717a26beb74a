/*
 * Exercises the on-disk stores Settings, Stats and UserDictionary in a JUnit temporary directory.
 * Each test writes, damages or deletes a file, loads it through the class, then asserts what the
 * class accepts, replaces with a default, refuses or writes back. Stats is given a clock supplier
 * backed by an AtomicReference, so the test fixes which day counts as today and the week of fix
 * counts is predictable.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, stats and the personal dictionary on disk. */
class FilesTest {
    /**
     * JUnit gives each test its own fresh directory, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void firstRunWritesTheDefaults() throws IOException {
        // The folder a/ does not exist yet, so the first load has to create it before writing the
        // defaults.
        Settings settings = new Settings(dir.resolve("a/settings.properties"));
        settings.load();
        assertTrue(settings.firstRun);
        // A second instance on the same path reads the file the first one wrote, which is why
        // firstRun is false here.
        Settings again = new Settings(dir.resolve("a/settings.properties"));
        again.load();
        assertFalse(again.firstRun);
        assertEquals(List.of(Language.EN_US), again.languages);
        // Only the settings file itself is in a/, so writing it leaves no temporary or backup file
        // behind.
        assertEquals(List.of(dir.resolve("a/settings.properties")), Files.list(dir.resolve("a")).toList());
    }

    @Test
    void settingsReadTolerantlyAndRefuseAMalformedFile() throws IOException {
        Path file = dir.resolve("settings.properties");
        // Each line but underlineStyle holds a value that is unusable or padded; the asserts
        // expect every unusable value to fall back to its default, while " Yes " with its spaces
        // and capital is still read as true.
        Files.writeString(file, "enabled=maybe\nlanguages=xx\nautocorrect= Yes \nunderlineStyle=DOTTED\n"
                + "underlineColor=green\nwelcomeTips=9\n");
        Settings settings = new Settings(file);
        settings.load();
        assertTrue(settings.enabled);
        assertTrue(settings.autocorrect);
        assertEquals(List.of(Language.EN_US), settings.languages);
        assertEquals(Settings.UnderlineStyle.DOTTED, settings.underlineStyle);
        assertEquals(Settings.UnderlineColor.RED, settings.underlineColor);
        assertEquals(Settings.WELCOME_TIPS, settings.welcomeTips);

        Files.writeString(file, "enabled=false\nlanguages=\\uZZZZ\n");
        Settings malformed = new Settings(file);
        assertThrows(IOException.class, malformed::load);
        assertTrue(malformed.enabled);
    }

    @Test
    void statsCountTheStreakAndTheWeekAndSaveOnlyNews() throws IOException {
        Path file = dir.resolve("stats.properties");
        // The AtomicReference lets the test control the day that Stats treats as today.
        AtomicReference<LocalDate> today = new AtomicReference<>(LocalDate.of(2026, 3, 10));
        // Negative and non-numeric counters load as 0, and a bestStreak below streak is raised to
        // it (4). Of the fix counts, only the one a day before today lands in the seven-slot week,
        // at index 5, so index 6 is today; the entry nine days back, the one a day ahead and the
        // unparseable key are dropped.
        Files.writeString(file, "wordsChecked=-5\ntyposFixed=abc\nstreak=4\nbestStreak=2\n"
                + "fixes.2026-03-09=3\nfixes.2026-03-01=7\nfixes.2026-03-11=1\nfixes.bad=2\n");
        Stats stats = new Stats(file, today::get);
        stats.load();
        Stats.Snapshot s = stats.snapshot();
        assertEquals(0, s.wordsChecked());
        assertEquals(0, s.typosFixed());
        assertEquals(4, s.bestStreak());
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 3, 0}, s.fixesByDay());

        // With the file gone, its absence after save proves that a Stats with no changes writes
        // nothing.
        Files.delete(file);
        stats.save();
        assertFalse(Files.exists(file), "nothing new, nothing written");
        // Per the asserts below, the first argument adds to wordsChecked (3 + 0 + 2 = 5 on
        // reread), the streak rises from 4 to 5 over these calls, and fixed(2) then fixed(-5)
        // leave typosFixed at 0 rather than below it.
        stats.messageSent(3, 0);
        stats.messageSent(0, 5);
        stats.fixed(2);
        stats.fixed(-5);
        stats.wordAdded();
        s = stats.snapshot();
        assertEquals(5, s.streak());
        assertEquals(0, s.typosFixed());
        // This call resets the streak to 0, yet bestStreak keeps the 5 reached before it.
        stats.messageSent(2, 1);
        assertEquals(0, stats.snapshot().streak());
        assertEquals(5, stats.snapshot().bestStreak());
        stats.save();
        // A fresh instance on the same file shows that save wrote the new counters, including the
        // one wordAdded call.
        Stats reread = new Stats(file, today::get);
        reread.load();
        assertEquals(5, reread.snapshot().wordsChecked());
        assertEquals(1, reread.snapshot().wordsAdded());
    }

    @Test
    void anUnreadableDictionaryIsNeverOverwritten() throws IOException {
        Path file = dir.resolve("custom-words.txt");
        // A directory where the word file should be makes load fail, and add must fail to write
        // too, without replacing the directory or its contents.
        Files.createDirectory(file);
        Files.writeString(file.resolve("keep"), "x");
        UserDictionary dictionary = new UserDictionary(file);
        assertThrows(IOException.class, dictionary::load);
        assertThrows(IOException.class, () -> dictionary.add("word"));
        assertTrue(Files.isDirectory(file));
        // The word still counts for this session, and the lookup ignores case: WORD matches word.
        assertTrue(dictionary.contains("WORD"), "accepted this session all the same");
    }

    @Test
    void dictionaryWordsAreNormalisedAndSavedSorted() throws IOException {
        Path file = dir.resolve("custom-words.txt");
        // A comment line, a capitalised word, a typographic apostrophe and blank lines: load skips
        // comments and blanks, lowercases and turns the curly apostrophe into a straight one.
        Files.writeString(file, "# mine\nZorp\nDon’t\n\n");
        UserDictionary dictionary = new UserDictionary(file);
        dictionary.load();
        assertTrue(dictionary.contains("zorp"));
        assertTrue(dictionary.contains("don't"));
        // add returns false for a word already known in another case and true for a new one.
        assertFalse(dictionary.add("ZORP"));
        assertTrue(dictionary.add("blorp"));
        // Comments aside, the saved file lists the words lowercased and in sorted order.
        assertEquals(List.of("blorp", "don't", "zorp"),
                Files.readAllLines(file).stream().filter(l -> !l.startsWith("#")).toList());
    }

    @Test
    void aWordTaughtDuringAReloadKeepsEverySavedWord() throws Exception {
        Path file = dir.resolve("custom-words.txt");
        // 200,000 words make load slow enough that the add below lands while it is still running;
        // the spin loop waits until load has put in at least one word.
        List<String> saved = java.util.stream.IntStream.range(0, 200_000).mapToObj(i -> "word" + i).toList();
        Files.write(file, saved);
        UserDictionary dictionary = new UserDictionary(file);
        Thread reload = Thread.ofPlatform().start(() -> assertDoesNotThrow(dictionary::load));
        while (dictionary.size() == 0) Thread.onSpinWait();
        dictionary.add("blorp");
        reload.join();
        UserDictionary reread = new UserDictionary(file);
        reread.load();
        // The reread must hold every saved word plus blorp, so the add during the reload lost
        // nothing on either side.
        assertEquals(saved.size() + 1, reread.size());
    }
}
