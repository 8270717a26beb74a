// Stand-in for Fabric Loader and the Minecraft client (stubs/, see README): creates the entrypoints,
// starts the client and runs the driver lines of standard input (HOST.md), a frame each 20 ms.
package net.fabricmc.loader.impl;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.dravonor.client.DravoNorHost;
import dev.dravonor.client.DravoNorOverlay;
import dev.dravonor.core.Misspelling;
import dev.dravonor.ui.Rect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.CommandBuildContext;

public final class Game {
    private static final long FRAME_MS = 20;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("backspace", KeyEvent.BACKSPACE),
            Map.entry("delete", KeyEvent.DELETE), Map.entry("enter", KeyEvent.ENTER), Map.entry("escape", KeyEvent.ESCAPE),
            Map.entry("tab", KeyEvent.TAB), Map.entry("up", KeyEvent.UP), Map.entry("down", KeyEvent.DOWN),
            Map.entry("left", KeyEvent.LEFT), Map.entry("right", KeyEvent.RIGHT), Map.entry("home", KeyEvent.HOME),
            Map.entry("end", KeyEvent.END), Map.entry("period", 55), Map.entry("space", KeyEvent.SPACE));

    private final Minecraft mc;
    private final List<ModMenuApi> menus;
    private int mouseX;
    private int mouseY;
    private GuiGraphicsExtractor lastFrame;

    private Game(Minecraft mc, List<ModMenuApi> menus) {
        this.mc = mc;
        this.menus = menus;
    }

    public static void run(String gameDir, List<String> client, List<String> modmenu) throws Exception {
        Path dir = Path.of(gameDir);
        FabricLoader.start(dir);
        List<ModMenuApi> menus = new ArrayList<>();
        for (String name : modmenu) {
            menus.add((ModMenuApi) create(name));
        }
        Minecraft mc = Minecraft.start(dir);
        for (String name : client) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // Commands are registered once, at start-up, with a fresh build context, whereas
            // Fabric API fires this callback each time the client receives a server's command
            // tree.
            callback.register(mc.commands, new CommandBuildContext());
        }
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(l -> l.onClientStarted(mc));
        Minecraft.print("[host] client started");
        new Game(mc, menus).drive(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(l -> l.onClientStopping(mc));
        Minecraft.print("[host] client stopped");
    }

    private static Object create(String name) throws ReflectiveOperationException {
        return Class.forName(name, true, Game.class.getClassLoader()).getConstructor().newInstance();
    }

    /** Reads the driver lines on their own thread, so frames go on while no line is waiting. */
    private void drive(BufferedReader in) throws InterruptedException {
        BlockingQueue<Optional<String>> queue = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    queue.add(Optional.of(line));
                }
            } catch (IOException e) {
                Minecraft.print("[host] standard input failed: " + e.getMessage());
            }
            queue.add(Optional.empty());
        }, "driver input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Frames come only from this driver: one whenever no line arrives within 20 ms, and
            // one after each line is acted on, where the real client renders continuously.
            Optional<String> next = queue.poll(FRAME_MS, TimeUnit.MILLISECONDS);
            if (next == null) {
                frame();
                continue;
            }
            if (next.isEmpty()) {
                return;
            }
            try {
                act(next.get());
            } catch (IOException | RuntimeException e) {
                Minecraft.print("[host] " + next.get() + " failed: " + e);
            }
            frame();
        }
    }

    private void act(String line) throws IOException, InterruptedException {
        int space = line.indexOf(' ');
        String verb = space < 0 ? line.strip() : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        switch (verb) {
            case "type" -> type(rest);
            case "key" -> key(rest.strip());
            case "move" -> move(args);
            case "click" -> {
                move(args);
                int button = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                if (mc.screen != null) mc.screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), false);
            }
            case "scroll" -> {
                if (mc.screen != null) mc.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(args[0]));
            }
            case "wait" -> {
                long end = System.nanoTime() + Long.parseLong(args[0]) * 1_000_000L;
                while (System.nanoTime() < end) {
                    frame();
                    Thread.sleep(FRAME_MS);
                }
            }
            case "players" -> mc.setConnection(new ClientPacketListener(Arrays.stream(args)
                    .map(n -> new PlayerInfo(new GameProfile(n))).toList()));
            case "modmenu" -> modmenu();
            case "complete" -> complete(rest.startsWith("/") ? rest.substring(1) : rest);
            case "show" -> {
                show();
                Minecraft.print("[show] end");
            }
            case "shot" -> {
                frame();
                GuiGraphicsExtractor shot = lastFrame != null ? lastFrame
                        : new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
                ImageIO.write(shot.image(), "png", new File(rest.strip()));
            }
            case "" -> { }
            default -> Minecraft.print("[host] unknown driver line: " + line);
        }
    }

    private void frame() {
        mc.runTasks();
        if (mc.screen != null) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            // A frame only builds the screen's render state into a fresh image of the fixed GUI
            // size, with a partial tick of 0; no window is shown.
            mc.screen.extractRenderState(graphics, mouseX, mouseY, 0);
            lastFrame = graphics;
        } else {
            lastFrame = null;
        }
    }

    private void type(String text) {
        if (mc.screen == null) {
            // Typing with no screen open first opens an empty chat screen, where the real client
            // opens chat only from its key binding.
            mc.gui.setScreen(new ChatScreen(""));
            frame();
        }
        text.codePoints().forEach(cp -> {
            mc.screen.charTyped(new CharacterEvent(cp, 0));
            frame();
        });
    }

    private void key(String spec) {
        int modifiers = 0;
        String name = spec.toLowerCase(Locale.ROOT);
        for (String[] m : new String[][] {{"shift+", "1"}, {"ctrl+", "2"}, {"alt+", "4"}, {"super+", "8"}}) {
            while (name.startsWith(m[0])) {
                modifiers |= Integer.parseInt(m[1]);
                name = name.substring(m[0].length());
            }
        }
        Integer code = KEYS.get(name);
        if (code == null && name.length() == 1 && name.charAt(0) >= 'a' && name.charAt(0) <= 'z') {
            // Letters a to z get key codes 4 to 29 here, unlike GLFW key codes, where A is 65.
            code = 4 + name.charAt(0) - 'a';
        }
        if (code == null) {
            Minecraft.print("[host] unknown key: " + spec);
        } else if (mc.screen != null) {
            mc.screen.keyPressed(new KeyEvent(code, modifiers));
        }
    }

    private void move(String[] args) {
        mouseX = Integer.parseInt(args[0]);
        mouseY = Integer.parseInt(args[1]);
    }

    private void modmenu() {
        Screen parent = mc.screen;
        for (ModMenuApi menu : menus) {
            // The screen from every Mod Menu entrypoint is opened in turn over the same parent, so
            // the last non-null one stays open, whereas Mod Menu opens only the chosen mod's
            // screen.
            Screen screen = menu.getModConfigScreenFactory().create(parent);
            if (screen == null) {
                Minecraft.print("[host] modmenu: no config screen");
            } else {
                mc.gui.setScreen(screen);
            }
        }
    }

    private void complete(String input) {
        try {
            Minecraft.print("[complete] " + String.join(" ", mc.commands.complete(input, new FabricClientCommandSource(mc)).texts()));
        } catch (CommandSyntaxException e) {
            Minecraft.print("[error] " + e.getMessage());
        }
    }

    private void show() {
        frame();
        Screen screen = mc.screen;
        if (screen == null) {
            Minecraft.print("[show] no screen");
            return;
        }
        if (screen instanceof ChatScreen chat) {
            Minecraft.print("[show] chat \"" + chat.input().getValue() + "\" caret " + chat.input().getCursorPosition());
            DravoNorOverlay overlay = screen instanceof DravoNorHost host ? host.dravonor$overlay() : null;
            if (overlay == null) {
                return;
            }
            List<Misspelling> words = overlay.underlinedWords();
            List<Rect> rects = overlay.underlineRects();
            for (int i = 0; i < words.size(); i++) {
                Misspelling m = words.get(i);
                Rect r = rects.get(i);
                Minecraft.print("[show] underline " + m.word() + " " + m.start() + ".." + m.end()
                        + " at " + r.x() + " " + r.y() + " " + r.width() + " " + r.height());
            }
            Rect popover = overlay.popoverRect();
            if (popover != null) {
                Minecraft.print("[show] popover " + (overlay.popoverIsKeyboard() ? "keyboard" : "pointer") + " at "
                        + popover.x() + " " + popover.y() + " " + popover.width() + " " + popover.height()
                        + ": " + String.join(" | ", overlay.popoverRows()));
                for (int i = 0; i < overlay.popoverRows().size(); i++) {
                    int[] c = overlay.popoverRowCenter(i);
                    Minecraft.print("[show] row " + i + " " + overlay.popoverRows().get(i) + " at " + c[0] + " " + c[1]);
                }
            }
            if (overlay.noticeText() != null) Minecraft.print("[show] notice " + overlay.noticeText());
            if (overlay.welcomeTip() != null) Minecraft.print("[show] welcome " + overlay.welcomeTip());
            return;
        }
        Minecraft.print("[show] screen " + screen.getTitle().getString());
        for (AbstractWidget w : screen.renderables()) {
            if (w.visible) {
                Minecraft.print("[show] widget \"" + w.getMessage().getString() + "\" at " + w.getX() + " " + w.getY()
                        + " " + w.getWidth() + " " + w.getHeight() + (w.isFocused() ? " focused" : "")
                        + (w.active ? "" : " inactive"));
            }
        }
        Tooltip tooltip = screen.hoveredTooltip();
        if (tooltip != null) {
            Minecraft.print("[show] tooltip " + tooltip.message().getString().replace("\n", " / "));
        }
    }
}
