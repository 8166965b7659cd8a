/*
 * Provider for the hcloud install entry: it builds the dialog for choosing the config file and
 * decides whether an entry can be shared. It also formats the state line with the CLI version. The
 * dialog binds a FilePath property to a local file chooser, and on each change it rebuilds the
 * install store from the original host and the chosen file. Only HcloudInstallStore is registered
 * here; context and server stores appear as children of it.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.core.FilePath;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class HcloudProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        // The state indicator is always success, whatever the entry's actual state.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Assumes the edited store is an install store; a missing config file starts the chooser
        // empty.
        var install = (HcloudInstallStore) store.getValue();
        var name = new SimpleObjectProperty<FilePath>(
                install.getConfigFile() != null ? install.getConfigFile().toAbsoluteFilePath(null) : null);
        // Files synced into the data directory are given the fixed name hcloud-config.toml.
        var sync = ContextualFileReferenceSync.of(
                DataStorage.get().getDataDir(), file -> "hcloud-config.toml", () -> false);
        // The chooser works against the local machine, suggests the CLI's default config path as
        // an earlier file, and accepts only the local store.
        var configFileChoice = new ContextualFileReferenceChoiceComp(
                new ReadOnlyObjectWrapper<>(DataStorage.get().local().ref()),
                name,
                sync,
                List.of(ContextualFileReferenceChoiceComp.PreviousFileReference.of(
                        HcloudCommandView.defaultConfigPath())),
                d -> d.equals(DataStorage.get().local()));

        return new OptionsBuilder()
                .nameAndDescription("hcloudConfigFile")
                .addComp(configFileChoice, name)
                .bind(() -> {
                    // Every change builds a new store that keeps the original host and takes the
                    // config file from the current chooser value.
                    return HcloudInstallStore.builder()
                            .host(install.getHost())
                            .configFile(ContextualFileReference.of(name.get()))
                            .build();
                }, store)
                .buildDialog();
    }

    @Override
    public boolean isShareable(DataStoreEntry entry) {
        // Shareable only when a config file is set and lies in the data directory; otherwise
        // false.
        var store = (HcloudInstallStore) entry.getStore().asNeeded();
        var file = store.getConfigFile();
        if (file != null && file.isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Recomputed whenever the persistent state changes; it combines the hcloud license feature
        // with the stored CLI version.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), o -> {
            var state = (HcloudInstallStore.State) o;
            return new StoreStateFormat(
                            List.of(LicenseProvider.get().getFeature("hcloud")), state.getVersion())
                    .format();
        });
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }

    @Override
    public String getId() {
        return "hcloudInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        // The only store class this provider handles.
        return List.of(HcloudInstallStore.class);
    }
}
