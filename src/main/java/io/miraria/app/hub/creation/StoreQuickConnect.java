package io.miraria.app.hub.creation;

import io.miraria.app.action.QuickConnectProvider;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;

/**
 * Opens a connection from a quick connect text, {@code <provider name> <content>}: an existing connection to the same
 * target is opened again, else the provider's creation dialog is shown with the store the text describes.
 */
public final class StoreQuickConnect {

    private StoreQuickConnect() {}

    public static void launchQuickConnect(String text) {
        var split = text.strip().split("\\s+", 2);
        var provider = QuickConnectProvider.byName(split[0])
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalArgumentException("No quick connect for " + split[0])));
        var store = provider.createStore(split.length > 1 ? split[1] : "", null);
        var existing = provider.findExisting(store);
        if (existing.isPresent()) {
            provider.open(existing.get());
            return;
        }

        // An incomplete store is shown in the dialog instead
        if (provider.skipDialogIfPossible() && store.isComplete()) {
            var entry = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew(text.strip(), store));
            DataStorage.get().saveEntry(entry);
            if (StoreViewState.get() != null) {
                StoreViewState.get().triggerStoreListUpdate();
            }
            provider.open(entry);
            return;
        }

        PlatformThread.runLaterIfNeeded(() -> StoreCreationDialog.showCreation(
                text.strip(), store, null, provider::open, true));
    }
}
