/*
 * Represents an hcloud CLI reachable through a shell host, together with a config file. view()
 * opens or reuses a shell session on the host and resolves the config path there to build a
 * command view. listChildren uses that view to check that the executable is available. It then
 * creates one HcloudContextStore entry per context and records the CLI version in State.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("hcloudInstall")
@SuperBuilder
@Jacksonized
@Getter
@ToString
@EqualsAndHashCode
public final class HcloudInstallStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<HcloudInstallStore.State> {

    /**
     * Shell host that runs the hcloud CLI and resolves the config path.
     */
    private final DataStoreEntryRef<ShellStore> host;

    /**
     * Config reference; it is resolved per session, so the path applies on the host.
     */
    private final ContextualFileReference configFile;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public boolean canManuallyRefresh() {
        // A manual refresh is offered only while this entry has no children; once contexts exist,
        // it returns false.
        return DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var view = view();
        // Checks for the hcloud executable before any context is listed.
        CommandSupport.isSupported(view::isInstalled, "hcloud executable", host.get());

        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        for (var name : view.listContexts()) {
            // Each context entry is named after the context and references this install's own
            // entry.
            var ref = DataStoreEntry.createNew(name, HcloudContextStore.builder().install(getSelfEntry().ref()).name(name).build()).ref();
            list.add(ref);
        }
        // The version is stored only after all contexts are listed, so a failure earlier leaves
        // the previous version in place.
        var version = view.getVersion();
        setState(getState().toBuilder().version(version).build());
        return list;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
        Validators.nonNull(configFile);
    }

    /**
     * SneakyThrows lets checked exceptions from starting the session escape without being
     * declared.
     */
    @SneakyThrows
    public HcloudCommandView view() {
        var sc = host.getStore().getOrStartSession();
        var config = configFile.toAbsoluteFilePath(sc);
        return new HcloudCommandView(sc, config);
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {

        /**
         * The CLI version reported by the view; listChildren sets it.
         */
        private final String version;

    }
}
