/*
 * Writes text to a temporary file and opens it in the desktop's default application. It can also
 * report every later save back to a callback. Both entry points do their work in a background
 * task, and openString then starts a thread that polls the file's modification time. The WATCHED
 * map keeps the newest watcher of a path as the only one that delivers changes.
 */
package io.miraria.app.util;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.issue.ErrorEventFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class FileOpener {

    private static final long POLL_MILLIS = 1000;

    /**
     * Maps each watched file to its current watcher's token. A new watch on the same path replaces
     * the token, and the older thread stops when it sees the change.
     */
    private static final Map<Path, Object> WATCHED = new ConcurrentHashMap<>();

    private FileOpener() {}

    public static void openReadOnlyString(String content) {
        ThreadHelper.runFailableAsync(() -> {
            var file = editDirectory(UUID.randomUUID()).resolve("output.txt");
            Files.writeString(file, content != null ? content : "", StandardCharsets.UTF_8);
            file.toFile().setReadOnly();
            DesktopHelper.openFile(file);
        });
    }

    public static void openString(String fileName, UUID key, String input, Consumer<String> output) {
        ThreadHelper.runFailableAsync(() -> {
            // An equal key always resolves to the same directory, so reopening with the same key
            // and name overwrites the earlier file and takes over its watch.
            var file = editDirectory(key).resolve(fileName);
            Files.writeString(file, input != null ? input : "", StandardCharsets.UTF_8);
            // The watch starts from the time just after writing, so only saves made after this
            // point are reported.
            watch(file, Files.getLastModifiedTime(file), output);
            DesktopHelper.openFile(file);
        });
    }

    private static Path editDirectory(UUID key) throws IOException {
        var dir = AppSystemInfo.ofCurrent().getTemp().resolve("miraria-edit").resolve(key.toString());
        Files.createDirectories(dir);
        return dir;
    }

    private static void watch(Path file, FileTime initial, Consumer<String> output) {
        var token = new Object();
        WATCHED.put(file, token);
        var thread = ThreadHelper.createPlatformThread("file-watcher-" + file.getFileName(), true, () -> {
            var last = initial;
            while (!AppOperationMode.isInShutdown() && Files.exists(file)) {
                ThreadHelper.sleep(POLL_MILLIS);
                if (WATCHED.get(file) != token) {
                    break;
                }
                try {
                    var current = Files.getLastModifiedTime(file);
                    // Only a strictly newer modification time counts as a save.
                    if (current.compareTo(last) <= 0) {
                        continue;
                    }

                    last = current;
                    var content = Files.readString(file, StandardCharsets.UTF_8);
                    output.accept(content);
                } catch (IOException e) {
                    // The editor may still be writing the file, the next poll reads it again
                    if (!Files.exists(file)) {
                        break;
                    }
                } catch (Throwable t) {
                    // Failures other than I/O, such as those thrown by the callback, are reported,
                    // and polling goes on.
                    ErrorEventFactory.fromThrowable(t).handle();
                }
            }
            // Removes the entry only while it still holds this thread's token, so a newer
            // watcher's entry stays in place.
            WATCHED.remove(file, token);
        });
        thread.start();
    }
}
