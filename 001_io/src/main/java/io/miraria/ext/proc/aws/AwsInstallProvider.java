/*
 * Provides the entry type for a local AWS CLI installation, which acts as a group holding
 * profiles. Its dialog offers one sync toggle. The toggle drives a read-only path field that shows
 * either the sync handler's aws data location or the folder of the default CLI config file. A
 * button next to the field creates that folder and opens it. Saving builds a new store that
 * carries only the sync flag. The dialog's completion step registers the default config and
 * credentials files with the sync handler when sync is on. An installation also counts as syncable
 * when any child profile is kept in the app instead of being read from the CLI files.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.app.util.ThreadHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import org.kordamp.ikonli.javafx.FontIcon;

public final class AwsInstallProvider implements DataStoreProvider {

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> p) {
        var initialStore = (AwsInstallStore) p.getValue();
        var sync = DataStorageSyncHandler.getInstance();
        var syncProp = new SimpleObjectProperty<>(initialStore.getSync());
        var mappedProp = new SimpleStringProperty();
        // subscribe runs the handler at once with the current value as well as on later changes,
        // so the field is filled before the dialog is shown.
        syncProp.subscribe(v -> {
            // The Boolean may be null for stores created without the field, and null shows the
            // default location just as false does.
            if (v != null && v) {
                var data = sync.getDataFile(Path.of("aws"));
                mappedProp.set(data.toString());
            } else {
                mappedProp.set(AwsCommandView.defaultConfigPath().getParent().toString());
            }
        });

        var fc = new TextFieldComp(mappedProp).apply(field -> field.setEditable(false));
        var group = new InputGroupComp(List.of(fc, new ButtonComp(null, new FontIcon("mdi2f-folder-open-outline"), () -> {
            // This runs off the UI thread. The folder is created first so the file browser can
            // open it even before any file exists there.
            ThreadHelper.runFailableAsync(() -> {
                var dir = Path.of(mappedProp.getValue());
                Files.createDirectories(dir);
                DesktopHelper.browseFile(dir);
            });
        })));
        group.setMainReference(fc);

        // The disable setting comes from the handler's supportsSync result, so without sync
        // support the sync choice cannot be changed here.
        var builder = new OptionsBuilder()
                .nameAndDescription("awsInstallSync")
                .addToggle(syncProp)
                .disable(!sync.supportsSync())
                .nameAndDescription("awsInstallLocation")
                .addComp(group)
                .bind(() -> {
                    // Only sync is set, so any other field of the new store keeps its builder
                    // default.
                    return AwsInstallStore.builder()
                            .sync(syncProp.get())
                            .build();
                }, p);
        return new GuiDialog(builder, () -> {
            // Only when sync is on are the default config and credentials files registered, mapped
            // to aws/config and aws/credentials under the storage data directory.
            if (syncProp.get() != null && syncProp.get()) {
                var dir = DataStorage.get().getDataDir();
                sync.addDataFile(
                        AwsCommandView.defaultConfigPath(),
                        dir.resolve("aws", "config"),
                        false);
                sync.addDataFile(
                        AwsCommandView.defaultCredentialsPath(),
                        dir.resolve("aws", "credentials"),
                        false);
            }
        });
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS;
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // The status is fixed at SUCCESS whatever the entry's actual state.
        return new SystemStateComp(new SimpleObjectProperty<>(SystemStateComp.State.SUCCESS));
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public ObservableValue<String> informationString(StoreSection sec) {
        // This is recomputed whenever the persistent state changes. The state is cast to
        // AwsInstallStore.State, whose version is written during listChildren.
        return BindingsHelper.map(sec.getWrapper().getPersistentState(), o -> {
            var state = (AwsInstallStore.State) o;
            return new StoreStateFormat(List.of(LicenseProvider.get().getFeature("aws")), state.getVersion()).format();
        });
    }


    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:aws_icon.svg";
    }

    @Override
    public String getId() {
        return "awsInstall";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsInstallStore.class);
    }

    @Override
    public boolean isSyncableFromLocalMachine() {
        return true;
    }

    @Override
    public boolean isSyncable(DataStoreEntry e) {
        var initialStore = (AwsInstallStore) e.getStore();
        // The explicit sync flag is enough on its own.
        if (initialStore.getSync() != null && initialStore.getSync()) {
            return true;
        }

        var children = DataStorage.get().getStoreChildren(e);
        return children.stream().anyMatch(entry -> {
            var store = entry.getStore();
            // A profile counts only when sourceFromFile is explicitly false. Null or true, as for
            // profiles read from the CLI files, does not make the installation syncable.
            if (store instanceof AwsProfileStore profileStore && profileStore.getSourceFromFile() != null && !profileStore.getSourceFromFile()) {
                return true;
            }
            return false;
        });
    }
}
