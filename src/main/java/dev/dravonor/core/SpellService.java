package dev.dravonor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The spellcheck engine: suggestions, ranking, autocorrection,
 * personal dictionary. It talks to the chat screen in TEXT — ranges
 * and strings — through {@link CheckResult} and
 * {@link TextScanner.Word}, never to any particular client's text
 * widget.
 *
 * Checking runs off the typing thread with a generation counter:
 * every submission bumps the counter, and a queued check that has
 * been superseded before it starts produces no result.
 */
public final class SpellService implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("DravoNor");
    private static final int SUGGESTION_CACHE_LIMIT = 512;

    private final Settings settings;
    private final UserDictionary userDictionary;
    private final Stats stats;
    private final Function<String, InputStream> resources;

    private final ExecutorService checkWorker = Executors
            .newSingleThreadExecutor(daemon("Chat Spellcheck"));
    private final ScheduledExecutorService suggestWorker = Executors
            .newSingleThreadScheduledExecutor(daemon("Chat Spellcheck suggestions"));
    private final ExecutorService ioWorker = Executors
            .newSingleThreadExecutor(daemon("Chat Spellcheck loader"));

    private final Set<String> ignored = ConcurrentHashMap.newKeySet();
    private final Set<String> domainTerms = ConcurrentHashMap.newKeySet();
    /** Terms loaded from the allow-list; the rankers consult these. */
    private final Set<String> rankingTerms = ConcurrentHashMap.newKeySet();
    /** Suggestions cached by language set and word, least recently used dropped first. */
    private final Map<String, CompletableFuture<List<String>>> suggestionCache =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<List<String>>> e) {
                    return size() > SUGGESTION_CACHE_LIMIT;
                }
            };

    private final AtomicLong latestCheck = new AtomicLong();
    private final AtomicInteger lexiconVersion = new AtomicInteger();

    private final Map<Language, HunspellChecker> engines = new ConcurrentHashMap<>();
    private final Map<Language, String> loadErrors = new ConcurrentHashMap<>();

    private final Map<String, SuggestionRanker> rankers = new ConcurrentHashMap<>();
    private final Map<String, WordFrequency> frequencies = new ConcurrentHashMap<>();
    private final Set<String> declinedAutocorrections = ConcurrentHashMap.newKeySet();
    private volatile SuggestionRanker otherRanker;

    /** When suggestions were last served — drives idle release of their caches. */
    private long lastSuggestionAt;
    private boolean releaseScheduled;

    /** Uses in-memory statistics. */
    public SpellService(Settings settings, UserDictionary userDictionary,
                        Function<String, InputStream> resources) {
        this(settings, userDictionary, Stats.inMemory(), resources);
    }

    public SpellService(Settings settings, UserDictionary userDictionary,
                        Stats stats, Function<String, InputStream> resources) {
        this.settings = settings;
        this.userDictionary = userDictionary;
        this.stats = stats;
        this.resources = resources;
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the JVM alive on exit; each runs one step below normal
            // priority.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        };
    }

    public Settings settings() {
        return settings;
    }

    public UserDictionary userDictionary() {
        return userDictionary;
    }

    public Stats stats() {
        return stats;
    }

    public void saveStatsQuietly() {
        // Runs on ioWorker so it is serialized with the settings and dictionary writes.
        ioWorker.execute(() -> {
            try {
                stats.save();
            } catch (IOException e) {
                LOG.warn("Could not save stats", e);
            }
        });
    }

    /** Loads the allow-list and dictionaries off-thread at startup. */
    public void start() {
        ioWorker.execute(() -> {
            // Allow-list terms help ranking and are also accepted as correct words.
            try (InputStream in = resources.apply("allowlist.txt")) {
                if (in != null) {
                    readWordList(in, rankingTerms);
                    domainTerms.addAll(rankingTerms);
                }
            } catch (IOException e) {
                LOG.warn("Could not load allow-list", e);
            }
            // otherRanker is assigned only after the allow-list is read; until then suggestions
            // are empty.
            otherRanker = new SuggestionRanker(
                    WordFrequency.empty(), rankingTerms::contains, false);
            syncEngines();
        });
    }

    /** Readiness mirrors exactly what is being checked: every selected language settled. */
    public boolean isReady() {
        for (Language l : settings.languages) {
            // A language whose load failed counts as settled, so readiness does not wait forever
            // on a broken dictionary.
            if (!engines.containsKey(l) && !loadErrors.containsKey(l)) return false;
        }
        return true;
    }

    /** Per-language dictionary state: inactive languages are never "loading". */
    public enum Status { INACTIVE, LOADING, READY, FAILED }

    public Status status(Language language) {
        if (!settings.languages.contains(language)) return Status.INACTIVE;
        if (engines.containsKey(language)) return Status.READY;
        return loadErrors.containsKey(language) ? Status.FAILED : Status.LOADING;
    }

    public String loadError() {
        // Null when no language has failed.
        return loadErrors.isEmpty() ? null : loadErrors.toString();
    }

    public int lexiconVersion() {
        return lexiconVersion.get();
    }

    /** Sets the active languages, loading whatever is not loaded yet. */
    public CompletableFuture<Void> setLanguages(List<Language> languages) {
        if (languages.isEmpty()) {
            throw new IllegalArgumentException("At least one language is required");
        }
        // Duplicates are removed keeping first-seen order, and the list stored is immutable so
        // readers on other threads can iterate it without locking.
        settings.languages = List.copyOf(new LinkedHashSet<>(languages));
        // Clearing the suggestion cache here, before any engine loads, keeps suggestions for the
        // old selection from being served.
        lexiconChanged(true);
        return CompletableFuture.runAsync(() -> {
            syncEngines();
            saveSettingsNow();
        }, ioWorker);
    }

    private void syncEngines() {
        // Drop engines for deselected languages first.
        retainWanted();
        for (Language language : settings.languages) {
            // settings.languages is re-read on each pass, so a language deselected while an
            // earlier one was loading is skipped.
            if (engines.containsKey(language) || !settings.languages.contains(language)) continue;
            loadFrequency(language);
            try {
                long t0 = System.nanoTime();
                HunspellChecker checker = HunspellChecker.load(language,
                        name -> resources.apply("dictionaries/" + name));
                // The user may have deselected this language while it loaded.
                if (settings.languages.contains(language)) {
                    engines.put(language, checker);
                    loadErrors.remove(language);
                    LOG.info("Loaded {} dictionary in {} ms", language.code(),
                            (System.nanoTime() - t0) / 1_000_000);
                }
            } catch (RuntimeException e) {
                loadErrors.put(language, String.valueOf(e.getMessage()));
                LOG.error("Could not load dictionary " + language.code(), e);
            }
            // The version is bumped after each language, loaded or failed, so results computed
            // against the earlier engine set are discarded.
            lexiconChanged(true);
        }
        // A language deselected during the last load may have stored state before the final check;
        // this pass removes it.
        retainWanted();
    }

    /** Drops engines and rankers for languages that are no longer selected. */
    private void retainWanted() {
        List<Language> wanted = settings.languages;
        engines.keySet().retainAll(wanted);
        loadErrors.keySet().retainAll(wanted);
        Set<String> lists = new HashSet<>();
        for (Language l : wanted) lists.add(l.frequencyList());
        rankers.keySet().retainAll(lists);
        frequencies.keySet().retainAll(lists);
    }

    private void loadFrequency(Language language) {
        String list = language.frequencyList();
        // Rankers are keyed by frequency list, so languages sharing a list share one ranker; a
        // language with no list falls back to otherRanker.
        if (list == null || rankers.containsKey(list)) return;
        WordFrequency frequency = WordFrequency.empty();
        try (InputStream in = resources.apply("frequency/" + list + "_word_frequency.txt")) {
            if (in != null) frequency = WordFrequency.load(in);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not load {} word frequencies; its suggestions will be unranked",
                    list, e);
        }
        // A failed or missing list still gets an empty table and a ranker, so it is not retried
        // while the list stays selected.
        frequencies.put(list, frequency);
        rankers.put(list, new SuggestionRanker(frequency, rankingTerms::contains, language.isEnglish()));
    }

    private SuggestionRanker rankerFor(Language language) {
        String list = language.frequencyList();
        SuggestionRanker ranker = list == null ? null : rankers.get(list);
        return ranker != null ? ranker : otherRanker;
    }

    /** Adds terms to the spellcheck allow-list. */
    public void addDomainTerms(Collection<String> terms) {
        ioWorker.execute(() -> {
            // Terms are lowercased to match isAllowListed; running on ioWorker orders them after
            // the allow-list load queued by start().
            for (String t : terms) domainTerms.add(t.toLowerCase(Locale.ROOT));
            lexiconChanged(true);
        });
    }

    // ── Checking ─────────────────────────────────────────────────────────

    /**
     * Checks {@code text} off-thread and delivers the result to
     * {@code onResult} on the worker thread. A check superseded by a
     * newer submission before it starts is skipped, not delivered.
     *
     * @param names words accepted as-is, such as player names.
     */
    public void submitCheck(String text, Set<String> names, Consumer<CheckResult> onResult) {
        long generation = latestCheck.incrementAndGet();
        checkWorker.execute(() -> {
            // The generation is taken before queueing, so a check still waiting when a newer text
            // is submitted sees a larger counter and returns without calling onResult. Checks run
            // one at a time on a single thread, so delivered results keep submission order.
            if (generation != latestCheck.get()) return;
            CheckResult result;
            try {
                result = check(text, names, generation);
            } catch (RuntimeException e) {
                LOG.warn("Spellcheck failed", e);
                result = new CheckResult(text, generation, List.of());
            }
            onResult.accept(result);
        });
    }

    CheckResult check(String text, Set<String> names, long generation) {
        List<HunspellChecker> active = activeEngines(settings.languages);
        if (active.isEmpty() || !settings.enabled) {
            return new CheckResult(text, generation, List.of());
        }
        Set<Character.UnicodeScript> scripts = new HashSet<>();
        for (HunspellChecker c : active) scripts.add(c.language().script());
        // The capitalized-name heuristic assumes English capitalization
        // rules; with a German dictionary loaded every noun would be skipped.
        boolean skipNames = settings.skipNames && active.stream()
                .noneMatch(c -> c.language().code().startsWith("de_"));
        List<Misspelling> found = new ArrayList<>();
        for (TextScanner.Word w : TextScanner.scan(text, settings.checkMessageCommands, scripts)) {
            // A capitalized word that does not open a sentence is taken for a name.
            if (skipNames && looksLikeName(text, w)) continue;
            if (!isAccepted(enginesFor(active, w.text()), w.text(), names)) {
                found.add(new Misspelling(w.start(), w.end(), w.text()));
            }
        }
        return new CheckResult(text, generation, found);
    }

    /** A capitalized word that does not open a sentence. */
    static boolean looksLikeName(String text, TextScanner.Word w) {
        if (SuggestionRanker.Casing.of(w.text()) != SuggestionRanker.Casing.CAPITALIZED) return false;
        int i = w.start() - 1;
        // Spaces, quotes and other punctuation between the word and what precedes it are skipped.
        while (i >= 0 && !Character.isLetterOrDigit(text.charAt(i)) && ".!?".indexOf(text.charAt(i)) < 0) {
            i--;
        }
        // Reaching the start of the text or a sentence terminator means the word opens a sentence.
        // Example: in "hi Steve" the scan stops on "i", so "Steve" counts as a name; in "Hi.
        // Steve" it stops on "." and it does not.
        return i >= 0 && ".!?".indexOf(text.charAt(i)) < 0;
    }

    /** How many words {@link #check} would inspect. */
    public int checkableWords(String text) {
        Set<Character.UnicodeScript> scripts = new HashSet<>();
        for (Language l : settings.languages) scripts.add(l.script());
        return TextScanner.scan(text, settings.checkMessageCommands, scripts).size();
    }

    /** Loaded engines among the given languages, in their order. */
    private List<HunspellChecker> activeEngines(List<Language> languages) {
        List<HunspellChecker> out = new ArrayList<>();
        for (Language l : languages) {
            HunspellChecker c = engines.get(l);
            if (c != null) out.add(c);
        }
        return out;
    }

    /** The engines whose language is written in the word's script: a
     * Cyrillic word is judged by Cyrillic dictionaries alone. */
    private static List<HunspellChecker> enginesFor(List<HunspellChecker> active, String word) {
        Character.UnicodeScript script = scriptOf(word);
        List<HunspellChecker> out = new ArrayList<>();
        for (HunspellChecker c : active) {
            if (c.language().script() == script) out.add(c);
        }
        return out;
    }

    /** The first letter's script; Latin when the word has none. */
    static Character.UnicodeScript scriptOf(String word) {
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            Character.UnicodeScript s = Character.UnicodeScript.of(cp);
            // Digits and punctuation (COMMON) and combining marks (INHERITED) never decide the
            // script, so "123" or "!!" falls back to Latin.
            if (Character.isLetter(cp) && s != Character.UnicodeScript.COMMON
                    && s != Character.UnicodeScript.INHERITED) {
                return s;
            }
            i += Character.charCount(cp);
        }
        return Character.UnicodeScript.LATIN;
    }

    private boolean isAccepted(List<HunspellChecker> checkers, String word, Set<String> names) {
        // A word in a script no active dictionary covers is never flagged.
        if (checkers.isEmpty()) return true; // no dictionary for this script: never underline
        String lookup = lookupForm(word);
        // Allow-list lookups and chat-speak checks use the straight-apostrophe form; the engines
        // receive the lookup form and try both apostrophe forms themselves.
        String plain = lookup.replace('\u2019', '\'');
        if (isAllowListed(plain, names)) return true;
        // The possessive of an allow-listed word is accepted too.
        if (plain.length() > 2 && plain.regionMatches(true, plain.length() - 2, "'s", 0, 2)
                && isAllowListed(plain.substring(0, plain.length() - 2), names)) {
            return true;
        }
        for (HunspellChecker checker : checkers) {
            if (checker.isAccepted(lookup, SpellService::isCorrect)) return true;
        }
        // Laughter is accepted as it is typed.
        if (ChatSpeak.isLaugh(plain)) return true;
        // Stretched-out words ("IIIIII", "sooo") are not in any wordlist,
        // but they are ordinary talk in chat.
        for (String shorter : ChatSpeak.unstretched(plain)) {
            if (isAllowListed(shorter, names)) return true;
            for (HunspellChecker checker : checkers) {
                if (checker.isAccepted(shorter, SpellService::isCorrect)) return true;
            }
        }
        return false;
    }

    /** The form a word is looked up under: Unicode NFC, with the Hebrew
     * geresh and gershayim mapped to ASCII quotes and invisible marks
     * dropped. */
    static String lookupForm(String word) {
        String nfc = Normalizer.normalize(word, Normalizer.Form.NFC);
        StringBuilder b = null;
        for (int i = 0; i < nfc.length(); i++) {
            char c = nfc.charAt(i);
            char mapped = c == '\u05f3' ? '\'' : c == '\u05f4' ? '"' : c;
            boolean drop = TextScanner.isInvisibleMark(c);
            // Copy only once something actually changes.
            if (b == null && (drop || mapped != c)) {
                b = new StringBuilder(nfc.length()).append(nfc, 0, i);
            }
            if (b != null && !drop) {
                b.append(mapped);
            }
        }
        return b == null ? nfc : b.toString();
    }

    private static boolean isCorrect(HunspellChecker checker, String word) {
        for (String w : apostropheForms(word)) {
            if (checker.isCorrect(w)) return true;
            // Hunspell matches the casing we hand it exactly. German
            // dictionaries store every noun capitalized ("Tier"), while
            // players routinely type lowercase ("tier") — so also try the
            // word with its first letter capitalized.
            int first = w.codePointAt(0);
            // Only the first code point is uppercased; the rest keeps its casing, so "tIER"
            // becomes "TIER" and is tried as such.
            if (Character.isLowerCase(first)) {
                String capitalized = new StringBuilder().appendCodePoint(Character.toUpperCase(first))
                        .append(w, Character.charCount(first), w.length()).toString();
                if (checker.isCorrect(capitalized)) return true;
            }
        }
        return false;
    }

    /** Both apostrophe forms, because Hunspell does not fold them. */
    private static List<String> apostropheForms(String word) {
        String straight = word.replace('\u2019', '\'');
        String curly = word.replace('\'', '\u2019');
        // A word with no apostrophe of either kind yields just itself, so it is looked up only
        // once.
        return straight.equals(curly) ? List.of(word) : List.of(straight, curly);
    }

    private boolean isAllowListed(String word, Set<String> names) {
        String lower = word.toLowerCase(Locale.ROOT);
        return names.contains(lower) || domainTerms.contains(lower)
                || ignored.contains(lower) || userDictionary.contains(lower);
    }

    // ── Suggestions ──────────────────────────────────────────────────────

    public CompletableFuture<List<String>> suggestions(String word) {
        // Before start() has set otherRanker, nothing is computed or cached and the answer is
        // empty.
        if (otherRanker == null) return CompletableFuture.completedFuture(List.of());
        List<Language> languages = settings.languages;
        // The key joins the language list and the word with a NUL, so the same word under another
        // language selection gets its own entry.
        String key = languages + "\0" + word;
        // Access-order LinkedHashMap reorders entries even on get, so every read and write takes
        // this lock. Storing the future rather than the list lets a second request for the same
        // word share the computation already in flight.
        synchronized (suggestionCache) {
            CompletableFuture<List<String>> cached = suggestionCache.get(key);
            if (cached != null) return cached;
            CompletableFuture<List<String>> future = CompletableFuture
                    .supplyAsync(() -> suggestOnWorker(languages, word), suggestWorker);
            suggestionCache.put(key, future);
            return future;
        }
    }

    private List<String> suggestOnWorker(List<Language> languages, String word) {
        try {
            return computeSuggestions(languages, word);
        } catch (RuntimeException e) {
            LOG.warn("Suggestion lookup failed for '{}'", word, e);
            return List.of();
        } finally {
            noteSuggestionUse();
        }
    }

    List<String> computeSuggestions(List<Language> languages, String word) {
        List<HunspellChecker> checkers = enginesFor(activeEngines(languages), word);
        if (checkers.isEmpty() || otherRanker == null) return List.of();
        String query = lookupForm(word);
        // Title-case input is looked up in lowercase.
        if (SuggestionRanker.Casing.of(query) == SuggestionRanker.Casing.CAPITALIZED) {
            query = query.toLowerCase(Locale.ROOT);
        }
        // One ranked list per language, merged afterwards.
        List<List<String>> perLanguage = new ArrayList<>();
        for (HunspellChecker checker : checkers) {
            SuggestionRanker ranker = rankerFor(checker.language());
            List<String> raw = new ArrayList<>();
            for (String form : apostropheForms(query)) {
                for (String s : checker.suggest(form)) {
                    if (!raw.contains(s)) raw.add(s);
                }
            }
            // Domain terms close to the word join the dictionary's
            // candidates. Latin only: the domain terms are Latin-script.
            if (checker.language().script() == Character.UnicodeScript.LATIN) {
                for (String term : nearbyDomainTerms(query)) {
                    if (!raw.contains(term)) raw.add(term);
                }
            }
            perLanguage.add(ranker.rank(word, raw));
        }
        return mergeSuggestions(word, perLanguage);
    }

    /** Domain terms within a small typo distance of the word. */
    List<String> nearbyDomainTerms(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        int length = lower.length();
        if (length < 4) return List.of();
        // Short terms are near one another for free ("zone"/"bone" is one
        // edit), so they must match much more closely to mean anything.
        double max = length >= 5 ? 1.0 : 0.6;
        List<String> out = new ArrayList<>();
        for (String term : domainTerms) {
            // Only terms at most one character longer or shorter.
            if (Math.abs(term.length() - length) <= 1 && !term.equals(lower)
                    && TypoDistance.between(lower, term) <= max) {
                out.add(term);
            }
        }
        return out;
    }

    /**
     * The single confident fix for a word, if any. Declined and
     * allow-listed words get none.
     */
    public CompletableFuture<Optional<String>> autocorrection(String word) {
        // A result computed before a lexicon change is discarded; recording
        // a decline bumps the counter too.
        int lexicon = lexiconVersion();
        // The lexicon version is captured before the work starts, and the decline and allow-list
        // tests run again after it finishes, so a word declined or added while its fix was being
        // computed gets no fix.
        return computeAutocorrection(word).thenApply(fix -> lexicon == lexiconVersion()
                        && !declinedAutocorrections.contains(UserDictionary.normalize(word))
                        && !isAllowListed(UserDictionary.normalize(word), Set.of())
                ? fix : Optional.empty());
    }

    private CompletableFuture<Optional<String>> computeAutocorrection(String word) {
        List<HunspellChecker> checkers = enginesFor(activeEngines(settings.languages), word);
        if (checkers.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        if (declinedAutocorrections.contains(UserDictionary.normalize(word))) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        if (isAllowListed(UserDictionary.normalize(word), Set.of())) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The Hebrew policies take precedence, and their outcome is
        // returned as it came out.
        Predicate<Autocorrect.Policy> any = p -> checkers.stream()
                .anyMatch(c -> Autocorrect.policy(c.language()) == p);
        if (any.test(Autocorrect.Policy.HEBREW_TYPOS)) {
            List<HunspellChecker> hebrew = checkers.stream()
                    .filter(c -> Autocorrect.policy(c.language()) == Autocorrect.Policy.HEBREW_TYPOS)
                    .toList();
            // hebrewTypo receives the lookup form of the word, while hebrewFinalLetter below
            // receives the word as typed.
            return CompletableFuture.supplyAsync(() -> Autocorrect.hebrewTypo(
                    lookupForm(word), w -> hebrew.stream().anyMatch(c -> c.isCorrect(w))),
                    suggestWorker).exceptionally(e -> Optional.empty());
        }
        if (any.test(Autocorrect.Policy.HEBREW_FINALS)) {
            List<HunspellChecker> hebrew = checkers.stream()
                    .filter(c -> Autocorrect.policy(c.language()) == Autocorrect.Policy.HEBREW_FINALS)
                    .toList();
            return CompletableFuture.supplyAsync(() -> Autocorrect.hebrewFinalLetter(
                    word, w -> accepts(hebrew, w)), suggestWorker)
                    .exceptionally(e -> Optional.empty());
        }
        // Without a GENERAL or ACCENTS language there is no autocorrection.
        if (!any.test(Autocorrect.Policy.GENERAL) && !any.test(Autocorrect.Policy.ACCENTS)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The GENERAL languages confirm the main fix.
        List<HunspellChecker> general = checkers.stream()
                .filter(c -> Autocorrect.policy(c.language()) == Autocorrect.Policy.GENERAL)
                .toList();
        // Equivalent-spelling targets are confirmed against any policy that
        // actually corrects.
        List<HunspellChecker> accents = checkers.stream()
                .filter(c -> Autocorrect.policy(c.language()) != Autocorrect.Policy.OFF)
                .toList();
        // Ranking for the choice always uses the "en" frequency list; when it is not loaded an
        // empty table stands in.
        return suggestions(word).thenApply(list -> {
            // A candidate must be recognized by a GENERAL language, or be
            // an allow-list term while a GENERAL language is active.
            Optional<String> fix = Autocorrect.choose(word, list,
                            frequencies.getOrDefault("en", WordFrequency.empty()))
                    .filter(f -> accepts(general, f)
                            || !general.isEmpty()
                                    && rankingTerms.contains(f.toLowerCase(Locale.ROOT)));
            if (fix.isEmpty()) {
                // Only when no main fix survives is an equivalent spelling tried, confirmed by any
                // language whose policy is not OFF.
                fix = Autocorrect.equivalentSpelling(word, list)
                        .filter(f -> accepts(accents, f));
            }
            return fix;
        }).exceptionally(e -> Optional.empty());
    }

    /** Whether any of the given languages accepts the word. */
    private static boolean accepts(List<HunspellChecker> checkers, String word) {
        return checkers.stream().anyMatch(c -> c.isAccepted(lookupForm(word), SpellService::isCorrect));
    }

    /** Stops autocorrecting the word. */
    public void declineAutocorrection(String word) {
        if (declinedAutocorrections.add(UserDictionary.normalize(word))) {
            lexiconChanged(false);
        }
    }

    // ── Suggestion cache lifetime ────────────────────────────────────────

    /** How long after the last suggestion the caches survive. */
    static final long SUGGESTER_IDLE_MS = TimeUnit.MINUTES.toMillis(3);

    private void noteSuggestionUse() {
        // lastSuggestionAt and releaseScheduled are touched only on the single suggestWorker
        // thread (from suggestOnWorker and the scheduled releaseIfIdle), which is why they need no
        // lock or volatile.
        lastSuggestionAt = System.nanoTime();
        // At most one release timer is pending; later uses only move lastSuggestionAt forward.
        if (!releaseScheduled) {
            releaseScheduled = true;
            suggestWorker.schedule(this::releaseIfIdle, SUGGESTER_IDLE_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void releaseIfIdle() {
        long idleMs = (System.nanoTime() - lastSuggestionAt) / 1_000_000;
        // Example: armed at minute 0 and used again at minute 2, the timer fires at minute 3, sees
        // one idle minute, and re-arms for the remaining two.
        if (idleMs < SUGGESTER_IDLE_MS) {
            // Used since this was armed: wait out the rest of the window.
            suggestWorker.schedule(this::releaseIfIdle,
                    SUGGESTER_IDLE_MS - idleMs, TimeUnit.MILLISECONDS);
            return;
        }
        releaseScheduled = false;
        releaseSuggestionCaches();
    }

    /** Drops every suggester cache; they rebuild lazily on the next lookup. */
    void releaseSuggestionCaches() {
        // This frees each engine's own suggester cache; suggestionCache keeps its entries.
        for (HunspellChecker c : engines.values()) c.releaseSuggestionCache();
    }

    // ── Test hooks ───────────────────────────────────────────────────────

    CompletableFuture<List<String>> computeSuggestionsForTest(String word) {
        List<Language> languages = settings.languages;
        return CompletableFuture.supplyAsync(() -> suggestOnWorker(languages, word), suggestWorker);
    }

    CompletableFuture<Void> releaseSuggestionCachesNow() {
        return CompletableFuture.runAsync(this::releaseSuggestionCaches, suggestWorker);
    }

    /**
     * Merges per-language ranked lists into one. A single list is
     * returned as is; several are ordered by each language's rank plus
     * half the typo distance to the typed word, ties going to the
     * earlier language, keeping the first five.
     */
    static List<String> mergeSuggestions(String word, List<List<String>> perLanguage) {
        // A single language's list is returned exactly as ranked, without the five-entry cap.
        if (perLanguage.size() == 1) return perLanguage.getFirst();
        String lowerWord = word.toLowerCase(Locale.ROOT);

        record Candidate(String text, double key) {}

        List<Candidate> all = new ArrayList<>();
        for (int lang = 0; lang < perLanguage.size(); lang++) {
            List<String> list = perLanguage.get(lang);
            for (int rank = 0; rank < list.size(); rank++) {
                String s = list.get(rank);
                double distance = TypoDistance.between(lowerWord, s.toLowerCase(Locale.ROOT));
                // Lower key wins. Example: rank 0 at distance 2 in the second language gives 0 +
                // 1.0 + 0.01 = 1.01, and rank 1 at distance 0 in the first gives 1.0, so the exact
                // match in the first language sorts ahead. The 0.01 per language only separates
                // otherwise equal keys.
                all.add(new Candidate(s, rank + 0.5 * distance + lang * 0.01));
            }
        }
        all.sort(Comparator.comparingDouble(Candidate::key));

        // A word suggested by several languages is kept once, at its best-keyed position.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Candidate c : all) {
            out.add(c.text());
            if (out.size() == SuggestionRanker.MAX_SUGGESTIONS) break;
        }
        return List.copyOf(out);
    }

    // ── Dictionary actions ───────────────────────────────────────────────

    public void ignore(String word) {
        // Ignored words live only in this session set and are never written to storage.
        ignored.add(UserDictionary.normalize(word));
        lexiconChanged(false);
    }

    /** Adds to the personal dictionary; returns whether it reached storage.
     * The word is accepted for the rest of the session even if the save
     * fails — the disk problem is worth a warning, not a lost word. */
    public CompletableFuture<Boolean> addToDictionary(String word) {
        // The word goes into the session set before the write is queued, so the next check accepts
        // it at once.
        ignored.add(UserDictionary.normalize(word));
        lexiconChanged(false);
        return CompletableFuture.supplyAsync(() -> {
            try {
                userDictionary.add(word);
                return true;
            } catch (IOException e) {
                LOG.warn("Could not save custom dictionary; '{}' is accepted until the game closes", word, e);
                return false;
            }
        }, ioWorker);
    }

    public CompletableFuture<Boolean> removeFromDictionary(String word) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                boolean removed = userDictionary.remove(word);
                // This also drops a word that was only ignored, since both share the session set.
                ignored.remove(UserDictionary.normalize(word));
                lexiconChanged(false);
                return removed;
            } catch (IOException e) {
                LOG.warn("Could not save custom dictionary", e);
                return false;
            }
        }, ioWorker);
    }

    /** Notifies the service that external state accepted by checking changed. */
    public void refresh() {
        lexiconChanged(false);
    }

    public CompletableFuture<Void> saveSettingsQuietly() {
        return CompletableFuture.runAsync(this::saveSettingsNow, ioWorker);
    }

    private void saveSettingsNow() {
        try {
            settings.save();
        } catch (IOException e) {
            LOG.warn("Could not save settings", e);
        }
    }

    private void lexiconChanged(boolean dictionariesChanged) {
        if (dictionariesChanged) {
            synchronized (suggestionCache) {
                suggestionCache.clear();
            }
        }
        // Every change bumps the version, which makes pending autocorrections discard their
        // results; only dictionary and domain-term changes clear the suggestion cache.
        lexiconVersion.incrementAndGet();
    }

    // ── Word lists ───────────────────────────────────────────────────────

    private static void readWordList(InputStream in, Set<String> into) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String w = line.strip();
                // Blank lines and lines starting with "#" are skipped; entries are stripped and
                // lowercased.
                if (!w.isEmpty() && !w.startsWith("#")) into.add(w.toLowerCase(Locale.ROOT));
            }
        }
    }

    @Override
    public void close() {
        // The stats save is queued before ioWorker is shut down, so shutdown() still runs it along
        // with other queued writes; queued checks and suggestions are discarded.
        saveStatsQuietly();
        checkWorker.shutdownNow();
        suggestWorker.shutdownNow();
        ioWorker.shutdown();
        try {
            // Waits at most one second for pending writes.
            ioWorker.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
