/*
 * Records which shell host runs the hcloud CLI and which config file it reads, and lists one
 * context store per context the CLI reports. view() gets or starts a session on the host, resolves
 * the config file to an absolute path there, and wraps both in an HcloudCommandView. listChildren
 * first checks that the executable is available, then creates a child entry per context. Last, it
 * writes the CLI version into this store's state.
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

@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("hcloudInstall")
@SuperBuilder
public final class HcloudInstallStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<HcloudInstallStore.State> {

    /**
     * Shell on which every hcloud command of this install and its children runs.
     */
    private final DataStoreEntryRef<ShellStore> host;

    /**
     * Config file reference; view() resolves it against the host's shell session.
     */
    private final ContextualFileReference configFile;

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * CLI version, filled by listChildren and shown by the provider's information string.
         */
        private final String version;
    }

    @Override
    public boolean canManuallyRefresh() {
        // Manual refresh is offered only while this entry has no children yet.
        return DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var commandView = view();
        // Fails before any context is listed if the hcloud executable is not available on the
        // host.
        CommandSupport.isSupported(commandView::isAvailable, "hcloud executable", host.get());

        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // Each context name serves as both the entry name and the child store's name.
        for (var context : commandView.listContexts()) {
            list.add(DataStoreEntry.createNew(
                            context,
                            HcloudContextStore.builder()
                                    .install(getSelfEntry().ref())
                                    .name(context)
                                    .build())
                    .ref());
        }
        // The version is stored only after contexts were listed, so a failed listing leaves the
        // state unchanged; toBuilder keeps the other state fields.
        var version = commandView.getVersion();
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
     * SneakyThrows lets a checked exception from starting the session pass through unchanged,
     * without a throws clause.
     */
    @SneakyThrows
    public HcloudCommandView view() {
        var shell = getHost().getStore().getOrStartSession();
        var file = configFile.toAbsoluteFilePath(shell);
        return new HcloudCommandView(shell, file);
    }
}
