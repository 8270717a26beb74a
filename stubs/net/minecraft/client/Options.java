// Stand-in for Minecraft (stubs/, see README): the `lang:` line of the game folder's options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Options {
    public String languageCode = "en_us";

    Options(Path gameDir) {
        try {
            for (String line : Files.readAllLines(gameDir.resolve("options.txt"))) {
                if (line.startsWith("lang:")) {
                    languageCode = line.substring(5).strip();
                }
            }
        } catch (IOException e) {
            // No options yet: English.
        }
    }
}
