/*
 * Opens a modal dialog with a required name field above the provider's own options, either to edit
 * a stored entry or to add a new store. Both public entry points build a StoreCreationModel and
 * hand it to show, which builds the overlay. Pressing OK runs on a background thread: it checks
 * the name, then either finishes the model or adds the entry directly. It then closes the overlay,
 * notifies the provider dialog's finish hook and the listener, and refreshes the hub list. Any
 * failure is reported and leaves the overlay open, because close is reached only after every step
 * succeeds.
 */
package io.miraria.app.hub.comp;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.ScrollComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.impl.ScanHubLeafProvider;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.ThreadHelper;

import java.util.function.Consumer;

import javafx.scene.layout.VBox;

/**
 * Dialogs to add a new connection to the storage or to edit an existing one.
 */
public final class StoreCreationDialog {

    private StoreCreationDialog() {}

    /**
     * The dialog of a stored connection: its name and its provider's own options over its store. OK keeps the entry,
     * with its uuid, children and secrets, and gives it the changed store.
     */
    public static void showEdit(DataStoreEntry entry) {
        // The provider may be null when none matches the store; show then offers the name field
        // alone.
        var provider = DataStoreProviders.byStore(entry.getStore()).orElse(null);
        // The entry goes into the model as its existing entry, there is no listener, and
        // requireComplete is true, so an edit always passes the validator and model.finish.
        show("editConnection", new StoreCreationModel(provider, entry, entry.getName(), entry.getStore()), null, true);
    }

    public static void showCreation(
            DataStore store,
            DataStoreCreationCategory category,
            Consumer<DataStoreEntry> listener,
            boolean requireComplete) {
        // A null initial name makes the other overload fall back to defaultName.
        showCreation(null, store, category, listener, requireComplete);
    }

    /**
     * The creation dialog of a store: the connection's name and its provider's own options. A connection that misses
     * a required value or fails its validation is refused with an error, and the dialog stays open.
     */
    public static void showCreation(
            String initialName,
            DataStore store,
            DataStoreCreationCategory category,
            Consumer<DataStoreEntry> listener,
            boolean requireComplete) {
        var provider = DataStoreProviders.byStore(store).orElse(null);
        var model = new StoreCreationModel(
                provider, null, initialName != null ? initialName : defaultName(store, category), store);
        show("addConnection", model, listener, requireComplete);
    }

    private static void show(
            String title, StoreCreationModel model, Consumer<DataStoreEntry> listener, boolean requireComplete) {
        var provider = model.getProvider();
        // Without a provider there is no provider dialog, so the content, the validator step and
        // the finish hook are all skipped.
        var dialog = provider != null ? provider.guiDialog(model, model.getStore()) : null;
        var options = new OptionsBuilder().nameAndDescription("storeName").addString(model.getName()).nonNull();
        var content = RegionBuilder.of(() -> dialog != null
                ? new VBox(8, options.build(), dialog.getComp().build())
                : new VBox(8, options.build()));
        var overlay = ModalOverlay.of(title, new ScrollComp(content.prefWidth(600)));
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(new ModalButton("ok", () -> ThreadHelper.runAsync(() -> {
            try {
                // The name option is nonNull, so an empty name throws here and the catch below
                // keeps the dialog open.
                options.check();
                DataStoreEntry added;
                // In complete mode the provider's validator and model.finish decide the result;
                // otherwise a new entry is built from the stripped name and the store, with no
                // check beyond the name.
                if (requireComplete) {
                    if (dialog != null && dialog.getValidator() != null) {
                        dialog.getValidator().checkComplete();
                    }
                    added = model.finish();
                    // Scanning is offered only for a new entry (no existing entry) whose store is
                    // a ShellStore and whose provider asks for it.
                    if (model.getExistingEntry() == null
                            && added.getStore() instanceof ShellStore
                            && provider != null
                            && provider.shouldShowScan()) {
                        ScanHubLeafProvider.showDialog(added.ref());
                    }
                } else {
                    added = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew(
                            model.getName().get().strip(), model.getStore().getValue()));
                    DataStorage.get().saveEntry(added);
                }
                // The overlay closes before the callbacks, which then run on this background
                // thread in order: the provider's finish hook, the listener, the list refresh.
                overlay.close();
                if (dialog != null && dialog.getOnFinish() != null) {
                    dialog.getOnFinish().accept(added);
                }
                if (listener != null) {
                    listener.accept(added);
                }
                refresh();
            } catch (Throwable t) {
                // Every Throwable, including a failed completeness check, is reported here instead
                // of escaping the background task.
                ErrorEventFactory.fromThrowable(t).handle();
            }
        }), false, true));
        overlay.show();
    }

    private static String defaultName(DataStore store, DataStoreCreationCategory category) {
        // Only a trailing "Store" is removed; for example, class SshStore with a category named
        // HOST gives "Ssh (host)", and gives "Ssh" without a category.
        var simple = store.getClass().getSimpleName().replaceAll("Store$", "");
        return category != null ? simple + " (" + category.name().toLowerCase() + ")" : simple;
    }

    private static void refresh() {
        // Before StoreViewState.init, or after reset, there is no list to refresh, so nothing
        // happens.
        var state = StoreViewState.get();
        if (state != null) {
            state.triggerStoreListUpdate();
        }
    }
}
