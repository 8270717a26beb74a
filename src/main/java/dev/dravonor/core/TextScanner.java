package dev.dravonor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Splits input into raw candidate words and leaves judgement to the linter. */
public final class TextScanner {
    /**
     * Slash-commands whose free text is chat a player sent, mapped to the number of tokens,
     * the command itself included, preceding the message: {@code /tell <player> <message>} skips
     * {@code [tell, player]}, {@code /me <action…>} just {@code [me]}.
     */
    private static final Map<String, Integer> MESSAGE_COMMANDS =
            Map.of("msg", 2, "tell", 2, "w", 2,
                   "me", 1, "say", 1, "teammsg", 1, "tm", 1, "r", 1, "reply", 1);

    /** Real-world TLDs and file-name suffixes worth recognising even without a "/" in the token. */
    private static final Set<String> TLDS = Set.of(
            "com", "net", "org", "io", "gg", "co", "uk", "me", "tv", "dev", "xyz", "us",
            "de", "fr", "ru", "info", "edu", "gov", "app", "ly", "be", "ca", "au", "nz",
            "jp", "cn", "eu", "nl", "pl", "br", "fm", "to", "sh", "ai", "club", "online",
            "site", "store", "png", "jpg", "jpeg", "gif", "txt", "json", "jar", "zip", "exe",
            "mcfunction", "mcmeta", "nbt", "toml", "yml", "yaml", "log", "html");

    /** Token that reads as a domain rather than a sentence: dots between labels with no spaces. */
    private static final Pattern DOMAIN_LIKE =
            Pattern.compile("^[\\p{L}\\p{N}_-]+(\\.[\\p{L}\\p{N}_-]+)+(:\\d+)?(/\\S*)?$");

    /** {@code :emoji_code:} — never a spelling mistake, however unusual the code looks. */
    private static final Pattern EMOJI_CODE = Pattern.compile(":[\\w+-]+:");

    /** A minecraft colour or formatting code ({@code &a}, {@code §l}) — markup, not prose. */
    private static final Pattern COLOUR_CODE = Pattern.compile("[&§][0-9a-fk-orA-FK-OR#]");

    private static final String TRAILING_PUNCTUATION = ".,!?;:)]}\"'’»…";

    private TextScanner() {}

    /**
     * start and end are UTF-16 offsets into the scanned text, end exclusive, taken after
     * apostrophe trimming; text equals that substring.
     */
    public record Word(int start, int end, String text) {}

    /** Scans with only the {@link Character.UnicodeScript#LATIN} script admitted. */
    public static List<Word> scan(String text, boolean checkMessageCommands) {
        return scan(text, checkMessageCommands, Set.of(Character.UnicodeScript.LATIN));
    }

    /**
     * Splits {@code text} into candidate words. {@code scripts} names the alphabets a word may be
     * written in; words in any other script are left alone.
     *
     * @param text a single chat message
     * @param checkMessageCommands {@code true} to also scan the message portion of the commands
     *        listed in {@link #MESSAGE_COMMANDS} rather than treating every slash-command as markup.
     */
    public static List<Word> scan(String text, boolean checkMessageCommands, Set<Character.UnicodeScript> scripts) {
        List<Word> out = new ArrayList<>();
        int from = 0;
        // Leading whitespace before the slash still makes it a command. Without
        // checkMessageCommands, every command yields no words.
        if (text.stripLeading().startsWith("/")) {
            if (!checkMessageCommands) return out;
            // Scanning begins at the message, so neither the command nor the recipient is ever
            // offered as a word.
            from = messageStart(text);
            if (from < 0) return out;
        }

        int i = from, n = text.length();
        while (i < n) {
            // the chunk: a whitespace-delimited run, scanned as a unit so that URLs, paths etc. vanish whole.
            int cp = text.codePointAt(i);
            // Steps by code point so a surrogate pair is never split.
            if (Character.isWhitespace(cp)) { i += Character.charCount(cp); continue; }
            int chunkStart = i;
            while (i < n) {
                cp = text.codePointAt(i);
                if (Character.isWhitespace(cp)) break;
                i += Character.charCount(cp);
            }
            // The chunk is [chunkStart, i), and i now sits on whitespace or at the end.
            scanChunk(text, chunkStart, i, scripts, out);
        }
        return out;
    }

