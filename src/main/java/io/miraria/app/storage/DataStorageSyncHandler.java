package io.miraria.app.storage;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.ProcessControlProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public interface DataStorageSyncHandler {

    DataStorageSyncHandler LOCAL = () -> false;

    static DataStorageSyncHandler getInstance() {
        if (ProcessControlProvider.get().getStorageSyncHandler() instanceof DataStorageSyncHandler handler) {
            return handler;
        }
        return LOCAL;
    }

    boolean hasExternalStoredCredentials();

    /**
     * The directory that is synced: the storage directory.
     */
    default Path getDirectory() {
        return AppProperties.get().getStorageDir();
    }

    /**
     * Brings the storage up to date with the place it is synced with, before it is loaded.
     */
    default void init() {}

    /**
     * Called after a file of the storage changed.
     */
    default void afterStorageChange() {}

    /**
     * A file of the data directory that is synced with it, for example a tool's configuration.
     */
    default Path getDataFile(Path relative) {
        return DataStorage.get().getDataDir().resolve(relative);
    }

    /**
     * Whether files of the data directory are synced to another place, so that a tool's files can be kept there.
     */
    default boolean supportsSync() {
        return false;
    }

    /**
     * Keeps a tool's file in the data directory: the file moves to the target, and a link to it takes its place.
     */
    default void addDataFile(Path source, Path target, DataStoreAccessScope scope) throws IOException {
        Files.createDirectories(target.getParent());
        if (!Files.exists(target)) {
            Files.move(source, target);
        } else {
            Files.delete(source);
        }
        Files.createSymbolicLink(source, target);
    }
}
