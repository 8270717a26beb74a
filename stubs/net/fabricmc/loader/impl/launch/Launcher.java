// Stand-in for Fabric Loader (stubs/, see README): the launcher. It boots the real Mixin, loads the
// mod's and the stand-in's classes through Mixin's transformer, and runs the stand-in client.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    static final TransformingClassLoader LOADER = new TransformingClassLoader(Launcher.class.getClassLoader());

    private Launcher() {
    }

    /** Usage: Launcher GAME_DIR, driver lines on standard input. */
    public static void main(String[] args) throws Exception {
        String gameDir = args.length > 0 ? args[0] : "run";
        JsonObject mod;
        // Only one fabric.mod.json, the first the class loader finds, is read, whereas Fabric
        // Loader discovers every mod.
        try (var in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = new JsonParser().parse(in).getAsJsonObject();
        }
        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        Class<?> game = Class.forName("net.fabricmc.loader.impl.Game", true, LOADER);
        game.getMethod("run", String.class, List.class, List.class)
                .invoke(null, gameDir, names(entrypoints, "client"), names(entrypoints, "modmenu"));
        System.exit(0);
    }

    /**
     * Entries must be plain strings, and only client and modmenu are read, whereas Fabric Loader
     * also takes adapter objects and runs main entrypoints before client ones.
     */
    private static List<String> names(JsonObject entrypoints, String key) {
        List<String> out = new ArrayList<>();
        if (entrypoints.has(key)) {
            entrypoints.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }
}
