/*
 * Models a Docker command-line installation reached through a host shell store, and turns its
 * contexts into child entries. listChildren gets or starts the host's shell session and checks
 * that the Docker CLI is available. It then stores the reported version in persistent state and
 * builds one child entry for each context in the listing. checkComplete validates the host
 * reference before the store is used.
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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerCmd")
@Value
@SuperBuilder
@Jacksonized
public class DockerCmdStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<DockerCmdStore.State> {

    /**
     * Shell store whose session runs the docker commands here; checkComplete requires it to be
     * non-null and a ShellStore.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean canManuallyRefresh() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sc = host.getStore().getOrStartSession();
        var dc = new DockerCheck(sc);
        // Runs before the version and context queries, so those commands are issued only after the
        // availability check.
        CommandSupport.isSupported(dc::isAvailable, "Docker CLI", host.get());
        var version = dc.getVersion();
        // State is an immutable value, so the version is written by copying the current state
        // through toBuilder and storing the copy.
        setState(getState().toBuilder().dockerVersion(version).build());

        return listContexts(sc);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check comes first, before the type check and before host.getStore() is
        // dereferenced.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
    }

    private List<DataStoreEntryRef<DockerContextStore>> listContexts(ShellControl shellControl) throws Exception {
        var dc = new DockerCheck(shellControl);
        return dc.getContextListing().getContexts().stream()
                .map(context -> {
                    var contextStore = DockerContextStore.builder()
                            .cmd(getSelfEntry().ref())
                            .name(context.getName())
                            .build();
                    // The context name is used both as the entry name and as the store's name
                    // field.
                    var e = DataStoreEntry.createNew(context.getName(), contextStore);
                    var state = DockerContextStore.DockerContextState.builder()
                            .description(context.getDescription())
                            .current(context.isCurrent())
                            .build();
                    // Description and current flag from the listing go into persistent state, not
                    // into fields of the context store.
                    e.setStorePersistentState(state);
                    return Optional.of(e.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * callSuper keeps inherited fields in equality, and toBuilder lets listChildren copy the state
     * with a new version.
     */
    @EqualsAndHashCode(callSuper = true)
    @Value
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class State extends DataStoreState {
        String dockerVersion;
    }
}
