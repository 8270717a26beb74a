/*
 * Runs the whole checker through SpellService, with dictionaries read from the test classpath
 * under /assets/dravonor/. One English, Spanish and Hebrew service is started for the class and
 * shared; tests that change languages, the user dictionary or declined fixes, or need another
 * language set, start their own in the per-test directory and close it. start loads in the
 * background, so started polls isReady, and several calls return futures that the tests wait on
 * with get.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine through SpellService, over the dictionaries the build bundles. */
class SpellServiceTest {
    private static SpellService shared;

    @TempDir
    Path dir;

    /**
     * Builds Settings and UserDictionary in dir, sets the chosen languages, starts the service and
     * polls isReady every 20 ms for up to 60 s (60_000_000_000 ns), failing with an AssertionError
     * instead of hanging.
     */
    static SpellService started(Path dir, Language... languages) throws Exception {
        Settings settings = new Settings(dir.resolve("settings.properties"));
        settings.languages = List.of(languages);
        UserDictionary dictionary = new UserDictionary(dir.resolve("custom-words.txt"));
        SpellService service = new SpellService(settings, dictionary,
                name -> SpellServiceTest.class.getResourceAsStream("/assets/dravonor/" + name));
        service.start();
        long end = System.nanoTime() + 60_000_000_000L;
        while (!service.isReady()) {
            if (System.nanoTime() > end) throw new AssertionError("dictionaries did not load");
            Thread.sleep(20);
        }
        return service;
    }

    @BeforeAll
    static void load() throws Exception {
        // A temp dir from Files, because a static method cannot reach the per-test @TempDir field.
        shared = started(Files.createTempDirectory("engine"), Language.EN_US, Language.ES_ES, Language.HE_IL);
    }

    private static List<String> flagged(SpellService service, String text) {
        // Checks the text with alex on the allow-list and keeps only the flagged words' text, in
        // order.
        return service.check(text, Set.of("alex"), 1).misspellings().stream().map(Misspelling::word).toList();
    }

    @Test
    void flagsTyposAndLeavesNamesScriptsChatSpeakAndAllowListAlone() {
        // Only havv is flagged: the possessive, the stretched sooo, the laughter, the capitalised
        // name, the allow-listed alex and the Cyrillic word all pass.
        assertEquals(List.of("havv"), flagged(shared, "i havv a creeper's sword sooo hahaha hi Steve and alex привет"));
        assertEquals(List.of(), flagged(shared, "gg noob, afk brb"));
        // A capitalised unknown word at the start of the text is flagged, where Steve in
        // mid-sentence was not.
        assertEquals(List.of("Zorblax"), flagged(shared, "Zorblax is here"));
    }

    @Test
    void judgesEachWordByTheLanguagesOfItsScript() {
        // The Hebrew typo is flagged by the Hebrew dictionary; the English word beside it by English.
        assertEquals(List.of("שגיעה", "teh"), flagged(shared, "שלום שגיעה teh"));
    }

    @Test
    void mergesSuggestionsAcrossLanguages() throws Exception {
        // A separate folder keeps this English and German service's files apart from the other
        // tests using dir.
        Path other = Files.createDirectory(dir.resolve("de"));
        SpellService service = started(other, Language.EN_US, Language.DE_DE);
        List<String> merged = service.computeSuggestionsForTest("freind").get();
        assertTrue(merged.containsAll(List.of("friend", "freund")), merged.toString());
        service.close();
    }

    @Test
    void autocorrectsOnlyConfidentFixesUnderEachLanguagesPolicy() throws Exception {
        // One language each: English by a clear winner, Spanish by an accent, Hebrew by a
        // last-letter change and by a typo fix.
        assertEquals(Optional.of("receive"), shared.autocorrection("recieve").get());
        assertEquals(Optional.of("canción"), shared.autocorrection("cancion").get());
        assertEquals(Optional.of("שלום"), shared.autocorrection("שלומ").get());
        assertEquals(Optional.of("אפליקציה"), shared.autocorrection("אפלקיציה").get());
        // Two Hebrew words are one edit away: too ambiguous to fix.
        assertEquals(Optional.empty(), shared.autocorrection("שגיעה").get());
    }

    @Test
    void ranksAndAutocorrectsEnglishByTheBundledWordFrequencies() throws Exception {
        SpellService english = started(dir, Language.EN_US);
        assertEquals("friend", english.computeSuggestionsForTest("frend").get().getFirst());
        // sould is fixed to would through the bundled frequencies, not left ambiguous among its
        // near words.
        assertEquals(Optional.of("would"), english.autocorrection("sould").get());
        english.close();
    }

    @Test
    void aDeclinedFixIsNotOfferedAgain() throws Exception {
        SpellService service = started(dir, Language.EN_US);
        assertEquals(Optional.of("receive"), service.autocorrection("recieve").get());
        // After a decline, the same word gets no fix from this service any more.
        service.declineAutocorrection("recieve");
        assertEquals(Optional.empty(), service.autocorrection("recieve").get());
        service.close();
    }

    @Test
    void ignoreAddAndRemoveChangeWhatIsAccepted() throws Exception {
        SpellService service = started(dir, Language.EN_US);
        service.ignore("blorp");
        // An ignored word passes at once; zorp stays flagged until it is added.
        assertEquals(List.of("zorp"), flagged(service, "blorp zorp"));
        // The add is written to custom-words.txt, and removing it twice gives true then false,
        // after which zorp is flagged again.
        assertTrue(service.addToDictionary("zorp").get());
        assertEquals(List.of(), flagged(service, "blorp zorp"));
        assertTrue(Files.readString(dir.resolve("custom-words.txt")).contains("zorp"));
        assertTrue(service.removeFromDictionary("zorp").get());
        assertFalse(service.removeFromDictionary("zorp").get());
        assertEquals(List.of("zorp"), flagged(service, "blorp zorp"));
        service.close();
    }

    @Test
    void setLanguagesLoadsTheNewSetAndSavesIt() throws Exception {
        SpellService service = started(dir, Language.EN_US);
        // The duplicate ES_ES collapses to one entry; once the future completes, Spanish is READY,
        // English INACTIVE, hola passes while teh is flagged, and the settings file holds the new
        // list.
        service.setLanguages(List.of(Language.ES_ES, Language.ES_ES)).get();
        assertEquals(List.of(Language.ES_ES), service.settings().languages);
        assertEquals(SpellService.Status.READY, service.status(Language.ES_ES));
        assertEquals(SpellService.Status.INACTIVE, service.status(Language.EN_US));
        assertEquals(List.of("teh"), flagged(service, "hola teh"));
        assertTrue(Files.readString(dir.resolve("settings.properties")).contains("languages=es_ES"));
        service.close();
    }
}
