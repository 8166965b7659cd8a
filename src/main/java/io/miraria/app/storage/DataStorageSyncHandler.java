package io.miraria.app.storage;

import io.miraria.app.ext.ProcessControlProvider;

public interface DataStorageSyncHandler {

    DataStorageSyncHandler LOCAL = () -> false;

    static DataStorageSyncHandler getInstance() {
        if (ProcessControlProvider.get().getStorageSyncHandler() instanceof DataStorageSyncHandler handler) {
            return handler;
        }
        return LOCAL;
    }

    boolean hasExternalStoredCredentials();
}
