/*
 * Sets up the client side of the spellchecker: on start it loads settings, the user dictionary and
 * stats from the mod's config folder, builds one shared SpellService and starts it. Each failed
 * read is logged and startup continues. On the first run the languages are chosen from the game's
 * language and saved. Lifecycle hooks feed registry words to the service once the client has
 * started and close it when the client stops. The /spellcheck client commands read and change the
 * service's settings, and most of them save and refresh the service afterwards.
 */
package dev.dravonor;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.dravonor.client.RegistryTerms;
import dev.dravonor.client.SpellcheckSettingsScreen;
import dev.dravonor.core.Language;
import dev.dravonor.core.Settings;
import dev.dravonor.core.SpellService;
import dev.dravonor.core.Stats;
import dev.dravonor.core.UserDictionary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DravoNorClient implements ClientModInitializer {
    public static final String MOD_ID = "dravonor";
    private static final Logger LOG = LoggerFactory.getLogger("DravoNor");

    /**
     * Set once in onInitializeClient and null until then; the command handlers read it without a
     * null check, while ModMenuIntegration checks for null before building a screen.
     */
    private static SpellService service;

    public static SpellService service() {
        return service;
    }

    @Override
    public void onInitializeClient() {
        // All three stores live in one subfolder of the config directory named after MOD_ID.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        Settings settings = new Settings(dir.resolve("settings.properties"));
        UserDictionary dictionary = new UserDictionary(dir.resolve("custom-words.txt"));
        try {
            // RuntimeException is caught too, so malformed file contents cannot abort client
            // initialization; Settings then keeps whatever values it had before load.
            settings.load();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read {}; using default settings", dir.resolve("settings.properties"), e);
        }
        // Checked after load, so firstRun reflects the file if it was read, or the object's own
        // value if reading failed.
        if (settings.firstRun) {
            // First launch: choose the default languages from the game's language.
            settings.languages = Language.defaultsForGameLanguage(gameLanguage());
            try {
                // A failed save is only logged; the chosen languages still apply for this session
                // and firstRun stays set for the next launch if the flag is stored in that file.
                settings.save();
            } catch (IOException e) {
                LOG.warn("Could not save {}", dir.resolve("settings.properties"), e);
            }
        }
        try {
            dictionary.load();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read {}; added words will work this session but won't be saved",
                    dir.resolve("custom-words.txt"), e);
        }
        Stats stats = new Stats(dir.resolve("stats.properties"));
        try {
            stats.load();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read {}; stats start from zero", dir.resolve("stats.properties"), e);
        }

        // Bundled files are looked up by name under the mod's assets folder, e.g. "x" becomes
        // "/assets/dravonor/x".
        service = new SpellService(settings, dictionary, stats, name ->
                DravoNorClient.class.getResourceAsStream("/assets/" + MOD_ID + "/" + name));
        // Started only after all three stores have been loaded, so the service begins with their
        // loaded state.
        service.start();

        // Registry terms are collected once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> service.addDomainTerms(RegistryTerms.collect()));
        // Closing on CLIENT_STOPPING ties the service's lifetime to the client.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> service.close());

        // The bare /spellcheck opens the settings screen. "language" uses a greedy string so that
        // several codes can be given in one command, while "add" and "remove" take a single word.
        // "forget" is greedy so that the whole rest of the line is the word.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
                ClientCommands.literal("spellcheck")
                        .executes(DravoNorClient::openSettings)
                        .then(ClientCommands.literal("status").executes(DravoNorClient::status))
                        .then(ClientCommands.literal("on").executes(ctx -> setEnabled(ctx, true)))
                        .then(ClientCommands.literal("off").executes(ctx -> setEnabled(ctx, false)))
                        .then(ClientCommands.literal("language")
                                .then(ClientCommands.argument("languages", StringArgumentType.greedyString())
                                        .suggests(DravoNorClient::suggestLanguages)
                                        .executes(DravoNorClient::setLanguages)))
                        .then(ClientCommands.literal("add")
                                .then(ClientCommands.argument("language", StringArgumentType.word())
                                        .suggests(DravoNorClient::suggestLanguages)
                                        .executes(ctx -> changeLanguage(ctx, true))))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("language", StringArgumentType.word())
                                        .suggests(DravoNorClient::suggestLanguages)
                                        .executes(ctx -> changeLanguage(ctx, false))))
                        .then(ClientCommands.literal("autocorrect")
                                .then(ClientCommands.literal("on").executes(ctx -> setAutocorrect(ctx, true)))
                                .then(ClientCommands.literal("off").executes(ctx -> setAutocorrect(ctx, false))))
                        .then(ClientCommands.literal("commands")
                                .then(ClientCommands.literal("on").executes(ctx -> setCheckCommands(ctx, true)))
                                .then(ClientCommands.literal("off").executes(ctx -> setCheckCommands(ctx, false))))
                        .then(ClientCommands.literal("forget")
                                .then(ClientCommands.argument("word", StringArgumentType.greedyString())
                                        .executes(DravoNorClient::forget)))));
    }

    /**
     * The game's language code ("en_us", "es_es", ...), read from {@code options.txt}.
     * Falls back to English when the file can't be read.
     */
    private static String gameLanguage() {
        // options.txt sits in the game directory, not the config directory.
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        try {
            for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
                // The first matching line wins, and the value is stripped; for example
                // "lang:es_es" yields "es_es".
                if (line.startsWith("lang:")) {
                    return line.substring("lang:".length()).strip();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall back to English below.
        }
        // Reached when the file has no "lang:" line as well as when reading it fails.
        return "en_us";
    }

    private static CompletableFuture<Suggestions> suggestLanguages(CommandContext<FabricClientCommandSource> ctx,
                                                                   SuggestionsBuilder builder) {
        // Every code from Language.values() is offered; nothing here filters by the text already
        // typed.
        for (Language language : Language.values()) {
            builder.suggest(language.code());
        }
        return builder.buildFuture();
    }

    /** Opens the settings screen, scheduled on the client thread. */
    private static int openSettings(CommandContext<FabricClientCommandSource> ctx) {
        Minecraft client = ctx.getSource().getClient();
        // The command returns success right away, before the scheduled task has opened the screen.
        client.schedule(() -> client.gui.setScreen(new SpellcheckSettingsScreen(service)));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Languages are shown by their menu names, joined with ", ".
     */
    private static String languageNames(List<Language> languages) {
        return languages.stream()
                .map(SpellcheckSettingsScreen::menuName)
                .collect(Collectors.joining(", "));
    }

    private static int status(CommandContext<FabricClientCommandSource> ctx) {
        Settings s = service.settings();
        // The checks run in order, so "off" wins over "loading" and "loading" wins over an error;
        // for example, when enabled and ready with loadError "x", the state is "error: x".
        String state = !s.enabled ? "off"
                : !service.isReady() ? "loading"
                : service.loadError() != null ? "error: " + service.loadError() : "on";
        // The argument order (state, language names, dictionary size, commands flag) must match
        // the placeholders of the translation key.
        ctx.getSource().sendFeedback(Component.translatable("dravonor.command.status",
                state, languageNames(s.languages), service.userDictionary().size(),
                s.checkMessageCommands ? "on" : "off"));
        return Command.SINGLE_SUCCESS;
    }

    private static int setLanguages(CommandContext<FabricClientCommandSource> ctx) {
        String raw = StringArgumentType.getString(ctx, "languages");
        // Accept spaces as separators as well as commas.
        List<Language> languages = Language.parseList(raw.replace(' ', ','));
        // When parsing yields no language, an error is sent and 0 tells Brigadier the command
        // failed, leaving the settings unchanged.
        if (languages.isEmpty()) {
            ctx.getSource().sendError(Component.translatable("dravonor.command.unknown_language", raw));
            return 0;
        }
        service.setLanguages(languages);
        ctx.getSource().sendFeedback(Component.translatable("dravonor.command.language",
                languageNames(languages)));
        return Command.SINGLE_SUCCESS;
    }

    private static int changeLanguage(CommandContext<FabricClientCommandSource> ctx, boolean add) {
        String raw = StringArgumentType.getString(ctx, "language");
        // An unknown code is reported with the same message as in setLanguages.
        Language language = Language.parse(raw).orElse(null);
        if (language == null) {
            ctx.getSource().sendError(Component.translatable("dravonor.command.unknown_language", raw));
            return 0;
        }
        // The settings list is copied, so the change reaches the settings only through
        // setLanguages.
        List<Language> languages = new ArrayList<>(service.settings().languages);
        // Adding a language that is already present changes nothing but still goes through
        // setLanguages and reports the list.
        if (add && !languages.contains(language)) {
            languages.add(language);
        } else if (!add) {
            languages.remove(language);
            // Removing the only language is refused; with [en], "remove en" sends an error and
            // nothing is saved.
            if (languages.isEmpty()) {
                ctx.getSource().sendError(Component.translatable("dravonor.command.last_language"));
                return 0;
            }
        }
        service.setLanguages(languages);
        ctx.getSource().sendFeedback(Component.translatable("dravonor.command.language",
                languageNames(languages)));
        return Command.SINGLE_SUCCESS;
    }

    private static int setEnabled(CommandContext<FabricClientCommandSource> ctx, boolean enabled) {
        // The field is written first so that both the save and the refresh see the new value.
        service.settings().enabled = enabled;
        service.saveSettingsQuietly();
        service.refresh();
        ctx.getSource().sendFeedback(Component.translatable(enabled
                ? "dravonor.command.enabled" : "dravonor.command.disabled"));
        return Command.SINGLE_SUCCESS;
    }

    private static int setCheckCommands(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        service.settings().checkMessageCommands = on;
        service.saveSettingsQuietly();
        service.refresh();
        ctx.getSource().sendFeedback(Component.translatable(on
                ? "dravonor.command.commands_on" : "dravonor.command.commands_off"));
        return Command.SINGLE_SUCCESS;
    }

    private static int setAutocorrect(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // Unlike the enabled and commands switches, this one saves without calling refresh.
        service.settings().autocorrect = on;
        service.saveSettingsQuietly();
        ctx.getSource().sendFeedback(Component.translatable(on
                ? "dravonor.command.autocorrect_on" : "dravonor.command.autocorrect_off"));
        return Command.SINGLE_SUCCESS;
    }

    private static int forget(CommandContext<FabricClientCommandSource> ctx) {
        // Stripped so that trailing spaces typed after the word don't prevent a match.
        String word = StringArgumentType.getString(ctx, "word").strip();
        FabricClientCommandSource source = ctx.getSource();
        // Removal completes asynchronously, and the feedback is handed back to the client thread
        // with execute. The command has already returned success, whether or not the word is
        // found.
        service.removeFromDictionary(word).thenAccept(removed ->
                source.getClient().execute(() -> source.sendFeedback(Component.translatable(removed
                        ? "dravonor.command.forgot" : "dravonor.command.not_found", word))));
        return Command.SINGLE_SUCCESS;
    }
}
