/*
 * Models one Netbird profile under a Netbird install; its children are the peers reported by the
 * netbird command on the local shell. Listing children first enforces a license rule. It then
 * marks this profile active and every sibling under the same install inactive. Finally it turns
 * each peer into a new peer entry with SSH host state. State carries the api value, whether
 * offline peers are shown, and whether the profile is active. Merging keeps this copy's
 * showOffline and takes api and active from the newer state.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudHostStore;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@ToString
@EqualsAndHashCode
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("netbirdProfile")
public final class NetbirdProfileStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<NetbirdProfileStore.State>,
                CloudHostStore {

    /**
     * Reference to the owning install entry. checkComplete requires it to be set and to hold a
     * NetbirdInstallStore.
     */
    private final DataStoreEntryRef<NetbirdInstallStore> install;
    private final String name;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    /**
     * Returns the feature that must be licensed for this profile, or empty if it may be used.
     * Example: with no license and two profiles A (modified first) and B, both with children, the
     * list is [A, B]. A sits at index 0 and passes, while B at index 1 returns the feature. A
     * profile without children is not in the list, gets index -1, and also passes.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var f = LicenseProvider.get().getFeature("netbird");
        if (f.isSupported()) {
            return Optional.empty();
        }

        // Without the feature, only the oldest profile that has children is allowed
        var all = DataStorage.get().getStoreEntries().stream()
                .filter(s -> {
                    return s.getStore() instanceof NetbirdProfileStore
                            && !DataStorage.get().getStoreChildren(s).isEmpty();
                })
                .sorted(Comparator.comparing(e -> e.getLastModified()))
                .map(s -> ((NetbirdProfileStore) s.getStore())
                        .toBuilder()
                        .install(null)
                        .build())
                .distinct()
                .toList();
        var index = all.indexOf(this.toBuilder().install(null).build());
        if (index > 0) {
            return Optional.of(f);
        }

        return Optional.empty();
    }

    /**
     * Throws through the feature only when checkLicenseRequirement found a requirement.
     */
    public void checkLicenseOrThrow() {
        var license = checkLicenseRequirement();
        if (license.isPresent()) {
            license.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Checked before any command runs, so an unlicensed profile lists no peers.
        checkLicenseOrThrow();

        var shellControl = LocalShell.getShell();
        var cmd = new NetbirdCommandView(shellControl);
        // Marks this profile active, and its siblings inactive, before the peers are fetched.
        updateActiveState();
        return cmd.getPeers(getSelfEntry().ref()).stream()
                .map(peer -> {
                    // Each peer becomes a peer store reached on port 22 through the local machine
                    // as gateway, without using the gateway for proxy jumps. Its identity is taken
                    // from this profile's entry.
                    var store = NetbirdPeerStore.builder()
                            .name(peer.getName())
                            .publicKey(peer.getPublicKey())
                            .parent(getSelfEntry().ref())
                            .parent(getSelfEntry().ref())
                            .name(peer.getName())
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .useGatewayWithProxyJump(false)
                            .build();
                    var entry = DataStoreEntry.createNew(peer.getName(), store);
                    // The peer's reported state and address go into the entry's persistent state,
                    // not into the store itself.
                    entry.setStorePersistentState(CloudHostSshStoreState.builder()
                            .state(peer.getState())
                            .address(HostAddress.of(peer.getAddress()))
                            .build());
                    return Optional.of(entry.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Keeps one active profile per install: this one is set true, and every other child of the
     * install is set false. Siblings are told apart by comparing entry identity with this
     * profile's own entry.
     */
    public void updateActiveState() {
        setState(getState().toBuilder().active(true).build());

        DataStorage.get().getStoreChildren(getInstall().get()).stream()
                .filter(ref -> {
                    return ref != getSelfEntry();
                })
                .forEach(entry -> {
                    // Assumes each child of the install holds a NetbirdProfileStore.
                    NetbirdProfileStore store = entry.getStore().asNeeded();
                    store.setState(store.getState()
                            .toBuilder()
                            .active(false)
                            .build());
                });
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(name);
        Validators.nonNull(install);
        Validators.isType(install, NetbirdInstallStore.class);
        install.checkComplete();
    }

    @Override
    public OptionalInt getFixedId() {
        // The id comes from the name only, so same-named profiles map to the same fixed id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // Profiles are hosted on the local machine, matching the local shell used to list peers.
        return DataStorage.get().local().ref();
    }

    @Getter
    @ToString
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static final class State extends DataStoreState {

        private final String api;
        private final boolean showOffline;
        private final boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            // Keeps this copy's showOffline, the value set by the entry toggle. The newer state
            // supplies api and active, and any other fields come from this copy.
            var n = (State) newer;
            return toBuilder()
                    .showOffline(showOffline)
                    .active(n.active)
                    .api(n.api)
                    .build();
        }
    }
}
