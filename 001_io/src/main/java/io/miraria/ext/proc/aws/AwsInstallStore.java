/*
 * Immutable, JSON-serializable store for an AWS CLI installation. Its one field decides whether
 * the CLI config and credentials come from the sync handler's data area or from the default
 * locations. Listing children first checks that the CLI is present on the local machine. If
 * nothing exists yet, it opens a creation dialog for a profile named default. Otherwise it records
 * the CLI version in the state and returns the profiles the CLI reports. The nested State holds
 * that version.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntryRef;

import java.nio.file.Path;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("awsInstall")
public class AwsInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<AwsInstallStore.State> {

    private final Boolean sync;

    public Path getConfigFilePath() {
        // With sync true, the path is aws/config inside the sync data area. With false or null, it
        // is the default config path.
        return sync != null && sync ? DataStorageSyncHandler.getInstance().getDataFile(Path.of("aws", "config")) : AwsCommandView.defaultConfigPath();
    }

    public Path getCredentialsFilePath() {
        return sync != null && sync ? DataStorageSyncHandler.getInstance().getDataFile(Path.of("aws", "credentials")) : AwsCommandView.defaultCredentialsPath();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var view = AwsCommandView.create(null);
        // The CLI check is made against the local machine entry before any other command runs.
        CommandSupport.isSupported(view::checkInstalled, "AWS CLI", DataStorage.get().local());

        var hasChildren = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
        // When there are no children and the CLI is unconfigured, the user is offered a default
        // profile, and its creation refreshes the children of the created entry. The empty list is
        // returned until then.
        if (!hasChildren && !view.isConfigured()) {
            var s = AwsProfileStore.builder().install(getSelfEntry().ref()).name("default").build();
            StoreCreationDialog.showCreation("default", s, null, entry -> DataStorage.get().refreshChildren(entry), true);
            return List.of();
        }

        var newVersion = view.getVersion();
        // The version is stored before listing, so the information string shows the current CLI
        // version after each refresh.
        setState(getState().toBuilder().version(newVersion).build());
        return view.listProfiles(getSelfEntry().ref());
    }

    /**
     * This is the same test as listChildren's first branch, but without the installed check and
     * without opening any dialog.
     */
    public boolean requiresProfileCreation() throws Exception {
        var view = AwsCommandView.create(null);
        var hasChildren = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
        if (!hasChildren && !view.isConfigured()) {
            return true;
        }
        return false;
    }

    @EqualsAndHashCode(callSuper = true)
    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {
        String version;
    }
}
