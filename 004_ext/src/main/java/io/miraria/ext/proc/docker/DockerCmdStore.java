/*
 * Represents a Docker CLI reached through a host shell store and derives the Docker contexts
 * beneath it as fixed children. Listing children opens or reuses the host's shell session and
 * confirms the CLI is available. It then records the CLI version in the store state and builds one
 * context entry for each context the CLI reports. Each of those entries points back to this
 * store's own entry.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("dockerCmd")
@Getter
@ToString
@EqualsAndHashCode
public final class DockerCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<DockerCmdStore.State> {

    /**
     * Shell store whose session runs the docker commands; both listChildren and checkComplete go
     * through it.
     */
    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean canManuallyRefresh() {
        // Returns false, so this store does not offer a manual refresh.
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = getHost().getStore().getOrStartSession();
        var view = new DockerCommandView(sc);
        // Checked before any other docker call, so a host without the CLI fails here rather than
        // partway through listing.
        CommandSupport.isSupported(view::isDockerAvailable, "Docker CLI", host.get());
        // Remember the detected docker version in the store state
        var version = view.getVersion();
        // toBuilder copies the existing state and replaces only the version, so the other state
        // fields survive the update.
        var newState = getState().toBuilder().dockerVersion(version).build();
        setState(newState);
        // Reuses the same session for the context listing instead of opening another.
        return listContexts(sc);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // The host store's own check runs only after the reference has been checked.
        host.getStore().checkComplete();
    }

    private List<DataStoreEntryRef<DockerContextStore>> listContexts(ShellControl sc) throws Exception {
        var view = new DockerCommandView(sc);
        return view.contextListView().list().stream().map(dockerContextEntry -> {
            // Each context store refers back to this store's entry, which is how a context later
            // reaches the host session.
            var store = DockerContextStore.builder()
                    .cmd(getSelfEntry().ref())
                    .name(dockerContextEntry.getName())
                    .build();
            var entry = DataStoreEntry.createNew(dockerContextEntry.getName(), store);
            // Description and current flag go into persistent state, so the store itself is built
            // only from the cmd reference and the context name.
            entry.setStorePersistentState(DockerContextStore.State.builder()
                    .description(dockerContextEntry.getDescription())
                    .current(dockerContextEntry.isCurrent())
                    .build());
            // Every context yields a present Optional, so the result has one entry per listed
            // context, in the order the CLI lists them.
            return Optional.of(entry.ref());
        }).flatMap(Optional::stream).toList();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static final class State extends DataStoreState {

        /**
         * Docker version reported by the host's CLI, written each time listChildren runs.
         */
        private final String dockerVersion;
    }
}
