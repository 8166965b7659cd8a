package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Registers SSH config stores with the app: their host-level creation category, their display
 * under the host, an edit dialog, sync rules, and the child count line. The dialog keeps host and
 * path in properties and rebuilds a new store from them through bind.
 */
public final class SshConfigStoreProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SSH_CONFIG;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The state is always shown as success, whatever the file contains.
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
    public io.miraria.app.storage.DataStoreEntry getDisplayParent(DataStoreEntry store) {
        // The cast relies on this provider handling only SshConfigStore, as getStoreClasses
        // declares; a null host places the config under the local machine.
        var s = (SshConfigStore) store.getStore();
        if (s.getHost() != null) {
            return s.getHost().get();
        }

        return DataStorage.get().local();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> property) {
        var store = property.getValue().<SshConfigStore>asNeeded();
        var host = new SimpleObjectProperty<>(
                store.getHost() != null ? store.getHost() : DataStorage.get().local().ref());
        var path = new SimpleObjectProperty<>(store.getConfigFile() != null ? store.getConfigFile().toAbsoluteFilePath(null) : null);
        var chooserComp = new StoreChoiceComp<>(
                entry,
                host,
                ShellStore.class,
                null,
                StoreViewState.get().getAllConnectionsCategory());
        // Files synced from the chooser go into an ssh folder in the data directory, named after
        // their own file name.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir().resolve("ssh"),
                filePath -> filePath.getFileName().toString(),
                () -> false);
        var fileChooser =
                new ContextualFileReferenceChoiceComp(host, path, sync, List.of(), de -> de.equals(host.get().get()), false);

        return new OptionsBuilder()
                .name("configHost").description("configHostDescription").addComp(chooserComp, host).disable()
                .nonNull()
                .name("configLocation")
                .description("configLocationDescription")
                .addComp(fileChooser, path)
                .nonNull()
                .bind(
                        () -> SshConfigStore.builder()
                                .host(host.get())
                                .configFile(ContextualFileReference.of(path.get()))
                                .build(),
                        property)
                .buildDialog();
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        var store = (SshConfigStore) entry.getStore();

        // Configs on other hosts are always syncable, local ones only when kept in the data directory
        var localConfig = store.getHost() == null || store.getHost().get().equals(DataStorage.get().local());
        if (!localConfig) {
            return true;
        }

        // Despite its name, this holds the contextual reference, not an absolute path.
        var absolute = store.getConfigFile();
        // Example: a local config at ~/.ssh/config is not syncable, but one kept under the data
        // directory is.
        if (absolute != null && absolute.isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return Bindings.createStringBinding(
                () -> {
                    var total = section.getAllChildren().getList();
                    var shown = section.getShownChildren().getList();
                    // Returning null shows no text while no children are visible.
                    if (shown.size() == 0) {
                        return null;
                    }

                    var string =
                            total.size() == shown.size() ? total.size() : shown.size() + "/" + total.size();
                    if (total.size() > 0) {
                        // A total of exactly one child uses the singular message.
                        return total.size() == 1
                                ? AppI18n.get("hostHasConnection", string)
                                : AppI18n.get("hostHasConnections", string);
                    } else {
                        return AppI18n.get("hostNoConnections");
                    }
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
    public DataStore defaultStore(DataStoreCategory category) {
        // A new store points at the local machine with no config file, so the dialog opens with an
        // empty path that nonNull rejects until one is chosen.
        return SshConfigStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }

    @Override
    public String getId() {
        return "sshConfig";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(SshConfigStore.class);
    }
}
