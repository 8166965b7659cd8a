/*
 * Registers the AWS CLI installation as a store kind and supplies its creation dialog, its badges
 * and its sync rules. The dialog keeps a sync toggle and a read-only location field in step, and
 * binds the toggle into a new AwsInstallStore. It also returns a consumer that, once the entry
 * exists and sync is on, makes sure the local config and credentials files exist and registers
 * both with the sync handler. isSyncable reads the same sync flag and also checks where the child
 * profiles come from.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.hub.creation.StoreCreationModel;
import io.miraria.app.hub.entry.StoreEntryBadge;
import io.miraria.app.hub.entry.StoreEntryInformation;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.webtop.WebtopApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.kordamp.ikonli.javafx.FontIcon;

public final class AwsInstallProvider implements DataStoreProvider {

    @Override
    public WebtopApp getRequiredWebtopApp(DataStoreEntry store) {
        return WebtopApp.AWS;
    }

    @Override
    public GuiDialog guiDialog(StoreCreationModel model, Property<DataStore> store) {
        // The property must already hold an AwsInstallStore, and its sync flag seeds the toggle.
        var pinnedStore = (AwsInstallStore) store.getValue();

        var syncHandler = DataStorageSyncHandler.getInstance();
        var sync = new SimpleObjectProperty<>(pinnedStore.getSync());
        var location = new SimpleStringProperty();
        // subscribe runs at once with the current value and again on every change. The location
        // field shows the synced aws folder when the toggle is true, and the folder of the default
        // config file when it is false or null.
        sync.subscribe(val -> {
            if (val != null && val) {
                location.set(
                        syncHandler.getDataFile(Path.of("aws")).toString());
            } else {
                location.set(AwsCommandView.getDefaultConfigFile().getParent().toString());
            }
        });

        // The path is shown only for reading, so the user changes it only through the toggle.
        var fileChooser = new TextFieldComp(location).apply(struc -> struc.setEditable(false));
        var group = new InputGroupComp(List.of(
                        fileChooser,
                        new ButtonComp(null, new FontIcon("mdi2f-folder-open-outline"), () -> {
                            // This runs off the UI thread. Creating the directory first lets the
                            // file browser open a folder that may not exist yet, such as the
                            // synced aws folder before any file has been added.
                            ThreadHelper.runFailableAsync(() -> {
                                var p = Path.of(location.getValue());
                                Files.createDirectories(p);
                                DesktopHelper.browseFile(p);
                            });
                        })))
                .setMainReference(fileChooser);
        var options = new OptionsBuilder()
                .nameAndDescription("awsInstallSync")
                .documentationLink(DocumentationLink.AWS_SYNC)
                .addToggle(sync)
                .disable(!syncHandler.supportsSync())
                .nameAndDescription("awsInstallLocation")
                .addComp(group)
                .bind(
                        () -> {
                            // Only the sync flag goes into the store; the location is worked out
                            // again from that flag and is never saved.
                            return AwsInstallStore.builder()
                                    .sync(sync.get())
                                    .build();
                        },
                        store);

        // This runs with the created entry and does nothing when sync is off or null.
        var consumer = (Consumer<DataStoreEntry>) (e) -> {
            if (sync.get() != null && sync.get()) {
                try {
                    var dir = DataStorage.get().getDataDir();
                    // The parent folder and both empty files are created first, so the sync
                    // handler has real files to register even if the AWS CLI was never configured
                    // on this machine.
                    Files.createDirectories(AwsCommandView.getDefaultConfigFile().getParent());
                    if (!Files.exists(AwsCommandView.getDefaultConfigFile())) {
                        Files.createFile(AwsCommandView.getDefaultConfigFile());
                    }
                    if (!Files.exists(AwsCommandView.getDefaultCredentialsFile())) {
                        Files.createFile(AwsCommandView.getDefaultCredentialsFile());
                    }

                    // Each local file is paired with a target under the data directory's aws
                    // folder in the encryption access scope. These are the same aws/config and
                    // aws/credentials relative names that AwsInstallStore asks the sync handler
                    // for when sync is on.
                    syncHandler.addDataFile(
                            AwsCommandView.getDefaultConfigFile(),
                            dir.resolve("aws", "config"),
                            DataStoreAccessScope.encryption());
                    syncHandler.addDataFile(
                            AwsCommandView.getDefaultCredentialsFile(),
                            dir.resolve("aws", "credentials"),
                            DataStoreAccessScope.encryption());
                } catch (Exception ex) {
                    // Any failure while creating or registering the files is reported here rather
                    // than thrown out of the consumer.
                    ErrorEventFactory.fromThrowable(ex).handle();
                }
            }
        };

        return new GuiDialog(options, consumer);
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.GROUP;
    }

    @Override
    public StoreEntryInformation buildInformation(StoreSection section) {
        // This assumes the persistent state is an AwsInstallStore.State. Its version stays null
        // until listChildren has passed the default-profile check at least once.
        var ns = ((AwsInstallStore.State) section.getWrapper().getPersistentState().getValue());
        return StoreEntryInformation.of(
                StoreEntryBadge.ofSuccess(ns.getVersion()), StoreEntryBadge.ofLicense(LicenseProvider.get().getFeature("aws")));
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
    public boolean isSyncable(DataStoreEntry entry) {
        // A true sync flag makes the entry syncable at once, while a null or false flag falls
        // through to the check on the children.
        var c = (AwsInstallStore) entry.getStore();
        if (c.getSync() != null && c.getSync()) {
            return true;
        }

        // Profiles that are not read from the config file are stored in the vault
        var storeChildren = DataStorage.get().getStoreChildren(entry);
        // A child counts only when it is a profile whose sourceFromFile is explicitly false; null
        // or true means the profile is read from the AWS config file. For example, one profile
        // read from the file plus one added by hand makes the entry syncable.
        return storeChildren.stream().anyMatch(e -> {
            var store = e.getStore();
            if (store instanceof AwsProfileStore ac
                    && ac.getSourceFromFile() != null
                    && !ac.getSourceFromFile()) {
                return true;
            }

            return false;
        });
    }
}
