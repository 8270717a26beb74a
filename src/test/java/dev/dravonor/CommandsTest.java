/*
 * Checks startup language choice, settings-file handling, the /spellcheck commands and the
 * mod-menu hook by running a real client on a temporary folder, typing commands into chat and
 * matching the printed feedback, error, completion and log lines. Changes the commands make are
 * confirmed by reading the settings or word-list file after the client has stopped, and a file
 * written before start seeds what the client reads on startup.
 */
package dev.dravonor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dravonor.client.ModMenuIntegration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, the /spellcheck commands and Mod Menu, played on the stand-in client. */
class CommandsTest {
    @TempDir
    Path dir;

    /**
     * The two driver lines that type a chat command and send it with Enter.
     */
    private static String[] command(String text) {
        return new String[] {"type " + text, "key enter"};
    }

    @Test
    void firstRunPicksLanguagesFromTheGameLanguageAndStopsCleanly() throws Exception {
        // No settings file exists, so the test expects the game language in options.txt, de_de, to
        // pick German, with English alongside it.
        Files.writeString(dir.resolve("options.txt"), "fov:70\nlang:de_de\n");
        try (Player p = Player.start(dir, "de_DE", "en_US")) {
            p.send(command("/spellcheck status"));
            p.await("\\[feedback] Spellcheck: on · languages: Deutsch, English \\(US\\) · custom words: 0");
            // Registry words are accepted once the client has started.
            p.send("type nimm den glowstone und netherrack");
            p.send("wait 1200");
            assertFalse(Player.has("[show] underline ").test(p.show()));
        }
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("languages=de_DE,en_US"));
    }

    @Test
    void aMalformedSettingsFileKeepsTheDefaultsAndIsLogged() throws Exception {
        Files.createDirectories(dir.resolve("config/dravonor"));
        Files.writeString(dir.resolve("config/dravonor/settings.properties"), "enabled=false\nlanguages=\\uZZZZ\n");
        // Even with a French game language, the fallback here is the default English (US), not a
        // first-run pick.
        Files.writeString(dir.resolve("options.txt"), "lang:fr_fr\n");
        // The constructor is used instead of start because the warning must be awaited before the
        // dictionary line; await only searches forward from the last match.
        try (Player p = new Player(dir)) {
            p.await("Could not read .*settings.properties; using default settings");
            p.await("Loaded en_US dictionary");
            p.send(command("/spellcheck status"));
            p.await("Spellcheck: on · languages: English \\(US\\)");
        }
    }

    @Test
    void statusAndOnOffAreSaved() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            p.send(command("/spellcheck off"));
            p.await("\\[feedback] Spellcheck is off");
            p.send(command("/spellcheck status"));
            // While off, status ends with the message-commands setting.
            p.await("\\[feedback] Spellcheck: off · languages: English \\(US\\) · custom words: 0 · message commands: off");
            p.send(command("/spellcheck on"));
            p.await("\\[feedback] Spellcheck is on");
            p.send(command("/spellcheck status"));
            p.await("Spellcheck: on ·");
        }
        // The last command was on, so the saved file holds enabled=true.
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("enabled=true"));
    }

    @Test
    void languageTakesCommasOrSpacesAndRefusesUnknownCodes() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // The trailing $ checks the whole list, which includes codes not starting with e, such
            // as da_DK and ar.
            p.send("complete /spellcheck language e");
            p.await("\\[complete] en_US en_GB en_CA en_AU da_DK nl_NL fr_FR de_DE de_CH it_IT nb_NO es_ES he_IL ar$");
            // Both unknown codes are refused together, in the order typed.
            p.send(command("/spellcheck language xx, yy"));
            p.await("\\[error] Unknown language: xx, yy");
            // Commas and spaces mix freely; short codes expand to the region codes seen in the
            // saved file, and the new dictionary loads without a restart.
            p.send(command("/spellcheck language fr, de es"));
            p.await("\\[feedback] Spellcheck languages: Français, Deutsch, Español");
            p.await("Loaded es_ES dictionary");
        }
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("languages=fr_FR,de_DE,es_ES"));
    }

    @Test
    void addAndRemoveOneLanguageButNeverTheLast() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // he expands to Hebrew, listed by its own name.
            p.send(command("/spellcheck add he"));
            p.await("\\[feedback] Spellcheck languages: English \\(US\\), עברית");
            p.send(command("/spellcheck add qq"));
            p.await("\\[error] Unknown language: qq");
            p.send(command("/spellcheck remove en"));
            p.await("\\[feedback] Spellcheck languages: עברית");
            // Removing the only language left is refused, and status confirms it stays.
            p.send(command("/spellcheck remove he"));
            p.await("\\[error] The last language can't be removed");
            p.send(command("/spellcheck status"));
            p.await("languages: עברית ·");
        }
    }

    @Test
    void autocorrectOnAndOffAreSaved() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            p.send(command("/spellcheck autocorrect on"));
            p.await("\\[feedback] Autocorrect is on");
        }
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("autocorrect=true"));
        // A second client on the same folder reads the file the first one saved.
        try (Player p = Player.start(dir, "en_US")) {
            p.send(command("/spellcheck autocorrect off"));
            p.await("\\[feedback] Autocorrect is off");
        }
        assertTrue(Files.readString(dir.resolve("config/dravonor/settings.properties")).contains("autocorrect=false"));
    }

    @Test
    void messageCommandsAreCheckedOnlyWhenOn() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            // Without the setting, the misspelt helo inside a /tell command is left alone even
            // after 1200 ms.
            p.send("type /tell Steve helo there", "wait 1200");
            assertFalse(Player.has("[show] underline ").test(p.show()));
            p.send("key escape");
            p.send(command("/spellcheck commands on"));
            p.await("\\[feedback] Message commands are checked");
            p.send("type /tell Steve helo there");
            // Offsets count from the slash: "/tell Steve " is 12 characters, so helo is 12..16.
            p.showUntil(Player.has("[show] underline helo 12..16"));
            p.send("key escape");
            p.send(command("/spellcheck commands off"));
            p.await("\\[feedback] Message commands are not checked");
            p.send(command("/spellcheck status"));
            p.await("message commands: off");
        }
    }

    @Test
    void forgetRemovesAWordOrSaysItIsNotThere() throws Exception {
        Files.createDirectories(dir.resolve("config/dravonor"));
        Files.writeString(dir.resolve("config/dravonor/custom-words.txt"), "zorp\nblorp\n");
        try (Player p = Player.start(dir, "en_US")) {
            // Upper case and a trailing space still find the stored lower-case zorp, while the
            // feedback echoes the word as typed.
            p.send(command("/spellcheck forget Zorp "));
            p.await("\\[feedback] Forgot \"Zorp\"");
            p.send(command("/spellcheck forget zorp"));
            p.await("\\[feedback] \"zorp\" is not in your dictionary");
            p.send(command("/spellcheck status"));
            // Only blorp is left.
            p.await("custom words: 1 ·");
            p.send(command("/spellcheck forget"));
            // forget without a word is an incomplete command, reported by the command parser.
            p.await("\\[error] Unknown or incomplete command: spellcheck forget");
        }
        assertFalse(Files.readString(dir.resolve("config/dravonor/custom-words.txt")).contains("zorp"));
    }

    @Test
    void spellcheckAloneOpensTheSettingsScreen() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            p.send(command("/spellcheck"));
            List<String> shown = p.showUntil(Player.has("[show] screen Chat Spellcheck"));
            // The Done button's box: x 113, y 215, width 200, height 20.
            assertTrue(shown.contains("[show] widget \"Done\" at 113 215 200 20"), shown.toString());
        }
    }

    @Test
    void modMenuOpensTheSettingsOverItsParent() throws Exception {
        try (Player p = Player.start(dir, "en_US")) {
            p.send("type hi", "modmenu");
            p.showUntil(Player.has("[show] screen Chat Spellcheck"));
            // 200 225 falls inside the Done box reported by the test above (113..313 by 215..235),
            // so this closes the screen and returns to the chat it was opened over.
            p.send("click 200 225");
            p.showUntil(Player.has("[show] chat"));
        }
    }

    @Test
    void modMenuGivesNoScreenBeforeTheModHasStarted() {
        // Called in-process with no client running, the factory gives null instead of a screen.
        assertNull(new ModMenuIntegration().getModConfigScreenFactory().create(null));
    }
}
