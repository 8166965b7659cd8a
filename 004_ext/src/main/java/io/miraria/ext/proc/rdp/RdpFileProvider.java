/*
 * Registers the store type for RDP connections defined by a connection file, covering launch,
 * search, display placement, sharing and the edit dialog. A launch, from the hub or from a file
 * browser session, goes through the store: it retrieves the config, converts it into a launch
 * config and hands that to the store's launcher. The dialog keeps the file path and the identity
 * in their own properties, and its bound supplier builds a new store from their current values.
 * Whether the referenced file lies inside the data directory decides both the display parent and
 * whether the entry can be shared.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityChoiceBuilder;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class RdpFileProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launchBrowser(
            BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        // The session model and busy flag are ignored, so a browser launch runs exactly the same
        // runnable as a plain launch.
        return launch(entry);
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // The store is resolved inside the lambda, so nothing is read from the entry until the
            // launch actually runs.
            var store = entry.<RdpFileStore>getStore().asNeeded();
            var config = store.retrieveConfig();
            // The RDP tunnel provider ends its launch with the same retrieve, convert and launch
            // sequence and the same false, true flag pair.
            store.launchConfig(store.createLaunchConnectionConfig(config), false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = store.<RdpFileStore>asNeeded();
        // Only one search term is offered: the absolute path of the referenced file, so searches
        // on the folder or file name find this entry.
        return List.of(s.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The state property is created fixed at SUCCESS and never updated, so no reachability
        // check is shown for file entries.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.DESKTOP;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.DESKTOP;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        var rdp = store.<RdpFileStore>getStore().asNeeded();
        // Files inside the data directory get a null display parent, while any other file is
        // placed under the local machine entry.
        return rdp.getFile().isInDataDirectory() ? null : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> store2) {
        // The cast assumes the property holds an RdpFileStore, and a store without a file starts
        // the chooser with a null path.
        var auth = ((RdpFileStore) store2.getValue());
        var file = new SimpleObjectProperty<FilePath>(
                auth.getFile() != null ? auth.getFile().toAbsoluteFilePath(null) : null);
        var identity = new SimpleObjectProperty<>(auth.getIdentity());
        // The chooser edits the identity property, whose value the bind supplier reads back when
        // it builds the store.
        var id = new IdentityChoiceBuilder(
                        identity, true, false, true, false, false, "identityChoice", "rdpPasswordAuthentication")
                .build();

        // Synced copies go into an "rdp" folder under the data directory, keyed by the file's own
        // name, and the last argument is a supplier that always returns false.
        var syncDir = DataStorage.get().getDataDir().resolve("rdp");
        var sync = ContextualFileReferenceSync.of(syncDir, path -> path.getFileName().toString(), () -> false);

        // The file chooser is rooted at the local machine entry and its filter accepts only that
        // entry, and nonNull makes the file property required.
        return new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                file,
                                sync,
                                List.of(),
                                s -> s.equals(DataStorage.get().local())),
                        file)
                .nonNull()
                .sub(id, identity)
                .bind(
                        () -> {
                            // The supplier wraps the chosen path in a ContextualFileReference and
                            // takes the identity value unchanged.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(file.get()))
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store2)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry entry) {
        var store = entry.<RdpFileStore>getStore().asNeeded();
        // This follows the same rule as getDisplayParent: only files stored inside the data
        // directory can be shared.
        return store.getFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var rdp = sec.getWrapper().getEntry().<RdpFileStore>getStore().asNeeded();
        // Only the bare file name is shown, in a plain property that does not track later changes
        // to the store.
        return new SimpleStringProperty(rdp.getFile().toAbsoluteFilePath(null).getFileName());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default store has an identity derived from the category and no file, which the
        // dialog requires before it can finish.
        return RdpFileStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .build();
    }

    @Override
    public String getId() {
        return "rdpFile";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpFileStore.class);
    }
}
