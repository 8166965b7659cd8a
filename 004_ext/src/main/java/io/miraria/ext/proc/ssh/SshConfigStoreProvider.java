/*
 * Describes stores that point at an SSH config file: how they are shown, grouped, created, edited
 * and shared. The edit dialog holds a single file path, limited to the local machine, and rebuilds
 * the store from that path on each change. The information string counts the section's children
 * and updates when either child list changes or the UI language changes. Display parent and state
 * are fixed, so every such store appears under the local entry with a success state.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.core.AppI18n;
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
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class SshConfigStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The state shown is always success, whatever the entry holds.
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

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // Every config-file store is listed under the local entry, regardless of where its file
        // lives.
        return DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        // Assumes the property holds a SshConfigFileStore; any other store type would fail the
        // cast.
        var config = (SshConfigFileStore) p.getValue();

        // The field starts as the stored reference resolved to an absolute path, or null when no
        // file is set yet, as with the default store.
        var fileProp = new SimpleObjectProperty<FilePath>(
                config.getConfigFile() != null ? config.getConfigFile().toAbsoluteFilePath(null) : null);

        // The sync targets the "ssh" folder inside the data directory and keys files by their file
        // name.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("ssh"),
                path -> path.getFileName().toString(),
                () -> false);
        // The chooser is tied to the local machine: it starts from the local entry's reference,
        // and its filter accepts only the local entry.
        var sec = new OptionsBuilder()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(
                        new ContextualFileReferenceChoiceComp(
                                new SimpleObjectProperty<>(DataStorage.get().local().ref()),
                                fileProp,
                                sync,
                                List.of(),
                                s -> s.equals(DataStorage.get().local())),
                        fileProp)
                .nonNull()
                .bind(
                        () -> {
                            // Each change builds a new store from the current path; nonNull keeps
                            // an empty path from completing the dialog.
                            return SshConfigFileStore.builder()
                                    .configFile(ContextualFileReference.of(fileProp.get()))
                                    .build();
                        },
                        p)
                .buildDialog();
        return sec;
    }

    @Override
    public boolean isShareableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isShareable(DataStoreEntry store) {
        var fs = store.<SshConfigFileStore>getStore();
        // A store with no file is never shareable.
        if (fs.getConfigFile() == null) {
            return false;
        }

        // Only files inside the data directory are shareable; a path anywhere else returns false.
        if (fs.getConfigFile().isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        var store = section.getWrapper().getEntry().<SshConfigFileStore>getStore().asNeeded();
        // Recomputed when the shown or the full child list changes, or when the active language
        // changes.
        return Bindings.createStringBinding(
                () -> {
                    var t =
                            section.getAllChildren().getList();
                    var shown = section.getShownChildren().getList();
                    // With nothing shown the string is null, even when hidden children exist.
                    if (shown.size() == 0) {
                        return null;
                    }

                    // With 5 children and 3 shown this gives "3/5"; with 4 of 4 shown it gives
                    // plain 4.
                    var total = t.size() == shown.size() ? t.size() : shown.size() + "/" + t.size();
                    // Exactly one child uses the singular key; more use the plural key, and an
                    // empty full list uses hostNoConnections.
                    return t.size() > 0
                            ? (t.size() == 1
                                    ? AppI18n.get("hostHasConnection", total)
                                    : AppI18n.get("hostHasConnections", total))
                            : AppI18n.get("hostNoConnections");
                },
                section.getShownChildren().getList(),
                section.getAllChildren().getList(),
                AppI18n.activeLanguage());
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:sshConfig_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // The default has no file set, so it is not shareable until a path is chosen.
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
}
