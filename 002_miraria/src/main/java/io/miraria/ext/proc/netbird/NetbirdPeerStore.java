/*
 * Represents one NetBird peer as an SSH-reachable host that is a child of a NetBird profile and is
 * identified by its public key. A refresh first updates the parent profile. It then looks the peer
 * up by key through a local-shell NetbirdCommandView and merges the status it finds into this
 * store's state. The fixed id is derived only from the key, so it stays stable while the key is
 * unchanged. merge keeps an identity already chosen here while taking the newer name.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.tunnel.SshTunnelHost;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@lombok.Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Jacksonized
@JsonTypeName("netbirdPeer")
public class NetbirdPeerStore extends CloudHostSshStore<NetbirdProfileStore, CloudHostSshStoreState>
        implements FixedChildStore, NameableStore, NetworkTunnelStore, SelfReferentialStore, ShellStore, HostAddressSwitchStore, SshTunnelHost {

    String name;
    String publicKey;

    @Override
    public boolean supportsGateway() {
        return false;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        return toBuilder().identity(identity).build();
    }

    @Override
    protected void refreshState(boolean displayUpdate) {
        var commander = new NetbirdCommandView(LocalShell.getShell());

        // Refresh parent profile
        getParent().getStore().updateActiveState();
        var status = commander.findPeerByKey(getPublicKey());
        // An empty result means no peer with this public key is listed any more, which is raised
        // as an expected error.
        if (status.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer has been removed from the network"));
        }

        // The state is updated before the checks below, so the merged status is kept even when a
        // display refresh then throws.
        setState(getState().mergeCopy(status.get()));
        // Connecting is tested first so it gets its own message. It also differs from Connected,
        // so without this check it would fall into the generic not-connected error below.
        if (displayUpdate && "Connecting".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer network connection is still not established"));
        }

        if (displayUpdate && !"Connected".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer is not connected to the network"));
        }
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(name);
        Validators.nonNull(parent);
        Validators.isType(parent, NetbirdProfileStore.class);
        parent.checkComplete();
        Validators.nonNull(publicKey);
    }

    @Override
    protected void adaptShellControl(ShellControl parent) {
        parent.withExceptionConverter(NetbirdCommandView::convertException);
    }

    @Override
    public OptionalInt getFixedId() {
        // Hashing only the public key keeps the id equal for the same peer across refreshes, even
        // when its name changes.
        return OptionalInt.of(Objects.hash(publicKey));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var n = (NetbirdPeerStore) newer;
        // Only the name comes from the newer store, and all other fields are copied from this one.
        // An identity already set here wins; the newer store's identity is used only when this one
        // is null.
        return toBuilder().name(n.name).identity(identity != null ? identity : n.identity).build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // Replaces the address inside the current state in place. It returns empty, so no
        // replacement store is produced.
        setState(getState().toBuilder()
                .address(getState().getAddress().withValue(address))
                .build());
        return Optional.empty();
    }
}
