package dev.dravonor.core;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The mod's settings, read from and written to a properties file.
 *
 * <p>The field declarations below double as the documented defaults. The first launch writes
 * the file out, turning every default into a visible, editable entry.
 */
public final class Settings {
    /** Which underline to draw under a misspelling. */
    public enum UnderlineStyle { SQUIGGLE, STRAIGHT, DOTTED }

    /** The underline colours, each with its ARGB value. */
    public enum UnderlineColor {
        /**
         * The top byte is alpha; FF makes every colour fully opaque.
         */
        RED(0xFFFF4A4A),
        PINK(0xFFFF6FB5),
        ORANGE(0xFFFFA43A),
        BLUE(0xFF4AA8FF);

        public final int argb;

        UnderlineColor(int argb) {
            this.argb = argb;
        }
    }

    /** How many first-launch tips a new install starts with. */
    public static final int WELCOME_TIPS = 3;

    private final Path file;

    /**
     * Each field is volatile so other threads see each write. load() assigns them one at a time,
     * though, so a reader can see a mix of old and new values.
     */
    public volatile boolean enabled = true;
    public volatile List<Language> languages = List.of(Language.EN_US);
    public volatile boolean checkMessageCommands = false;
    public volatile boolean autocorrect = false; // off by default: automatic fixes are a deliberate opt-in
    public volatile boolean skipNames = true; // don't check names or @mentions by default — they're rarely words

    // The underline look. Stored as names so the file reads plainly: style is squiggle/straight/dotted,
    // colour is one of UnderlineColor.
    public volatile UnderlineStyle underlineStyle = UnderlineStyle.SQUIGGLE;
    public volatile UnderlineColor underlineColor = UnderlineColor.RED;

    // Onboarding: how many first-launch tips remain. A missing or unreadable value resets to WELCOME_TIPS;
    // a stored one is clamped to 0..WELCOME_TIPS by load().
    public volatile int welcomeTips = WELCOME_TIPS;

    /**
     * True when load() found no settings file and had to write a fresh one — i.e. the very first run.
     * It is never written to the file.
     */
    public volatile boolean firstRun;

    public Settings(Path file) {
        this.file = file;
    }

    /** Reads the file, creating it with the defaults above if it does not exist yet. */
    public void load() throws IOException {
        if (!Files.exists(file)) {
            // The flag is set before save(), so it stays true even if writing the default file
            // fails.
            firstRun = true; // no file yet → this is the very first run
            save();
            return;
        }
        Properties props = new Properties();
        try {
            props.load(new StringReader(TextFiles.read(file)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed settings file " + file + ": " + e.getMessage(), e);
        }
        enabled = parseBoolean(props.getProperty("enabled"), true);
        // When there is no "languages" key, a "variant" key is read instead.
        List<Language> parsed = Language.parseList(props.getProperty("languages", props.getProperty("variant")));
        // An empty or all-unknown list falls back to EN_US, so the checker always has at least one
        // language. List.copyOf stores an unmodifiable copy.
        languages = parsed.isEmpty() ? List.of(Language.EN_US) : List.copyOf(parsed);
        checkMessageCommands = parseBoolean(props.getProperty("checkMessageCommands"), false);
        autocorrect = parseBoolean(props.getProperty("autocorrect"), false);
        skipNames = parseBoolean(props.getProperty("skipNames"), true);
        underlineStyle = parseEnum(props.getProperty("underlineStyle"), UnderlineStyle.SQUIGGLE);
        underlineColor = parseEnum(props.getProperty("underlineColor"), UnderlineColor.RED);
        // A missing or non-numeric 'welcomeTips' key gets the full set of tips.
        try { welcomeTips = Math.clamp(Integer.parseInt(props.getProperty("welcomeTips", "").strip()), 0, WELCOME_TIPS); }
        catch (NumberFormatException e) { welcomeTips = WELCOME_TIPS; }
    }

    /** The enum constant whose name matches {@code raw} (case-insensitively), or {@code fallback}. */
    static <E extends Enum<E>> E parseEnum(String raw, E fallback) {
        if (raw != null) {
            // getDeclaringClass, not getClass, so enum constants with their own bodies still list
            // the enum's constants.
            for (E e : fallback.getDeclaringClass().getEnumConstants()) {
                if (e.name().equalsIgnoreCase(raw.strip())) return e;
            }
        }
        return fallback;
    }

    /** Reads a boolean; anything unrecognized — usually a typo — keeps the fallback. */
    static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null) return fallback;
        // " Yes " and "1" read as true. "maybe" keeps the fallback instead of silently becoming
        // false.
        return switch (raw.strip().toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1" -> true;
            case "false", "off", "no", "0" -> false;
            default -> fallback;
        };
    }

    /**
     * Synchronized so two saves can't interleave their writes to the same file.
     */
    public synchronized void save() throws IOException {
        Properties props = new Properties();
        props.setProperty("enabled", Boolean.toString(enabled));
        props.setProperty("languages", languages.stream().map(Language::code).collect(Collectors.joining(",")));
        props.setProperty("checkMessageCommands", Boolean.toString(checkMessageCommands));
        props.setProperty("autocorrect", Boolean.toString(autocorrect));
        props.setProperty("skipNames", Boolean.toString(skipNames));
        // Written lowercase; parseEnum reads the names back case-insensitively.
        props.setProperty("underlineStyle", underlineStyle.name().toLowerCase(Locale.ROOT));
        props.setProperty("underlineColor", underlineColor.name().toLowerCase(Locale.ROOT));
        props.setProperty("welcomeTips", Integer.toString(welcomeTips));

        StringWriter writer = new StringWriter();
        props.store(writer, "Chat Spellcheck. languages: comma-separated, e.g. en_US,es_ES. Available: en_US en_GB en_CA en_AU da_DK nl_NL fr_FR de_DE de_CH it_IT nb_NO es_ES he_IL ar. autocorrect: true/false (off by default). underlineStyle: squiggle/straight/dotted. underlineColor: red/pink/orange/blue.");
        TextFiles.writeAtomically(file, writer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
