/*
 * Warns the user when the synced storage directory holds a `stores` folder with at least one
 * subfolder, which is the folder layout of an older vault. It reads nothing from those folders and
 * only reports an expected error through the error event factory.
 */
package io.miraria.app.storage;

import io.miraria.app.issue.ErrorEventFactory;

import java.io.IOException;
import java.nio.file.Files;

public final class DataStorageCompatibilityCheck {

    private DataStorageCompatibilityCheck() {}

    /**
     * Connections of an older vault lie in a folder each ({@code stores/<uuid>/}), which this version does not read.
     */
    public static void showLegacyVaultMigrationErrorIfNeeded() throws IOException {
        var stores = DataStorageSyncHandler.getInstance().getDirectory().resolve("stores");
        if (!Files.isDirectory(stores)) {
            return;
        }

        // The listing stream is closed by try-with-resources, which releases the directory handle
        // before the error is raised.
        try (var list = Files.list(stores)) {
            if (list.noneMatch(Files::isDirectory)) {
                return;
            }
        }

        ErrorEventFactory.fromMessage("The vault holds connections in the folder layout of an older version in "
                        + stores + ", which this version does not read.")
                .expected()
                .handle();
    }
}
