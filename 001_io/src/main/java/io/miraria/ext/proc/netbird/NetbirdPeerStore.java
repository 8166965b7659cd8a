/*
 * Models one Netbird peer as an SSH-reachable host that is a child of a NetbirdProfileStore.
 * Across refreshes its fixed id comes from the public key alone, and merge takes the newer name
 * while keeping an identity the peer already has. refreshState queries Netbird through the local
 * shell after updating the parent profile's active state. It looks up the peer's address by public
 * key and merges it into the state. It fails with expected errors when the peer is missing or, if
 * a connection is required, not connected.
 */
package io.miraria.ext.proc.netbird;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;
import io.miraria.ext.proc.tunnel.SshTunnelHostStore;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("netbirdPeer")
public final class NetbirdPeerStore extends CloudHostSshStore<NetbirdProfileStore, CloudHostSshStoreState>
        implements FixedChildStore,
                NameableStore,
                NetworkTunnelStore,
                SelfReferentialStore,
                ShellStore,
                HostAddressSwitchStore,
                SshTunnelHostStore {

    private final String name;
    private final String publicKey;

    @Override
    public boolean supportsGateway() {
        return false;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue value) {
        return toBuilder().identity(value).build();
    }

    @Override
    protected void refreshState(boolean requireConnected) {
        // Netbird commands run on the local machine, not on the peer.
        var cmd = new NetbirdCommandView(LocalShell.getShell());
        var profile = parent.getStore();
        profile.updateActiveState();
        var addr = cmd.getPeerAddress(getPublicKey());
        // An empty lookup means the public key is no longer known, so the entry is treated as
        // removed.
        if (addr.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer has been removed from the network"));
        }

        setState(getState().mergeCopy(addr.get()));
        // "Connecting" is checked first so a connection still being set up gets its own message.
        // Both checks run only when requireConnected is true; otherwise any state is stored and
        // accepted.
        if (requireConnected && "Connecting".equals(getState().getState())) {
            throw ErrorEventFactory.expected(
                    new IllegalStateException("Peer network connection is still not fully established"));
        }
        if (requireConnected && !"Connected".equals(getState().getState())) {
            throw ErrorEventFactory.expected(new IllegalStateException("Peer is not connected to the network"));
        }
    }

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(name);
        // The parent is checked for null before its type is checked and before its own
        // completeness is validated.
        Validators.nonNull(getParent());
        Validators.isType(parent, NetbirdProfileStore.class);
        getParent().checkComplete();
        Validators.nonNull(publicKey);
    }

    @Override
    protected void adaptShellControl(ShellControl pc) {
        pc.withExceptionConverter(NetbirdCommandView::convertException);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash with one argument returns 31 plus the key's hashCode, so peers with the
        // same key share an id, and a null key gives 31.
        return OptionalInt.of(Objects.hash(publicKey));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newInfo) {
        var n = (NetbirdPeerStore) newInfo;
        // Only name and identity are updated. The current identity wins if set, otherwise the new
        // one is taken, and publicKey and the remaining fields stay from this instance.
        return toBuilder()
                .name(n.name)
                .identity(identity != null ? identity : n.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newHost) {
        // Only the address value inside the state is replaced. Empty is returned instead of a new
        // store instance.
        setState(getState().toBuilder()
                .address(getState().getAddress().withValue(newHost))
                .build());
        return Optional.empty();
    }
}
