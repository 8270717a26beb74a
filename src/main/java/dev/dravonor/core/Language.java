package dev.dravonor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The languages the checker supports, each with its locale code, its own and English names,
 * the word list it uses and the script it is written in.
 */
public enum Language {
    /**
     * Declaration order matters: parse maps a bare language code to the first listed variant, so
     * "en" gives EN_US and "de" gives DE_DE. Reordering these constants changes that.
     */
    EN_US("en_US", "English (US)", "English (US)", "SCOWL 2026.02.25 · permissive", Character.UnicodeScript.LATIN),
    EN_GB("en_GB", "English (UK)", "English (UK)", "SCOWL 2026.02.25 · permissive", Character.UnicodeScript.LATIN),
    EN_CA("en_CA", "English (Canada)", "English (Canada)", "SCOWL 2026.02.25 · permissive", Character.UnicodeScript.LATIN),
    EN_AU("en_AU", "English (Australia)", "English (Australia)", "SCOWL 2026.02.25 · permissive", Character.UnicodeScript.LATIN),
    DA_DK("da_DK", "Dansk", "Danish", "Stavekontrolden · GPL-2.0 / LGPL-2.1 / MPL-1.1", Character.UnicodeScript.LATIN),
    NL_NL("nl_NL", "Nederlands", "Dutch", "OpenTaal · BSD-3-Clause / CC BY 3.0", Character.UnicodeScript.LATIN),
    FR_FR("fr_FR", "Français", "French", "Dicollecte · MPL-2.0", Character.UnicodeScript.LATIN),
    DE_DE("de_DE", "Deutsch", "German", "igerman98 · GPL-2.0 / GPL-3.0", Character.UnicodeScript.LATIN),
    DE_CH("de_CH", "Deutsch (Schweiz)", "Swiss German", "igerman98 · GPL-2.0 / GPL-3.0", Character.UnicodeScript.LATIN),
    IT_IT("it_IT", "Italiano", "Italian", "LibreItalia · GPL-3.0", Character.UnicodeScript.LATIN),
    NB_NO("nb_NO", "Norsk bokmål", "Norwegian (Bokmål)", "Norsk Ordbank · CC BY 4.0", Character.UnicodeScript.LATIN),
    ES_ES("es_ES", "Español", "Spanish", "RLA-ES · GPL-3.0+ / LGPL-3.0+ / MPL-1.1+", Character.UnicodeScript.LATIN),
    HE_IL("he_IL", "עברית", "Hebrew", "Hspell · AGPL-3.0", Character.UnicodeScript.HEBREW),
    AR("ar", "العربية", "Arabic", "Ayaspell · GPL-2.0+ / LGPL-2.1+ / MPL-1.1+", Character.UnicodeScript.ARABIC);

    private final String code;
    private final String displayName;
    private final String englishName;
    private final String dictionary;
    private final Character.UnicodeScript script;

    Language(String code, String displayName, String englishName, String dictionary, Character.UnicodeScript script) {
        this.code = code;
        this.displayName = displayName;
        this.englishName = englishName;
        this.dictionary = dictionary;
        this.script = script;
    }

    /** The locale code (e.g. "en_US") — the key in the config file. */
    public String code() {
        return code;
    }

    /** What the language is called in its own language. */
    public String displayName() {
        return displayName;
    }

    /** The language's plain English name. */
    public String englishName() {
        return englishName;
    }

    /** Who made the word list, and under what license. */
    public String dictionary() {
        return dictionary;
    }

    /**
     * The Unicode script the language is written in.
     */
    public Character.UnicodeScript script() {
        return script;
    }

    /** Whether this is an English variant. */
    public boolean isEnglish() {
        // Only the en_* constants match. AR has no underscore at all, so it can never be counted
        // as English.
        return code.startsWith("en_");
    }

    /** Code of the word-frequency list to use, or null if we don't have one for this language. */
    public String frequencyList() {
        // All four English variants share one list, and both German ones share another.
        return switch (this) {
            case EN_US, EN_GB, EN_CA, EN_AU -> "en";
            case FR_FR -> "fr";
            case DE_DE, DE_CH -> "de";
            case IT_IT -> "it";
            case ES_ES -> "es";
            case HE_IL -> "he";
            default -> null; // no frequency data for this language
        };
    }

