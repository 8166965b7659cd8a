/*
 * Holds one Hetzner Cloud context of an install: a reference to the install entry plus the context
 * name. Its children are server entries. They come from the install's command view, scoped to this
 * context name, with one `HcloudServerStore` per listed server. Each server entry points back to
 * this context and gets a persistent `CloudHostSshStoreState` with the server's run state and
 * addresses. The only mutable state is the `showNonRunning` flag, which `enableShowAll` and the
 * provider's toggle set. The shell host comes from the install.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("hcloudContext")
@Value
public final class HcloudContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<HcloudContextStore.State>,
                CloudStore {

    /**
     * The install is the only dependency, and it also supplies the host and the command view.
     */
    DataStoreEntryRef<HcloudInstallStore> install;
    String name;

    @Override
    public void enableShowAll() {
        // `State` is immutable, so showing all servers means building a copy with the flag set and
        // storing it.
        var shown = getState().toBuilder().showNonRunning(true).build();
        setState(shown);
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(install);
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // Scopes the install's command view to this context's name, so `listServers` returns only
        // servers of this context.
        var view = getInstall().getStore().view().forContext(name);
        var servers = view.listServers();
        return servers.stream()
                .map(server -> {
                    // Each server is reached on port 22 and uses an identity that breaks out to
                    // this context entry. The server is connected directly rather than through a
                    // proxy jump gateway.
                    var ref = DataStoreEntry.createNew(
                            server.getName(),
                            HcloudServerStore.builder()
                                    .id(server.getId())
                                    .parent(getSelfEntry().ref())
                                    .name(server.getName())
                                    .port(22)
                                    .identity(IdentityValue.ofBreakout(getSelfEntry()))
                                    .useGatewayWithProxyJump(false)
                            .build());
                    // The IPv4 address is the primary one, and both IPv4 and IPv6 are listed as
                    // candidate addresses.
                    var state = CloudHostSshStoreState.builder()
                            .state(server.getState())
                            .address(HostAddress.of(server.getIpv4(), List.of(server.getIpv4(), server.getIpv6())))
                            .build();
                    // The run state and address are attached as persistent state, so the UI can
                    // show them without querying again.
                    ref.setStorePersistentState(state);
                    // Every mapped server yields a present `Optional`, so the result has one
                    // reference per listed server.
                    return Optional.of(ref.<HcloudServerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: the install is set and of the right type, the install itself is
        // complete, and finally the name is set.
        Validators.nonNull(install);
        Validators.isType(install, HcloudInstallStore.class);
        install.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the name, so an entry recreated for the same context keeps it.
        // For example, `Objects.hash("a")` is 31 + 97 = 128.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return getInstall().getStore().getHost();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Value
    public static class State extends DataStoreState {

        /**
         * A builder that does not set this flag leaves it false, so non-running servers start
         * hidden.
         */
        boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // The other state is not consulted; the result is a copy of this state with its own
            // flag.
            return toBuilder().showNonRunning(showNonRunning).build();
        }
    }
}
