/*
 * Models one named hcloud CLI context that sits under an install entry, and turns the servers that
 * context lists into child server entries. The install reference supplies the command view, which
 * is built for this context's name before servers are listed. Each server becomes a new
 * HcloudServerStore entry whose parent is this entry, with its run state and addresses attached.
 * The host used for commands is taken from the install store, and the fixed id is derived from the
 * context name alone.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshState;
import io.miraria.ext.proc.cloud.CloudParentStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("hcloudContext")
@SuperBuilder
public final class HcloudContextStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<HcloudContextStore.State>,
                CloudParentStore {

    /**
     * Entry of the install this context belongs to; checkComplete requires it to be non-null, of
     * install type and complete itself.
     */
    private final DataStoreEntryRef<HcloudInstallStore> install;

    private final String name;

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * Whether non-running servers are shown; the only field that mergeCopy takes from the
         * newer state.
         */
        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            // Assumes the newer state is also this State type; any other type throws
            // ClassCastException.
            var n = (State) newer;
            // Starts from a copy of this state and replaces only showNonRunning with the newer
            // value.
            return toBuilder().showNonRunning(n.showNonRunning).build();
        }
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var view = getInstall().getStore().view().forContext(name);
        return view.listServers().stream()
                .map(server -> {
                    // Every child gets SSH port 22, the local store as gateway, this entry as
                    // parent, and an identity that breaks out to this entry.
                    var childSpec = HcloudServerStore.builder()
                            .id(server.getId())
                            .parent(getSelfEntry().ref())
                            .name(server.getName())
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build();
                    var childEntry = DataStoreEntry.createNew(server.getName(), childSpec);
                    // Persistent state is set before the ref is returned. It carries the server
                    // state and uses IPv4 as the primary address, with IPv4 and IPv6 listed as
                    // options.
                    childEntry.setStorePersistentState(CloudHostSshState.builder()
                            .state(server.getState())
                            .address(
                                    HostAddress.of(server.getIpv4(), List.of(server.getIpv4(), server.getIpv6())))
                            .build());
                    // Each mapped value is present, so the flatMap below keeps one entry per
                    // listed server.
                    return Optional.of(childEntry.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The install is checked before the name, and its own completeness is checked along with
        // it.
        Validators.nonNull(install);
        Validators.isType(install, HcloudInstallStore.class);
        install.checkComplete();

        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of a single value is 31 plus its hashCode. For the name "a" (hashCode 97)
        // that gives 128, so equal names under different installs get equal ids.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        return getInstall().getStore().getHost();
    }
}
