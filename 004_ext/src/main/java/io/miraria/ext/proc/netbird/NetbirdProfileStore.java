/*
 * Represents one profile of a local mesh-network client installation and acts as the parent that
 * lists peers as child entries. Listing children first enforces the license rule, then marks this
 * profile as the active one among its install's profiles. Each peer returned by the command view
 * then becomes a peer store entry with its live state preset. Its State carries the api value, a
 * show-offline flag read by the peer provider, and the active flag that updateActiveState flips
 * across siblings.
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
import io.miraria.ext.proc.cloud.CloudHostSshState;
import io.miraria.ext.proc.cloud.CloudParentStore;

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

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("netbirdProfile")
@Getter
@EqualsAndHashCode
@ToString
public final class NetbirdProfileStore
        implements FixedChildStore, FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<NetbirdProfileStore.State>, CloudParentStore {

    private final DataStoreEntryRef<NetbirdInstallStore> install;
    private final String name;

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    /**
     * Returns the feature that blocks this profile, or empty when the license supports it or this
     * profile is the one allowed without it.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        var feature = LicenseProvider.get().getFeature("netbird");
        if (feature.isSupported()) {
            return Optional.empty();
        }

        // Without the feature, only the oldest profile that has children is allowed
        var psts = DataStorage.get().getStoreEntries().stream()
                .filter(s -> {
                    if (!(s.getStore() instanceof NetbirdProfileStore)) {
                        return false;
                    }

                    // Profiles without children are dropped, so they never take the first, free
                    // position.
                    var children = DataStorage.get().getStoreChildren(s);
                    if (children.isEmpty()) {
                        return false;
                    }

                    return true;
                })
                .sorted(Comparator.comparing(s -> s.getLastModified()))
                .map(s -> (NetbirdProfileStore) s.getStore())
                .map(n -> n.toBuilder().install(null).build())
                .distinct()
                .toList();

        // The install reference is cleared on both sides before comparing, so equality and
        // distinct() depend on the name alone. Profiles with the same name under different
        // installs therefore count as one.
        var me = toBuilder().install(null).build();
        var index = psts.indexOf(me);
        // Index 0 (the oldest) and -1 (this profile has no children, so it is not in the list)
        // both pass. For example, with profiles A then B sorted by last modification, B gets index
        // 1 and is blocked.
        if (index > 0) {
            return Optional.of(feature);
        }

        return Optional.empty();
    }

    public void checkLicenseOrThrow() {
        var msg = checkLicenseRequirement();
        if (msg.isPresent()) {
            msg.get().throwIfUnsupported();
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // The license check runs before any shell command, so a blocked profile lists nothing.
        checkLicenseOrThrow();

        var sc = LocalShell.getShell();
        var view = new NetbirdCommandView(sc);
        updateActiveState();
        return view.getPeers(getSelfEntry().ref()).stream()
                .map(peer -> {
                    // Each peer becomes an SSH host on port 22, reached through the local gateway,
                    // with this profile as both parent and profile reference.
                    var peerStore = NetbirdPeerStore.builder()
                            .name(peer.getName())
                            .publicKey(peer.getPublicKey())
                            .parent(getSelfEntry().ref())
                            .profile(getSelfEntry().ref())
                            .name(peer.getName())
                            .port(22)
                            .gateway(DataStorage.get().local().ref())
                            .identity(IdentityValue.ofBreakout(getSelfEntry()))
                            .build();
                    var newEntry = DataStoreEntry.createNew(peer.getName(), peerStore);
                    var state = CloudHostSshState.builder()
                            .state(peer.getState())
                            .address(HostAddress.of(peer.getAddress()))
                            .build();
                    // The listed status and address are stored as persistent state on the new
                    // entry, so it carries them from the moment it is created.
                    newEntry.setStorePersistentState(state);
                    return Optional.of(newEntry.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Sets this profile's state to active and every other child of the same install to inactive.
     * The identity comparison skips this profile's own entry.
     */
    public void updateActiveState() {
        setState(getState().toBuilder().active(true).build());
        DataStorage.get().getStoreChildren(getInstall().get()).forEach(sibling -> {
            if (sibling == getSelfEntry()) {
                return;
            }

            NetbirdProfileStore sib = sibling.getStore().asNeeded();
            sib.setState(sib.getState().toBuilder().active(false).build());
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
        // Children are matched by a hash of the name alone.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHost() {
        // Commands for this profile run on the local machine.
        return DataStorage.get().local().ref();
    }

    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        private final String api;
        private final boolean showOffline;
        private final boolean active;

        @Override
        public DataStoreState mergeCopy(DataStoreState existingLive) {
            var ex = (State) existingLive;
            return toBuilder()
                    .showOffline(showOffline)
                    .active(ex.active)
                    .api(ex.api)
                    .build();
        }
    }
}
