/*
 * Represents the Docker CLI on one host shell and lists that host's Docker contexts as its fixed
 * children. listChildren first opens or reuses a host session and checks that the docker command
 * is supported. It then records the reported version into the store state. Last, it builds one
 * DockerContextStore entry per context, each pointing back at this store's own entry. The nested
 * State carries that version for the provider's badge.
 */
package io.miraria.ext.proc.docker;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("dockerCmd")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class DockerCmdStore implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<DockerCmdStore.State> {

    /**
     * The shell store this CLI runs on and the sole dependency reported. checkComplete requires it
     * to be non-null and a ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean canManuallyRefresh() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var shell = host.getStore().getOrStartSession();
        var view = new DockerCommandView(shell);
        // The support check runs before any other docker command, so an unsupported host fails
        // here rather than at the version or context queries.
        CommandSupport.isSupported(view::isSupported, "Docker CLI", host.get());

        var version = view.getVersion();
        // State is immutable, so the version is stored by copying the current state through
        // toBuilder and replacing only dockerVersion. Other state fields carry over unchanged.
        setState(getState().toBuilder().dockerVersion(version).build());

        return listContexts(shell);
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }


    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: the reference is present, then its type is right, then the host is
        // itself complete. A missing host is reported before any type or host problem.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
    }

    private List<DataStoreEntryRef<DockerContextStore>> listContexts(ShellControl shellControl) throws Exception {
        var view = new DockerCommandView(shellControl);
        var contexts = view.context().listContexts();
        return contexts.stream()
                .map(context -> {
                    // Each context store is linked back to this store's entry.
                    // DockerComposeProjectCache and the hub actions use that link to reach the
                    // host through getCmd().getStore().getHost().
                    var contextStore = DockerContextStore.builder()
                            .cmd(getSelfEntry().ref())
                            .name(context.getName())
                            .build();
                    var newEntry = DataStoreEntry.createNew(context.getName(), contextStore);
                    var state = DockerContextStore.State.builder()
                            .current(context.isCurrent())
                            .build();
                    // Whether the context is the current one is kept as persistent state on the
                    // new entry, not as a field of the context store.
                    newEntry.setStorePersistentState(state);
                    // Every element is wrapped in a present Optional, so the flatMap keeps them
                    // all. The result has one entry per listed context, in listing order.
                    return Optional.of(newEntry.<DockerContextStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Getter
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    public static final class State extends DataStoreState {
        String dockerVersion;
    }
}
