package io.miraria.app.storage;

import io.miraria.app.ext.ProcessControlProvider;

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
     * A file of the data directory that is synced with it, for example a tool's configuration.
     */
    default Path getDataFile(Path relative) {
        return DataStorage.get().getDataDir().resolve(relative);
    }
}
