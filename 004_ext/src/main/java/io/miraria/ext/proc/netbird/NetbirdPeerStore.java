/*
 * Describes one peer of a profile as an SSH-reachable host, identified by its public key. A
 * refresh first marks the owning profile as the active one, then looks the peer up by key through
 * the command view and merges the found state into the stored one. Connection attempts are refused
 * unless the peer reports "Connected". Merging from a newer listing keeps local settings but takes
 * the newer name.
 */
package io.miraria.ext.proc.netbird;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.proc.cloud.CloudHostSshState;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.tunnel.TunnelCapableStore;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("netbirdPeer")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class NetbirdPeerStore extends CloudHostSshStore<NetbirdProfileStore, CloudHostSshState>
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                HostAddressSwitchStore,
                TunnelCapableStore {

    private final String name;
    private final DataStoreEntryRef<NetbirdProfileStore> profile;
    private final String publicKey;

    @Override
    protected void refreshState(boolean connect) {
        var view = new NetbirdCommandView(LocalShell.getShell());
        // Marks the parent profile active before querying, which also flags sibling profiles under
        // the same install as inactive.
        getProfile().<NetbirdProfileStore>getStore().updateActiveState();
        // A peer that is no longer found under its key raises an expected error rather than
        // keeping its old state.
        view.findPeerAddress(getPublicKey()).ifPresentOrElse(s -> {
            setState((CloudHostSshState) getState().mergeCopy(s));
        }, () -> {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer has been removed from the network"));
        });

        // Connecting is checked first so a handshake still in progress gets its own message. After
        // that, any other status besides Connected fails a connect, while a plain refresh with
        // connect false accepts any status.
        if (connect && "Connecting".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer network connection is still not fully established"));
        }

        if (connect && !"Connected".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer is not connected to the network"));
        }
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(name);
        Validators.nonNull(profile);
        Validators.isType(profile, NetbirdProfileStore.class);
        profile.checkComplete();
        Validators.nonNull(publicKey);
    }

    @Override
    public OptionalInt getFixedId() {
        // The fixed id depends only on the public key, so a peer whose name changed still maps to
        // the same child entry.
        return OptionalInt.of(Objects.hash(publicKey));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var newStore = (NetbirdPeerStore) newer;
        var builder = toBuilder();
        builder.name(newStore.name);
        // An identity already set on this store is kept, and the newer listing's identity is
        // adopted only when it is null. The name always comes from the newer store.
        if (identity == null) {
            builder.identity(newStore.identity);
        }
        return builder.build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // Updates the address inside the current state instead of producing a new store, hence the
        // empty result.
        setState(getState().toBuilder().address(getState().getAddress().withValue(address)).build());
        return Optional.empty();
    }
}