    /**
     * Returns the index of a message command's {@code <message>} argument, or {@code -1} when
     * {@code text}'s command is not one of {@link #MESSAGE_COMMANDS} or the text ends before the
     * message is reached. {@code text} begins with its slash.
     */
    private static int messageStart(String text) {
        // The token right after the first slash is the command. For "/tell Steve hi", skip is 2
        // and the result is 12, the index of "hi".
        int i = text.indexOf('/') + 1;
        int tokens = 0;
        Integer skip = null;
        while (i < text.length()) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            // Checked after skipping whitespace, so the index lands on the message's first
            // character. For "/tell Steve " this is text.length(), which scans nothing.
            if (skip != null && tokens == skip) return i;
            int start = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
            // Only the command token decides whether to read on; it must be a known message command.
            if (tokens == 0 && (skip = MESSAGE_COMMANDS.get(text.substring(start, i).toLowerCase(Locale.ROOT))) == null) return -1;
            tokens++;
        }
        // Reached when the text ends right after a skipped token, as in "/tell Steve".
        return -1;
    }

    private static void scanChunk(String text, int start, int end, Set<Character.UnicodeScript> scripts, List<Word> out) {
        String chunk = text.substring(start, end);
        // The whole chunk is judged first, so pieces of a URL or path never become words.
        if (isNonProse(chunk)) return;
        int i = start;
        while (i < end) {
            int cp = text.codePointAt(i);
            // Punctuation such as a hyphen or comma separates words inside one chunk.
            if (!isWordChar(cp)) { i += Character.charCount(cp); continue; }
            // word: word characters, plus the marks joinsWord accepts inside a word.
            int tokenStart = i;
            while (i < end) {
                cp = text.codePointAt(i);
                if (isWordChar(cp)) { i += Character.charCount(cp); continue; }
                if (joinsWord(text, i, start, end)) { i += Character.charCount(cp); continue; }
                break;
            }
            addToken(text, tokenStart, i, scripts, out);
        }
    }

    /**
     * True if the character at {@code i} continues a word: a Hebrew gershayim written as
     * {@code "} between two Hebrew letters, or an invisible formatting mark inside a word. Neither
     * joins at the very start or end of the chunk.
     */
    private static boolean joinsWord(String text, int i, int start, int end) {
        char c = text.charAt(i);
        // This also keeps codePointBefore(i) and codePointAt(i + 1) inside the chunk.
        if (i == start || i + 1 >= end) return false;
        if (c == '"') {
            // A quote closed again within the same chunk is quoting, not an abbreviation mark.
            int close = text.indexOf('"', i + 1);
            return isHebrewLetter(text.codePointBefore(i)) && isHebrewLetter(text.codePointAt(i + 1))
                    && (close < 0 || close >= end);
        }
        // The mark must follow a letter and precede a word character. All three ranges lie in the
        // BMP, so a char test is enough.
        return isInvisibleMark(c) && Character.isLetter(text.codePointBefore(i)) && isWordChar(text.codePointAt(i + 1));
    }

    private static boolean isHebrewLetter(int cp) {
        return Character.isLetter(cp) && Character.UnicodeScript.of(cp) == Character.UnicodeScript.HEBREW;
    }

    /**
     * Zero-width joiners and non-joiners, directional marks, and bidi embedding and isolate
     * controls: formatting characters that may sit inside a word without changing its letters.
     */
    static boolean isInvisibleMark(char c) {
        return (c >= 0x200C && c <= 0x200F) || (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069);
    }

    /** URLs, file paths, handles, mentions, markup, and similar non-word chunks. */
    private static boolean isNonProse(String chunk) {
        // find, not matches: "hi:smile:" is dropped whole.
        if (EMOJI_CODE.matcher(chunk).find()) return true; // :emoji_code:
        String bare = stripTrailingPunctuation(chunk);
        // A chunk of punctuation only, such as "...", has nothing to check.
        if (bare.isEmpty()) return true;
        char first = bare.charAt(0);
        if (first == '@' || first == '#' || first == '/' || first == '\\' || first == '$' || first == '~' || first == '^') return true; // mention, channel, command, path, var, coord
        if (bare.contains("://") || bare.regionMatches(true, 0, "www.", 0, 4)) return true; // URL
        // An @ at index 0 was already treated as a mention, so this covers an @ further in.
        if (bare.indexOf('@') > 0) return true; // email
        // Identifiers and markup-like chunks are not prose.
        if (bare.indexOf('_') >= 0 || bare.indexOf('=') >= 0 || bare.indexOf('<') >= 0 || bare.indexOf('{') >= 0) return true;
        // Minecraft colour and formatting codes ("&a", "§l"): a code fused to an adjacent word
        // would otherwise leave a fragment of it behind.
        if (COLOUR_CODE.matcher(bare).find()) return true;
        // A domain shape alone does not decide. "hello.world" has no slash and an unknown TLD, so
        // it stays prose and scans as two words. "example.com" and "foo.bar/baz" are skipped.
        if (DOMAIN_LIKE.matcher(bare).matches()) {
            int slash = bare.indexOf('/');
            String host = slash >= 0 ? bare.substring(0, slash) : bare;
            // Drops a port: "play.example.net:25565" gives the TLD "net".
            int colon = host.indexOf(':');
            host = colon >= 0 ? host.substring(0, colon) : host;
            String tld = host.substring(host.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            return slash >= 0 || TLDS.contains(tld);
        }
        return false;
    }

    /**
     * Example: "example.com)." becomes "example.com". All-punctuation input becomes "".
     */
    private static String stripTrailingPunctuation(String s) {
        int end = s.length();
        while (end > 0 && TRAILING_PUNCTUATION.indexOf(s.charAt(end - 1)) >= 0) end--;
        return s.substring(0, end);
    }

    private static void addToken(String text, int start, int end, Set<Character.UnicodeScript> scripts, List<Word> out) {
        // Trim leading/trailing apostrophes: 'hello' -> hello, but keep l'homme whole.
        while (start < end && isApostrophe(text.charAt(start))) start++;
        while (end > start && isApostrophe(text.charAt(end - 1))) end--;
        if (start >= end) return;
        String token = text.substring(start, end);
        // Counts code points, so a one-letter word is skipped even when it is a surrogate pair.
        if (token.codePointCount(0, token.length()) < 2) return;

        int upper = 0, letters = 0;
        boolean innerUpper = false;                 // a capital anywhere after the first letter
        Character.UnicodeScript wordScript = null;  // the one script this word's letters are written in
        for (int i = 0; i < token.length(); ) {
            int cp = token.codePointAt(i);
            if (Character.isDigit(cp)) return; // any digit disqualifies: "5G", "vs2"
            if (Character.isLetter(cp)) {
                Character.UnicodeScript script = Character.UnicodeScript.of(cp);
                // Letters of the common or inherited script carry no script of their own; they
                // must not disqualify a word the other letters establish.
                if (script != Character.UnicodeScript.COMMON && script != Character.UnicodeScript.INHERITED) {
                    if (!scripts.contains(script)) return; // not an admitted script
                    if (wordScript != null && wordScript != script) return; // two scripts in one word
                    wordScript = script;
                }
                letters++;
                // i is an index into the trimmed token, so only the first character may be a
                // capital. "O'Neil" is rejected for its N.
                if (Character.isUpperCase(cp)) { upper++; if (i > 0) innerUpper = true; }
            }
            i += Character.charCount(cp);
        }
        // ALL-CAPS of 2+ letters reads as an acronym/shout and is skipped.
        if (letters >= 2 && upper == letters) return;
        // Any capital after the first character reads as a proper noun or unknown compound
        // (JavaDoc, CamelCase, TeamMate) and is kept out rather than guessed at.
        if (innerUpper) return;

        // The offsets exclude trimmed apostrophes, so a replacement leaves surrounding quotes in
        // place.
        out.add(new Word(start, end, token));
    }

    private static boolean isWordChar(int cp) {
        // Apostrophes count as word characters so "don't" stays one token. addToken trims them
        // from the ends.
        return Character.isLetterOrDigit(cp)
                || cp == '\'' || cp == '\u2019'
                || cp == 0x05F3 || cp == 0x05F4                     // Hebrew geresh ׳ and gershayim ״
                || Character.getType(cp) == Character.NON_SPACING_MARK; // combining marks (incl. Arabic Harakat)
    }

    private static boolean isApostrophe(char c) {
        return c == '\'' || c == '\u2019';
    }
}
