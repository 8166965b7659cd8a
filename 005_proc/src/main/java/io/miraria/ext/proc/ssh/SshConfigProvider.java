/*
 * Registers a store type that points at an SSH config file and supplies its display, sharing and
 * creation behaviour. The dialog keeps the chosen path in a local property and rebuilds a fresh
 * store from it into the caller's property on each change. Sharing is tied to where that file
 * lives, and the entry is always shown under the local machine.
 */
package io.miraria.ext.proc.ssh;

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
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public final class SshConfigProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    /**
     * The status indicator is fixed at success and never reflects whether the file exists or can
     * be parsed.
     */
    @Override
    public final Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.HOST;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    /**
     * Every such entry is shown as a child of the local machine, whichever entry is passed in.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        return DataStorage.get().local();
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    /**
     * Shareable only when a config file is set and lies inside the application data directory; a
     * store with no file yields false.
     */
    @Override
    public boolean isShareable(DataStoreEntry store) {

        var s = store.<SshConfigFileStore>getStore();
        return s.getConfigFile() != null && s.getConfigFile().isInDataDirectory();
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Shows the file's absolute path, resolved with a null argument; with no file set the
        // property holds null.
        SshConfigFileStore store = section.getWrapper().getEntry().getStore().asNeeded();
        return new SimpleStringProperty(
                store.getConfigFile() != null ? store.getConfigFile().toAbsoluteFilePath(null).toString() : null);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory c) {
        // The default store has no config file set, so the dialog opens with an empty path.
        return SshConfigFileStore.builder().build();
    }

    @Override
    public String getId() {
        return "sshConfig";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigFileStore.class);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // The path property starts from the current store's file, or null when none is set.
        SshConfigFileStore st = (SshConfigFileStore) p.getValue();
        SimpleObjectProperty<FilePath> pr =
                new SimpleObjectProperty<>(st.getConfigFile() != null
                        ? st.getConfigFile().toAbsoluteFilePath(null)
                        : null);
        // Files chosen here are synced into the "ssh" folder of the data directory under their own
        // file name, which is what later lets isShareable return true.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("ssh"), path -> path.getFileName().toString(), () -> false);
        return new OptionsBuilder()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                pr,
                                sync,
                                List.of(),
                                r ->
                                        r.equals(DataStorage.get().local())),
                        pr)
                .nonNull()
                .bind(
                        () -> {
                            // Each edit builds a new store holding only the chosen path, wrapped
                            // as a contextual reference; nonNull above requires a path.
                            return SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(pr.get()))
                                    .build();
                        },
                        p)
                .buildDialog();
    }
}
