/*
 * Stores a file path so that paths inside the storage's data directory are kept under a "<DATA>"
 * prefix and are resolved again against whichever data directory is loaded. References compare by
 * that stored string and serialize to it as a plain JSON string.
 */
package io.miraria.app.storage;

import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.nio.file.Path;

import lombok.EqualsAndHashCode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

@EqualsAndHashCode
public final class ContextualFileReference {

    private static final String DATA_DIR_VARIABLE = "<DATA>";

    private final String path;

    private ContextualFileReference(String path) {
        this.path = path;
    }

    @JsonCreator
    public static ContextualFileReference of(String s) {
        // Null or blank input gives null rather than a reference.
        if (s == null || s.isBlank()) {
            return null;
        }

        var stripped = s.strip();
        var dataDir = dataDir();
        if (dataDir != null) {
            var unixPath = stripped.replace('\\', '/');
            var unixDataDir = dataDir.toString().replace('\\', '/');
            // The "/" test keeps /opt/data2 from matching data directory /opt/data, while
            // /opt/data/keys/id becomes "<DATA>/keys/id". Only matching paths get backslashes
            // turned into slashes, and the match is case-sensitive.
            if (unixPath.equals(unixDataDir) || unixPath.startsWith(unixDataDir + "/")) {
                return new ContextualFileReference(DATA_DIR_VARIABLE + unixPath.substring(unixDataDir.length()));
            }
        }
        return new ContextualFileReference(stripped);
    }

    public static ContextualFileReference of(FilePath file) {
        return file != null ? of(file.toString()) : null;
    }

    private static Path dataDir() {
        var storage = DataStorage.get();
        return storage != null ? storage.getDataDir() : null;
    }

    public boolean isInDataDirectory() {
        return path.startsWith(DATA_DIR_VARIABLE);
    }

    public FilePath toAbsoluteFilePath(ShellControl sc) {
        if (isInDataDirectory()) {
            var dataDir = dataDir();
            if (dataDir == null) {
                throw new IllegalStateException("File " + path + " lies in the data directory, but no storage is loaded");
            }

            var relative = path.substring(DATA_DIR_VARIABLE.length());
            // "<DATA>/keys/id" leaves "/keys/id", whose leading slash is dropped before joining; a
            // bare "<DATA>" is the data directory itself.
            return relative.isEmpty() ? FilePath.of(dataDir) : FilePath.of(dataDir).join(relative.substring(1));
        }

        var file = FilePath.of(path);
        // A tilde is resolved against the local home only for a local or absent shell; for a
        // remote shell the path is returned unchanged.
        if (sc == null || sc.isLocal()) {
            return file.resolveTildeHome(FilePath.of(Path.of(System.getProperty("user.home"))));
        }
        return file;
    }

    @JsonValue
    public String serialize() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
