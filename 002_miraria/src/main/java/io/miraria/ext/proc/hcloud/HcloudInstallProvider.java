/*
 * Defines Hetzner Cloud install entries: their store class, creation dialog, sync rules and
 * information badges. The dialog lets the user pick a config file on the local machine. Each edit
 * is bound into a new `HcloudInstallStore` that keeps the host of the store being edited. An
 * install counts as syncable only when its config file lives in the data directory. Its
 * information shows the CLI version saved in persistent state together with a license badge for
 * the `hcloud` feature.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.comp.base.ContextualFileReferenceChoiceComp;
import io.miraria.app.comp.base.ContextualFileReferenceSync;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.webtop.WebtopApp;

import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;

public final class HcloudInstallProvider implements DataStoreProvider {

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudInstallStore.class);
    }

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry entry) {
        return WebtopApp.HCLOUD;
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public String getId() {
        return "hcloudInstall";
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        var installStore = (HcloudInstallStore) store.getValue();
        // An existing config reference is turned into an absolute path with no shell session, so
        // the picker starts from that file. A store without a config file starts empty.
        var initialPath = installStore.getConfigFile() != null ? installStore.getConfigFile().toAbsoluteFilePath(null) : null;
        var pathProperty = new SimpleObjectProperty<FilePath>(initialPath);
        // Files synced into the data directory are stored under the fixed name
        // `hcloud-config.toml`, using the encryption access scope.
        var sync = ContextualFileReferenceSync.of(DataStorage.get().getDataDir(), f -> "hcloud-config.toml", () -> DataStoreAccessScope.encryption());
        // The file chooser is fixed to the local entry and accepts only that entry. It offers the
        // default hcloud config path as a previous reference.
        var sel = new ContextualFileReferenceChoiceComp(
                new ReadOnlyObjectWrapper<>(DataStorage.get().local().ref()),
                pathProperty,
                sync,
                List.of(ContextualFileReferenceChoiceComp.PreviousFileReference.of(HcloudCommandView.getConfigPath())),
                d -> d.equals(DataStorage.get().local()),
                false);

        return new OptionsBuilder()
                .nameAndDescription("hcloudConfigFile")
                .addComp(sel, pathProperty)
                .bind(
                        () -> {
                            // Each change rebuilds the store from the original host and the
                            // currently chosen path, replacing the value in `store`.
                            return HcloudInstallStore.builder()
                                    .host(installStore.getHost())
                                    .configFile(ContextualFileReference.of(pathProperty.get()))
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public boolean isSyncable(DataStoreEntry entry) {
        var store = (HcloudInstallStore) entry.getStore().asNeeded();
        var config = store.getConfigFile();
        // A missing config file, or one outside the data directory, makes the entry non-syncable.
        // For example, a file picked from the user's home directory without syncing returns false.
        if (config == null || !config.isInDataDirectory()) {
            return false;
        }

        return true;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // The version is read from persistent state, which `HcloudInstallStore.listChildren` fills
        // on each refresh.
        var state = (HcloudInstallStore.State) section.getWrapper().getPersistentState().getValue();
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSuccess(state.getVersion()),
                StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("hcloud")));
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:hetzner_icon.svg";
    }
}
