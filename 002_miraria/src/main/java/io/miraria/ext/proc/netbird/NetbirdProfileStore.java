/*
 * Represents one Netbird profile under an install. Listing its children first checks the license,
 * then marks this profile as active, then turns each peer reported by the local Netbird command
 * into an SSH host entry. A per-profile `State` holds the API address, the show-offline flag and
 * whether the profile is active. `updateActiveState` writes to the state of sibling profiles under
 * the same install, so only the profile listed most recently stays marked active.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.LocalShell;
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
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.cloud.CloudStore;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@JsonTypeName("netbirdProfile")
public final class NetbirdProfileStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<NetbirdProfileStore.State>,
                CloudStore {

    /**
     * Parent install; it is also the only declared dependency and the display parent used by the
     * provider.
     */
    private final DataStoreEntryRef<NetbirdInstallStore> install;
    private final String name;

    @Override
    public void enableShowAll() {
        setState(getState().toBuilder().showOffline(true).build());
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(install);
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    /**
     * Returns the feature that is missing when this profile needs a license, or empty when it may
     * be used.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var supported = LicenseProvider.get().getFeature("netbird");
        if (supported.isSupported()) {
            return Optional.empty();
        }

        // Without the feature, only the oldest distinct profile that has children is usable
        var orderings = DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry ->
                        dataStoreEntry.getStore() instanceof NetbirdProfileStore netbirdProfileStore
                                && !DataStorage.get().getStoreChildren(dataStoreEntry).isEmpty())
                .sorted(Comparator.comparing(e -> e.getLastModified()))
                .map(e -> e.getStore())
                .map(store -> ((NetbirdProfileStore) store).toBuilder().install(null).build())
                .distinct()
                .toList();
        // Comparing copies with `install` set to null lets profiles that differ only by install
        // count as one. Example: for the ordering [A, B], profile B gets index 1 and is refused,
        // while A (index 0), or a profile without children (index -1), is allowed.
        var index = orderings.indexOf(this.toBuilder().install(null).build());
        if (index > 0) {
            return Optional.of(supported);
        }

        return Optional.empty();
    }

    public void checkLicenseOrThrow() {
        var required = checkLicenseRequirement();
        if (required.isPresent()) {
            required.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // The license is checked before any shell command runs, so an unlicensed profile never
        // contacts Netbird.
        checkLicenseOrThrow();

        var sc = LocalShell.getShell();
        var cmd = new NetbirdCommandView(sc);
        // Runs before peers are fetched, so this profile is marked active even if the peer query
        // then fails.
        updateActiveState();
        return cmd.getPeers(getSelfEntry().ref()).stream()
                .map(p -> {
                    // Each peer becomes an SSH store on port 22, using the profile entry as a
                    // breakout identity and no gateway proxy jump.
                    var inst = NetbirdPeerStore.builder()
                            .name(p.getName())
                            .publicKey(p.getPublicKey())
                            .parent(getSelfEntry().ref())
                            .parent(getSelfEntry().ref())
                            .name(p.getName())
                            .port(22)
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .useGatewayWithProxyJump(false)
                            .build();
                    var e = DataStoreEntry.createNew(p.getName(), inst);
                    // The peer's reported connection state and addresses are stored as persistent
                    // state, not in the store itself.
                    e.setStorePersistentState(CloudHostSshStoreState.builder()
                            .state(p.getState())
                            .address(HostAddress.of(p.getAddresses()))
                            .build());
                    return Optional.<DataStoreEntryRef<? extends FixedChildStore>>of(e.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Sets `active` to true for this profile and false for every other child of the install.
     */
    public void updateActiveState() {
        var currentState = getState();
        var newState = currentState.toBuilder().active(true).build();
        setState(newState);

        var profileEntries = DataStorage.get().getStoreChildren(getInstall().get());
        profileEntries.forEach(p -> {
            // Compares by reference, so only the very entry this store belongs to is skipped.
            if (p == getSelfEntry()) {
                return;
            }

            var store = (NetbirdProfileStore) p.getStore().asNeeded();
            var s = store.getState();
            var ns = s.toBuilder().active(false).build();
            store.setState(ns);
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
        // The id depends only on `name`, so two profiles with the same name under one install get
        // the same fixed id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // Commands for this profile always run on the local machine.
        return DataStorage.get().local().ref();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        String api;
        boolean showOffline;
        boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState other) {
            // Casts `other` to `State`, so a different state type throws. The result keeps this
            // object's `showOffline` but takes `active` and `api` from `other`.
            var o = (State) other;
            return toBuilder()
                    .showOffline(showOffline)
                    .active(o.active)
                    .api(o.api)
                    .build();
        }
    }
}
