// Stand-in for Minecraft (stubs/, see README): the client: font, options, screens, a client-thread
// queue drained every frame, the connection and the client command dispatcher.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options;
    public final Gui gui = new Gui(this);
    public final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextInputManager textInputManager = new TextInputManager();
    private ClientPacketListener connection;

    private Minecraft(Path gameDir) {
        options = new Options(gameDir);
    }

    public static Minecraft start(Path gameDir) {
        instance = new Minecraft(gameDir);
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One line of the host's output. */
    public static void print(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /**
     * Always queues the task, even on the client thread; Minecraft's own execute runs it at once
     * when called from the client thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    /** Runs a client command (no leading slash). */
    public void runCommand(String command) {
        try {
            commands.execute(command, new FabricClientCommandSource(this));
        } catch (CommandSyntaxException e) {
            print("[error] " + e.getMessage());
        }
    }
}
