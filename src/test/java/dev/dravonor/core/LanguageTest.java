/*
 * Checks how Language.parse, parseList and defaultsForGameLanguage map user and game codes to
 * languages.
 */
package dev.dravonor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LanguageTest {
    @Test
    void parsesFullBareAndRegionCodes() {
        // parse trims and ignores case, and accepts a full code, a bare language code (da, de) or
        // a region code alone (CH gives DE_CH); one letter or an empty string gives empty.
        assertEquals(Optional.of(Language.EN_US), Language.parse(" EN-us "));
        assertEquals(Optional.of(Language.DA_DK), Language.parse("da"));
        assertEquals(Optional.of(Language.DE_DE), Language.parse("de"));
        assertEquals(Optional.of(Language.DE_CH), Language.parse("CH"));
        assertEquals(Optional.of(Language.AR), Language.parse("ar"));
        assertEquals(Optional.empty(), Language.parse("d"));
        assertEquals(Optional.empty(), Language.parse(""));
        // parseList skips the empty item and the unknown xx, and keeps the first of duplicates, so
        // en_US and en-us give EN_US once.
        assertEquals(List.of(Language.EN_US, Language.HE_IL), Language.parseList("en_US,en-us,,xx,he"));
    }

    @Test
    void mapsGameLanguagesToDefaults() {
        // Game locales map to their spelling language followed by EN_US, except English ones
        // (en_nz gives EN_GB alone); nn_no and nds_de land on related languages, while pt_br and
        // null give EN_US alone.
        assertEquals(List.of(Language.DE_DE, Language.EN_US), Language.defaultsForGameLanguage("de_de"));
        assertEquals(List.of(Language.EN_GB), Language.defaultsForGameLanguage("en_nz"));
        assertEquals(List.of(Language.ES_ES, Language.EN_US), Language.defaultsForGameLanguage("es_mx"));
        assertEquals(List.of(Language.NB_NO, Language.EN_US), Language.defaultsForGameLanguage("nn_no"));
        assertEquals(List.of(Language.DE_DE, Language.EN_US), Language.defaultsForGameLanguage("nds_de"));
        assertEquals(List.of(Language.EN_US), Language.defaultsForGameLanguage("pt_br"));
        assertEquals(List.of(Language.EN_US), Language.defaultsForGameLanguage(null));
    }
}
