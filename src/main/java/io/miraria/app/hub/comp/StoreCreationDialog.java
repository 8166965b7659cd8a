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

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.VBox;

/**
 * Dialogs to add a new connection to the storage or to edit an existing one.
 */
public final class StoreCreationDialog {

    private StoreCreationDialog() {}

    public static void showEdit(DataStoreEntry entry) {
        var name = new SimpleStringProperty(entry.getName());
        var options = new OptionsBuilder().nameAndDescription("storeName").addString(name).nonNull();
        var overlay = ModalOverlay.of("editConnection", options.buildComp().prefWidth(500));
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(ModalButton.ok(() -> {
            if (name.get() == null || name.get().isBlank()) {
                return;
            }

            entry.setName(name.get().strip());
            entry.touch();
            refresh();
        }));
        overlay.show();
    }

    public static void showCreation(
            DataStore store,
            DataStoreCreationCategory category,
            Consumer<DataStoreEntry> listener,
            boolean requireComplete) {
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
        var dialog = provider != null ? provider.guiDialog(model, model.getStore()) : null;
        var options = new OptionsBuilder().nameAndDescription("storeName").addString(model.getName()).nonNull();
        var content = RegionBuilder.of(() -> dialog != null
                ? new VBox(8, options.build(), dialog.getComp().build())
                : new VBox(8, options.build()));
        var overlay = ModalOverlay.of("addConnection", new ScrollComp(content.prefWidth(600)));
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(new ModalButton("ok", () -> ThreadHelper.runAsync(() -> {
            try {
                options.check();
                DataStoreEntry added;
                if (requireComplete) {
                    if (dialog != null && dialog.getValidator() != null) {
                        dialog.getValidator().checkComplete();
                    }
                    added = model.finish();
                    if (added.getStore() instanceof ShellStore && provider != null && provider.shouldShowScan()) {
                        ScanHubLeafProvider.showDialog(added.ref());
                    }
                } else {
                    added = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew(
                            model.getName().get().strip(), model.getStore().getValue()));
                    DataStorage.get().saveEntry(added);
                }
                overlay.close();
                if (dialog != null && dialog.getOnFinish() != null) {
                    dialog.getOnFinish().accept(added);
                }
                if (listener != null) {
                    listener.accept(added);
                }
                refresh();
            } catch (Throwable t) {
                ErrorEventFactory.fromThrowable(t).handle();
            }
        }), false, true));
        overlay.show();
    }

    private static String defaultName(DataStore store, DataStoreCreationCategory category) {
        var simple = store.getClass().getSimpleName().replaceAll("Store$", "");
        return category != null ? simple + " (" + category.name().toLowerCase() + ")" : simple;
    }

    private static void refresh() {
        var state = StoreViewState.get();
        if (state != null) {
            state.triggerStoreListUpdate();
        }
    }
}
