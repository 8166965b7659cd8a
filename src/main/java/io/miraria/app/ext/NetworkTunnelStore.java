package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

public interface NetworkTunnelStore extends DataStore {

    DataStoreEntryRef<? extends NetworkTunnelStore> getNetworkParent();

    default boolean isLast() {
        return getNetworkParent() == null;
    }

    default boolean requiresTunnel() {
        var parent = getNetworkParent();
        return parent != null && parent.getStore().requiresTunnel();
    }

    NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address) throws Exception;
}
