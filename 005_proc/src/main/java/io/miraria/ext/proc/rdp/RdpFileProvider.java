/*
 * Registers the "rdpFile" store kind, whose stores point at an existing RDP connection file plus
 * an optional identity. Launching asks the store to parse the file, builds a launch config from it
 * and starts the connection. The dialog edits a file reference and an identity, and rebuilds a new
 * RdpFileStore from them on every change. Whether the file lies inside the data directory decides
 * both the display parent and whether the entry can be shared.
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
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.OptionsBuilder;
import io.miraria.core.FailableRunnable;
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
        // Browser launches take the same path as a normal launch, so both behave alike.
        return launch(entry);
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
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // Nothing runs until the caller invokes the returned runnable. The file is read again on
        // each launch, so edits to it take effect without recreating the entry.
        return () -> {
            var store = entry.getStore().<RdpFileStore>asNeeded();
            var config = store.createLaunchConnectionConfig(store.retrieveConfig());
            store.launchConfig(config, false, true);
        };
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        var auth = store.<RdpFileStore>asNeeded();
        // The absolute path of the file is the only search term, so entries can be found by
        // directory or file name.
        return List.of(auth.getFile().toAbsoluteFilePath(null).toString());
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper wrapper) {
        // The state always shows SUCCESS; the file is not checked for existence here.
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
        var fileStore = store.getStore().<RdpFileStore>asNeeded();
        // Files kept in the app's data directory get no display parent, while files elsewhere are
        // grouped under the local machine entry.
        var parit = fileStore.getFile().isInDataDirectory() ? null : DataStorage.get().local();
        return parit;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        var value = store.getValue().<RdpFileStore>asNeeded();
        // A store without a file yet, such as one made by defaultStore, starts the dialog with an
        // empty file field instead of failing on null.
        var file = new SimpleObjectProperty<>(
                value.getFile() != null ? value.getFile().toAbsoluteFilePath(null) : null);
        var identity = new SimpleObjectProperty<IdentityValue>(value.getIdentity());
        var identityChoice = new IdentityChoiceBuilder(
                        null, identity, true, false, true, false, false, "identityChoice", "rdpPasswordAuthentication")
                .build();

        // The sync target is the "rdp" folder inside the data directory, and each file is keyed by
        // its bare file name.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("rdp"), p -> p.getFileName().toString(), () -> false);

        // The file chooser starts on the local machine, and its filter accepts only that entry.
        // The file is required, while the identity is a nested sub-form.
        return new OptionsBuilder()
                .nameAndDescription("rdpFileLocation")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                file,
                                sync,
                                List.of(),
                                c -> c.equals(DataStorage.get().local())),
                        file)
                .nonNull()
                .sub(identityChoice, identity)
                .bind(
                        () -> {
                            // Each bind call builds a fresh immutable store from the current
                            // property values and writes it back to the store property.
                            return RdpFileStore.builder()
                                    .file(ContextualFileReference.of(file.get()))
                                    .identity(identity.getValue())
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry keyStore) {
        // Only files inside the data directory are shareable, which mirrors getDisplayParent.
        return keyStore.getStore().<RdpFileStore>asNeeded().getFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        var store = sec.getWrapper().getEntry().getStore().<RdpFileStore>asNeeded();
        // Only the file name is shown, not its full path; the full path stays available through
        // search.
        var name = store.getFile().toAbsoluteFilePath(null).getFileName();
        return new SimpleStringProperty(name);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:rdpFile_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // The default store has no file, so it fails checkComplete until the user picks one.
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
