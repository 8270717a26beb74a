// Stand-in for Minecraft (stubs/, see README): every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private void load() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    java.nio.file.Path dir = java.nio.file.Path.of(root.toURI());
                    try (var files = java.nio.file.Files.list(dir)) {
                        for (java.nio.file.Path ns : files.toList()) {
                            java.nio.file.Path file = ns.resolve("lang/en_us.json");
                            if (java.nio.file.Files.exists(file)) {
                                read(java.nio.file.Files.newBufferedReader(file, StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    String path = root.getPath();
                    try (ZipFile zip = new ZipFile(java.nio.file.Path.of(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile())) {
                        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                            if (LANG_FILE.matcher(e.getName()).matches()) {
                                read(new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void read(Reader reader) throws IOException {
        try (reader) {
            entries.putAll(new Gson().fromJson(reader, Map.class));
        }
    }
}
