// Stand-in for Minecraft (stubs/, see README): the clock and the platform.
package net.minecraft.util;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX
                : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** The stand-in opens nothing; it says what it would open. */
        public void openPath(Path path) {
            Minecraft.print("[host] open " + path);
        }
    }
}
