/*
 * Stores small values as JSON files named after their key, read and written with the shared
 * Jackson mapper. A read falls back to the caller's supplier when the file is missing, holds null
 * or fails to parse. Read, write and delete failures are reported as expected errors and otherwise
 * swallowed, so these errors don't reach callers.
 */
package io.miraria.app.core;

import com.fasterxml.jackson.databind.JavaType;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Small values the program remembers between starts, for example the last user who logged in, kept as JSON files
 * in the cache folder of the data directory.
 */
public final class AppCache {

    private AppCache() {}

    private static Path getFile(String key) {
        // The key is used as the file name as is. For example, a key lastUser maps to the data
        // directory's cache/lastUser.json.
        return AppProperties.get().getDataDir().resolve("cache").resolve(key + ".json");
    }

    public static <T> T getNonNull(String key, Class<T> type, Supplier<T> notPresent) {
        return getNonNull(key, JacksonMapper.getDefault().constructType(type), notPresent);
    }

    public static <T> T getNonNull(String key, JavaType type, Supplier<T> notPresent) {
        var file = getFile(key);
        if (!Files.exists(file)) {
            return notPresent.get();
        }

        try {
            T value = JacksonMapper.getDefault().readValue(file.toFile(), type);
            // A file holding JSON null is treated like a missing entry.
            return value != null ? value : notPresent.get();
        } catch (Exception e) {
            // A broken file is reported but not deleted, so every read reports it again and asks
            // the supplier until the entry is rewritten.
            ErrorEventFactory.fromThrowable("Unable to read cache entry " + key, e).omit().expected().handle();
            return notPresent.get();
        }
    }

    public static boolean getBoolean(String key, boolean notPresent) {
        return getNonNull(key, Boolean.class, () -> notPresent);
    }

    public static <T> void update(String key, T value) {
        var file = getFile(key);
        try {
            // Creates the cache folder on the first write.
            Files.createDirectories(file.getParent());
            JacksonMapper.getDefault().writeValue(file.toFile(), value);
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable("Unable to write cache entry " + key, e).omit().expected().handle();
        }
    }

    public static void clear(String key) {
        try {
            Files.deleteIfExists(getFile(key));
        } catch (IOException e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }
}
