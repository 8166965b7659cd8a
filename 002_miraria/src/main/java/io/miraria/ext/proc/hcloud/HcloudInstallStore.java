/*
 * Represents a Hetzner Cloud CLI setup on a shell host with a config file, and depends on that
 * host. `view()` opens or reuses a session on the host, resolves the config file there, and wraps
 * both in an `HcloudCommandView`. `listChildren` first records the CLI version in `State`, then
 * creates one `HcloudContextStore` entry per context name the view lists.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.store.SyncConfigStore;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("hcloudInstall")
@Value
public class HcloudInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HcloudInstallStore.State>, SyncConfigStore {

    DataStoreEntryRef<ShellStore> host;
    ContextualFileReference configFile;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public boolean canManuallyRefresh() {
        // A manual refresh is offered only while the install has no children yet.
        return DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var view = view();
        var version = view.getVersion();
        // The version is stored before the contexts are listed. If the version query throws, no
        // children are returned and the state stays unchanged.
        setState(getState().toBuilder().version(version).build());

        var contexts = view.listContexts();
        List<DataStoreEntryRef<? extends FixedChildStore>> children = new ArrayList<>();
        for (var context : contexts) {
            // Each context entry is named by its context string and references this install. Its
            // fixed id comes from that name alone.
            var ref = DataStoreEntry.createNew(context, HcloudContextStore.builder()
                            .install(getSelfEntry().ref())
                            .name(context)
                            .build())
                    .<HcloudContextStore>ref();
            children.add(ref);
        }
        return children;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: the host is set, it is a shell store, it is itself complete, and
        // finally the config file is set.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
        Validators.nonNull(configFile);
    }

    @SneakyThrows
    public HcloudCommandView view() {
        // May start a new session on the host. `@SneakyThrows` lets a checked failure propagate
        // without being declared.
        var sc = getHost().getStore().getOrStartSession();
        // The config path is resolved against the host's session, so relative references point to
        // files on that host.
        var conf = configFile.toAbsoluteFilePath(sc);
        return new HcloudCommandView(sc, conf);
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Value
    public static class State extends DataStoreState {

        String version;
    }
}
