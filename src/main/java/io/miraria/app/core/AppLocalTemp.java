/*
 * Returns a per-application folder inside the system temp directory, named after the executable
 * name. It creates the folder on every call if it is missing, and I/O failures become
 * UncheckedIOException.
 */
package io.miraria.app.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Temporary directories of the application, kept below the system temporary directory per user.
 */
public final class AppLocalTemp {

    private AppLocalTemp() {}

    public static Path getLocalTempDataDirectory() {
        var dir = AppSystemInfo.ofCurrent().getTemp().resolve(AppNames.ofCurrent().getExecutableName());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public static Path getLocalTempDataDirectory(String name) {
        // Only the base folder is created. The resolved sub-path is not.
        return getLocalTempDataDirectory().resolve(name);
    }
}
