/*
 * Registers the provider for Hcloud install stores and supplies their edit dialog. The dialog lets
 * the user pick a config file on the local machine, sync it into the data directory, or reuse the
 * CLI's default config path. Each change rebuilds the store from the original host and the chosen
 * file. The entry is syncable only when its config file lies inside the data directory. Its
 * information line combines the hcloud license feature with the CLI version held in persistent
 * state.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.BaseRegionBuilder;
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

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public final class HcloudInstallProvider implements DataStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public BaseRegionBuilder<?,?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Assumes the edited store is an HcloudInstallStore.
        var hcloud = ((HcloudInstallStore) store.getValue());
        // The existing reference is resolved with no shell session. If no config file is set, the
        // property starts as null.
        var configFile = new SimpleObjectProperty<>(hcloud.getConfigFile() != null ? hcloud.getConfigFile().toAbsoluteFilePath(null) : null);
        // Synced config files are stored in the data directory under the fixed name
        // hcloud-config.toml.
        var sync = ContextualFileReferenceSync.of(DataStorage.get().getDataDir(), s -> "hcloud-config.toml", () -> false);
        // The host is fixed to the local entry, and the filter accepts only the local entry. The
        // CLI's default config path is offered as a previous choice.
        var cc = new ContextualFileReferenceChoiceComp(new ReadOnlyObjectWrapper<>(DataStorage.get().local().ref()), configFile, sync, List.of(ContextualFileReferenceChoiceComp.PreviousFileReference.of(HcloudCommandView.getCliConfigPath())), (e) -> e.equals(DataStorage.get().local()), false);

        return new OptionsBuilder()
                .nameAndDescription("hcloudConfigFile")
                .addComp(cc, configFile)
                .bind(
                        () -> {
                            // Only the config file is taken from the dialog; the host is always
                            // copied from the store that was being edited.
                            return HcloudInstallStore.builder().host(hcloud.getHost()).configFile(ContextualFileReference.of(configFile.get())).build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        HcloudInstallStore store = entry.getStore().asNeeded();
        var c = store.getConfigFile();
        // A null config file, or one outside the data directory, makes the entry not syncable.
        if (c != null && c.isInDataDirectory()) {
            return true;
        }

        return false;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        // Recomputed whenever the persistent state changes. The version shown is the one
        // HcloudInstallStore.listChildren records.
        return BindingsHelper.map(section.getWrapper().getPersistentState(), d -> {
            var s = (HcloudInstallStore.State) d;
            return new StoreStateFormat(
                    List.of(LicenseProvider.get().getFeature("hcloud")),
                    s.getVersion()).format();
        });
    }

    @Override
    public String getId() {
        return "hcloudInstall";
    }


    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudInstallStore.class);
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }
}
