/*
 * Runs a client in a child JVM and talks to it over plain text: driver lines go to its standard
 * input, and a background thread gathers every output line into a shared list. Tests call await to
 * match the next log line by regular expression, show to collect the current show lines, and close
 * to end the input and wait for exit. Reads of the list and cursor happen under the list's lock,
 * and each match moves the cursor forward, so output is consumed strictly in order.
 */
package dev.dravonor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Plays the stand-in client from the README's start, in a fresh JVM, a driver line at a time. */
final class Player implements AutoCloseable {
    /**
     * Upper bound in milliseconds for each wait: a matching line, a show condition, process exit
     * and the reader join.
     */
    private static final long TIMEOUT_MS = 60_000;

    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    private final Thread reader;
    /**
     * Index of the first output line not yet consumed by a match; only await moves it.
     */
    private int cursor;

    Player(Path dir) throws IOException {
        // Compiled classes come first, then the dependency class path listed in
        // target/classpath.txt.
        String classPath = "target/classes" + java.io.File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).strip();
        // Launches the Fabric loader's launcher on the same Java runtime with the folder as its
        // one argument; stderr is merged so log lines can be awaited like any other.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.fabricmc.loader.impl.launch.Launcher", dir.toString())
                .redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    // Each line is appended and waiters are woken under the same lock await holds.
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // A daemon, so a reader still blocked on output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the client, and waits for the dictionaries named. */
    static Player start(Path dir, String... dictionaries) throws IOException {
        // Dictionaries are awaited in the order given and each match moves the cursor past its
        // line, so naming them out of output order would wait for a line already passed.
        Player player = new Player(dir);
        for (String code : dictionaries) {
            player.await("Loaded " + code + " dictionary");
        }
        return player;
    }

    Player send(String... driverLines) throws IOException {
        for (String line : driverLines) {
            input.write(line + "\n");
        }
        input.flush();
        return this;
    }

    /** The next output line that matches, waiting for it. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (lines) {
            while (true) {
                // Scans from the cursor and returns the first line with a match anywhere in it,
                // moving the cursor just past that line, so nothing printed before the last match
                // can be found again.
                for (int i = cursor; i < lines.size(); i++) {
                    if (pattern.matcher(lines.get(i)).find()) {
                        cursor = i + 1;
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails after 60 s, or sooner once the process has exited and the cursor has
                // reached the end of the output.
                if (left <= 0 || !process.isAlive() && cursor >= lines.size()) {
                    throw new AssertionError("no line matching " + regex + " in:\n" + String.join("\n", lines));
                }
                try {
                    // Wakes at least every 200 ms so the exit and deadline checks run even if no
                    // new line arrives.
                    lines.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** What `show` prints now. */
    List<String> show() throws IOException {
        int from;
        synchronized (lines) {
            // Lines before this point, including unconsumed log lines, are skipped from here on.
            from = cursor;
        }
        send("show");
        await("^\\[show\\] end");
        synchronized (lines) {
            // cursor - 1 is the end marker's index, so the slice runs from the starting point up
            // to but not including the marker, and other output interleaved there is dropped by
            // the filter.
            return lines.subList(from, cursor - 1).stream().filter(l -> l.startsWith("[show]")).toList();
        }
    }

    /** What `show` prints once it satisfies the condition. */
    List<String> showUntil(Predicate<List<String>> condition) throws IOException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            List<String> shown = show();
            if (condition.test(shown)) {
                return shown;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never shown as expected:\n" + String.join("\n", shown));
            }
            // Between polls the client is asked to wait 100 ms; the loop gives up after 60 s,
            // reporting the last show output.
            send("wait 100");
        }
    }

    /** The centre of the shown widget with that message. */
    static String centre(List<String> shown, String message) {
        for (String line : shown) {
            if (line.startsWith("[show] widget \"" + message + "\" at ")) {
                String[] r = line.substring(line.indexOf(" at ") + 4).split(" ");
                // Widget lines end "at x y width height" and the centre uses integer halves, so
                // Done at 113 215 200 20 gives "213 225".
                return (Integer.parseInt(r[0]) + Integer.parseInt(r[2]) / 2) + " " + (Integer.parseInt(r[1]) + Integer.parseInt(r[3]) / 2);
            }
        }
        throw new AssertionError("no widget " + message + " in " + shown);
    }

    static Predicate<List<String>> has(String text) {
        // Plain substring match against each shown line.
        return shown -> shown.stream().anyMatch(l -> l.contains(text));
    }

    /** Ends the input, waits for the client to stop and gives its whole output. */
    @Override
    public void close() throws IOException {
        // Closing standard input is the client's signal to stop; it gets 60 s before being killed.
        input.close();
        try {
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("the client did not stop");
            }
            // Joining the reader makes sure every output line is in the list before close returns.
            reader.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

}