    /** Parses a full code ("en_US", "en-US"), a bare language code ("da") or a bare region code ("US"); empty if unknown. */
    public static Optional<Language> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // " EN-us " becomes "en_us" and is compared against the lowercased codes, so case, hyphens
        // and surrounding spaces don't matter.
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (Language language : values()) {
            if (language.code.toLowerCase(Locale.ROOT).equals(key)) {
                return Optional.of(language);
            }
        }
        // A bare language code means that language's first listed variant — "da" is Dansk, "it" is Italiano.
        for (Language language : values()) {
            // The "_" suffix stops a partial code like "d" from matching "da_DK". An empty key
            // becomes "_", which no code starts with, so empty input falls through and ends up
            // empty.
            if (language.code.toLowerCase(Locale.ROOT).startsWith(key + "_")) {
                return Optional.of(language);
            }
        }
        // Otherwise match a region code alone ("US") — but only when it names exactly one language.
        Language byRegion = null;
        for (Language language : values()) {
            // AR has no region part. indexOf gives -1 there, so it never takes part in region
            // matching.
            int underscore = language.code.indexOf('_');
            if (underscore > 0 && language.code.substring(underscore + 1).toLowerCase(Locale.ROOT).equals(key)) {
                // If two languages share a region, the code is ambiguous and we return empty
                // rather than guess.
                if (byRegion != null) {
                    return Optional.empty();
                }
                byRegion = language;
            }
        }
        return Optional.ofNullable(byRegion);
    }

    /** Maps a Minecraft game language code (e.g. "en_us", "de_de") to a supported [Language], or empty. */
    public static Optional<Language> forGameLanguage(String gameCode) {
        if (gameCode == null) {
            return Optional.empty();
        }
        // "EN-US" and " en_us" both normalise to "en_us" before the switch.
        String code = gameCode.strip().toLowerCase(Locale.ROOT).replace('-', '_');
        Language language = switch (code) {
            case "en_us" -> EN_US;
            case "en_gb", "en_nz", "en_ie", "en_ud", "enws", "en_pt" -> EN_GB;
            case "en_ca" -> EN_CA;
            case "en_au" -> EN_AU;
            case "de_ch" -> DE_CH;
            // All Norwegian game locales, Nynorsk included, map to Bokmål.
            case "nb_no", "no_no", "nn_no" -> NB_NO;
            case "ar_sa" -> AR;
            // Otherwise go by the language part alone: all Spanish locales → Spanish, Low German → German.
            default -> {
                // "es_mx" → "es" → ES_ES; "nds_de" → "nds" → DE_DE; "pt_br" → "pt" → no match, so
                // the result is empty.
                String lang = code.contains("_") ? code.substring(0, code.indexOf('_')) : code;
                yield switch (lang) {
                    case "en" -> EN_US;
                    case "da" -> DA_DK;
                    case "nl" -> NL_NL;
                    case "fr" -> FR_FR;
                    case "de", "nds" -> DE_DE;
                    case "it" -> IT_IT;
                    case "es" -> ES_ES;
                    case "he" -> HE_IL;
                    case "ar" -> AR;
                    default -> null;
                };
            }
        };
        return Optional.ofNullable(language);
    }

    /** The default checked set for a game language: the mapped language, plus English as a fallback. */
    public static List<Language> defaultsForGameLanguage(String gameCode) {
        // A null or unmapped game language falls back to EN_US. For example, "fr_fr" gives [FR_FR,
        // EN_US], while "pt_br" gives just [EN_US].
        Language l = forGameLanguage(gameCode).orElse(EN_US);
        return l.isEnglish() ? List.of(l) : List.of(l, EN_US);
    }

    /** Parses a comma-separated list of language codes (unknown codes are skipped), deduplicated in order. */
    public static List<Language> parseList(String raw) {
        List<Language> out = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                // "en_US,en-us,,xx" gives [EN_US]. The duplicate is dropped, and the empty part
                // and unknown code parse to empty and are skipped.
                parse(part).filter(l -> !out.contains(l)).ifPresent(out::add);
            }
        }
        return out;
    }
}
