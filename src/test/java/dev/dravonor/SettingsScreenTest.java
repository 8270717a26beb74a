/*
 * Checks the settings screen by opening it with /spellcheck, clicking and hovering widgets at
 * centres worked out from the show output, and confirming both what the screen then shows and what
 * lands in the settings file after the client stops. Coordinates are taken from one show and
 * reused, so each sequence relies on the layout staying put between clicks.
 */
package dev.dravonor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen, played on the stand-in client. */
class SettingsScreenTest {
    @TempDir
    Path dir;

    /**
     * Opens the screen from chat and returns the first show output that has the screen title.
     */
    private static List<String> open(Player p) throws Exception {
        p.send("type /spellcheck", "key enter");
        return p.showUntil(Player.has("[show] screen Chat Spellcheck"));
    }

    @Test
    void chipsToggleButNeverEmptyAndDoneLoadsNewLanguages() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            List<String> shown = open(p);
            String english = Player.centre(shown, "English (US)");
            // English is the only language, so clicking its chip must leave it on, and its tooltip
            // still reads Ready.
            p.send("click " + english, "move " + english);
            p.showUntil(Player.has("[show] tooltip English (US) / Dictionary: SCOWL 2026.02.25 · permissive / Your game language / Ready"));
            String french = Player.centre(shown, "Français");
            // French is switched on but not loaded until Done, as its tooltip states.
            p.send("click " + french, "move " + french);
            p.showUntil(Player.has("[show] tooltip French · Français / Dictionary: Dicollecte · MPL-2.0 / Loads when you press Done"));
            p.send("click " + Player.centre(shown, "Done"));
            p.await("Loaded fr_FR dictionary");
            p.showUntil(Player.has("[show] no screen"));
        }
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("languages=en_US,fr_FR"));
    }

    @Test
    void otherChangesAreSavedAndRechecked() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            open(p);
            // These scroll distances bring the autocorrect and name rows, then the underline style
            // and colour rows, into view.
            p.send("scroll -7");
            List<String> shown = p.showUntil(Player.has("\"Skip names\""));
            p.send("click " + Player.centre(shown, "Autocorrect"), "click " + Player.centre(shown, "Skip names"), "scroll -4");
            shown = p.showUntil(Player.has("\"Blue\""));
            for (String control : List.of("Dotted", "Blue", "Done")) {
                p.send("click " + Player.centre(shown, control));
            }
            p.showUntil(Player.has("[show] no screen"));
            p.send("type hi Zorblax");
            // With name skipping turned off, the capitalised Zorblax is now flagged, showing the
            // changes apply once Done is pressed.
            p.showUntil(Player.has("[show] underline Zorblax"));
        }
        String settings = Files.readString(dir.resolve("config/dravonor/settings.properties"));
        for (String line : List.of("autocorrect=true", "skipNames=false", "underlineStyle=dotted", "underlineColor=blue",
                "languages=en_US")) {
            assertTrue(settings.contains(line), settings);
        }
    }

    @Test
    void scrollsByWheelAndByTabAndOpensTheWordListFolder() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            List<String> shown = open(p);
            assertFalse(Player.has("Open word list folder").test(shown));
            p.send("scroll -20");
            p.showUntil(Player.has("\"Open word list folder\""));
            p.send("scroll 20");
            shown = p.showUntil(Player.has("\"English (US)\""));
            assertFalse(Player.has("Open word list folder").test(shown));
            // After scrolling back to the top, 26 tab presses walk focus down to the folder
            // button, which must come into view marked focused, so moving focus scrolls the list.
            for (int i = 0; i < 26; i++) {
                p.send("key tab");
            }
            p.showUntil(shown2 -> shown2.stream().anyMatch(l -> l.startsWith("[show] widget \"Open word list folder\"")
                    && l.endsWith(" focused")));
            p.send("key enter");
            // Enter on that button asks the host to open the config folder, matched by the path's
            // end.
            p.await("\\[host] open .*config/dravonor$");
        }
    }
}
