package io.miraria.app.ext;

import io.miraria.app.store.HostAddressStore;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class LocalStore implements ShellStore, NetworkTunnelStore, HostAddressStore {

    @Override
    public ShellControlFunction shellFunction() {
        return () -> ProcessControlProvider.get().createLocalProcessControl(true).withSourceStore(this);
    }

    @Override
    public HostAddress getHostAddress() {
        return HostAddress.of("localhost");
    }

    /**
     * The local machine is the start of every tunnel chain and reaches its own ports without one.
     */
    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address) {
        throw new UnsupportedOperationException("The local machine needs no tunnel");
    }
}
