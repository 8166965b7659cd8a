/*
 * Holds whether the AWS CLI configuration is kept in the synced data directory, and resolves the
 * config and credentials paths from that flag. As a fixed-hierarchy store it lists its profile
 * children through AwsCommandView and records the CLI version in its persistent State along the
 * way. When it has no children and the CLI has no configured profiles, it opens a creation dialog
 * for a default profile instead of listing anything.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;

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
public final class AwsInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<AwsInstallStore.State> {

    /**
     * This flag may be null, and null is treated like false everywhere in this class.
     */
    Boolean sync;

    public Path getConfigFilePath() {
        if (sync != null && sync) {
            return DataStorageSyncHandler.getInstance()
                    .getDataFile(Path.of("aws", "config"));
        } else {
            return AwsCommandView.getDefaultConfigFile();
        }
    }

    public Path getCredentialsFilePath() {
        if (sync != null && sync) {
            return DataStorageSyncHandler.getInstance()
                    .getDataFile(Path.of("aws", "credentials"));
        } else {
            return AwsCommandView.getDefaultCredentialsFile();
        }
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var view = AwsCommandView.create(null);
        // The CLI check runs against the local store before any profile lookup.
        CommandSupport.isSupported(() -> view.isSupported(), "AWS CLI", DataStorage.get().local());

        var hasChildren = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
        // Both conditions must hold, so either an existing child or any profile configured in the
        // CLI skips the prompt.
        if (!hasChildren && !view.hasConfiguredProfiles()) {
            var defaultProfile = AwsProfileStore.builder()
                .install(getSelfEntry().ref())
                .name("default")
                .build();
            // The dialog refreshes this store's children once the default profile has been
            // created. Meanwhile an empty list is returned, and the version is not updated on this
            // path.
            StoreCreationDialog.showCreation(
                    "default", defaultProfile, null, entry -> DataStorage.get().refreshChildren(entry), true);
            return List.of();
        }

        var version = view.getVersion();
        var st = getState();
        // State is immutable, so a copy carrying the new version replaces it; the provider shows
        // this version as a badge.
        setState(st.toBuilder().version(version).build());

        return view.listProfiles(getSelfEntry().ref());
    }

    /**
     * This is the same test as in listChildren, but it shows no dialog.
     */
    public boolean requiresProfileCreation() throws Exception {
        var view = AwsCommandView.create(null);
        var hasChildren = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
        return !hasChildren && !view.hasConfiguredProfiles();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {

        String version;
    }
}
