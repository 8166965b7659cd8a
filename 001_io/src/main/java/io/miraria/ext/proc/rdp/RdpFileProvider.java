/*
 * Registers the data store provider for RdpFileStore, a store that points at an RDP connection
 * file on the local machine. Launching, from the hub or the browser, returns a runnable that
 * parses the file through the store, turns it into a launch connection and starts it. The creation
 * dialog binds a file choice and an identity choice into a freshly built RdpFileStore that is
 * written back into the caller's property. Whether the file sits in the data directory decides
 * both the display parent and whether the entry is syncable.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.comp.BaseRegionBuilder;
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
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry store, BooleanProperty busy) {
        // The browser model and busy flag are not used; browser launches run exactly the same
        // runnable as a normal launch.
        return launch(store);
    }

    @Override
    public String getId() {
        return "rdpFile";
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.RDP;
    }

    @Override
    public int getOrderPriority() {
        return 1;
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(RdpFileStore.class);
    }

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry store) {
        // All work is deferred into the returned runnable, so the file is read only when the
        // caller runs it, and parse or launch errors surface as exceptions from that run.
        return () -> {
            // The cast matches getStoreClasses, which declares RdpFileStore as the only store
            // class this provider handles.
            var s = (RdpFileStore) store.getStore().asNeeded();
            // The order matters: retrieveConfig parses the file and may inject a username, and the
            // connection config is built from that result before it is launched.
            var config = s.retrieveConfig();
            var conn = s.createLaunchConnectionConfig(config);
            s.launchConfig(conn, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var s = (RdpFileStore) store.asNeeded();
        // The absolute path of the referenced file is the single search term, so entries can be
        // found by path.
        return List.of(s.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state indicator is fixed at success, because no check of the file or a host is run
        // here.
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
        var s = (RdpFileStore) store.getStore().asNeeded();
        // A file stored inside the data directory gets no display parent, while a file anywhere
        // else is listed under the local machine entry.
        return s.getFile().isInDataDirectory() ? null : DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var st = (RdpFileStore) p.getValue();
        // An existing reference seeds the chooser with its absolute path, and a new store without
        // a file starts empty.
        var filePath = new SimpleObjectProperty<FilePath>(
                st.getFile() != null ? st.getFile().toAbsoluteFilePath(null) : null);
        var id = new SimpleObjectProperty<>(st.getIdentity());
        var identityChoiceBuilder = new IdentityChoiceBuilder(
                id,
                true,
                false,
                true,
                false,
                false,
                false,
                "identityChoice",
                "rdpPasswordAuthentication");
        var identityBuilder = identityChoiceBuilder.build();

        // Synced files go into the "rdp" subfolder of the data directory and keep the chosen
        // file's name, so a chosen /home/u/office.rdp is stored there as office.rdp.
        var syncFilePath = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("rdp"), path -> path.getFileName().toString(), () -> false);
        // The chooser starts on the local machine, and its host filter accepts only that entry, so
        // files are always picked locally; nonNull makes the file mandatory.
        var builder = new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                filePath,
                                syncFilePath,
                                List.of(),
                                host -> host.equals(DataStorage.get().local()),
                                false),
                        filePath)
                .nonNull()
                .sub(identityBuilder, id)
                .bind(
                        () -> {
                            // Each rebuild creates a new store from the current path and identity,
                            // and bind writes the result into p for the caller.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(filePath.get()))
                                    .identity(id.getValue())
                                    .build();
                        },
                        p);
        return builder.buildDialog();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        var s = (RdpFileStore) entry.getStore().asNeeded();
        // Only files kept in the data directory can be synced, the same condition that removes the
        // local machine as display parent.
        return s.getFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var store = (RdpFileStore) sec.getWrapper().getEntry().getStore().asNeeded();
        // Only the file name is shown as information, not the full path.
        return new SimpleStringProperty(store.getFile().toAbsoluteFilePath(null).getFileName());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default store carries only an identity derived from the category; the file stays
        // null, so checkComplete rejects it until a file is chosen.
        return RdpFileStore.builder()
                .identity(IdentityValue.ofCategory(category))
                .build();
    }
}
