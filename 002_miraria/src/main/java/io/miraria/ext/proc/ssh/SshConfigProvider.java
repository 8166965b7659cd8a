/*
 * Registers the SSH config store type: its categories, the parent it is shown under, its default
 * store and its creation dialog. The dialog keeps two properties, the host shell store and the
 * config file path, and builds a fresh store from them for the bound store property. The path
 * chooser works against the chosen host. Sync eligibility depends on where the config file lives.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.CountGroupStoreProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.ext.GuiDialog;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

public final class SshConfigProvider implements CountGroupStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public DataStoreEntryRef<?> getDisplayParent(DataStoreEntry entry) {
        var store = (SshConnectionStore) entry.getStore();
        // Stores without a host read a config on the local machine, so they are shown under the
        // local machine entry.
        return store.getHost() != null ? store.getHost() : DataStorage.get().local().ref();
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var st = (SshConnectionStore) store.getValue();
        var host = new SimpleObjectProperty<DataStoreEntryRef<ShellStore>>(
                st.getHost() != null ? st.getHost() : DataStorage.get().local().ref());
        // A store without a config file leaves the location empty; an existing one is converted to
        // an absolute path without a shell session.
        var loc = new SimpleObjectProperty<FilePath>(st.getConfigFile() != null ?
                st.getConfigFile().toAbsoluteFilePath(null) : null);
        var choice = new StoreChoiceComp<>(
                model.getExistingEntry(),
                host,
                ShellStore.class, null,
                StoreViewState.get().getAllConnectionsCategory(),
                DataStoreCreationCategory.HOST);
        // Offers the data directory's ssh folder as a place for the file, keeping the chosen
        // file's name there, under the encryption access scope.
        var defaultDir = ContextualFileReferenceSync.of(DataStorage.get().getDataDir().resolve("ssh"), path -> {
            return path.getFileName().toString();
        }, () -> DataStoreAccessScope.encryption());
        // The predicate accepts only the entry currently chosen as host, and nothing while no host
        // is chosen.
        var locChoice = new ContextualFileReferenceChoiceComp(host, loc, defaultDir, List.of(), (entry) -> {
            return host.get() != null ? entry.equals(host.get().get()) : false;
        }, false);

        // Both fields are required, and the location stays disabled until a host is picked,
        // because the path chooser resolves against that host.
        return new OptionsBuilder()
                .name("configHost")
                .description("configHostDescription")
                .addComp(choice, host)
                .nonNull()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(locChoice, loc)
                .nonNull()
                .disable(host.isNull())
                .bind(
                        () -> {
                            // The new store is built from only the two dialog properties.
                            return SshConnectionStore.builder()
                                    .host(host.get())
                                    .configFile(ContextualFileReference.of(loc.get()))
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        var store = (SshConnectionStore) entry.getStore();
        // Config file on a host other than the local machine
        if (store.getHost() != null && !store.getHost().get().equals(DataStorage.get().local()) ) {
            return true;
        }
        var file = store.getConfigFile();
        // Config file stored in the data directory
        if (file != null && file.isInDataDirectory()) {
            return true;
        }
        // A config on the local machine outside the data directory is not syncable, e.g. a store
        // with a null host and a file in the user's home folder returns false.
        return false;
    }

    @Override
    public String getCountTranslationKey() {
        return "Host";
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New stores default to the local machine with no file chosen yet.
        return SshConnectionStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }

    @Override
    public String getId() {
        return "sshConfig";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConnectionStore.class);
    }
}
