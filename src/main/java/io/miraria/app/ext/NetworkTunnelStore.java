/*
 * Marks stores that can carry network tunnels, each optionally reached through a network parent,
 * forming a chain. checkTunnelable walks that chain and rejects it at the first tunnel store that
 * refuses local tunneling.
 */
package io.miraria.app.ext;

import io.miraria.app.storage.DataStoreEntryRef;

import java.util.ArrayList;

public interface NetworkTunnelStore extends DataStore {

    static void checkTunnelable(DataStoreEntryRef<? extends NetworkTunnelStore> ref) throws ValidationException {
        if (ref == null) {
            return;
        }

        var visited = new ArrayList<DataStoreEntryRef<?>>();
        DataStoreEntryRef<?> current = ref;
        // The visited list ends the walk if the parent chain loops back on itself; the walk also
        // ends quietly at the first store that is not a tunnel store.
        while (current != null && !visited.contains(current)) {
            visited.add(current);
            if (!(current.getStore() instanceof NetworkTunnelStore tunnelStore)) {
                return;
            }

            if (!tunnelStore.isLocallyTunnelable()) {
                throw new ValidationException("Connection " + current.get().getName() + " does not support tunneling");
            }
            current = tunnelStore.getNetworkParent();
        }
    }

    default DataStoreEntryRef<?> getNetworkParent() {
        return null;
    }

    default boolean isLast() {
        return getNetworkParent() == null;
    }

    default boolean requiresTunnel() {
        var parent = getNetworkParent();
        // Asks the parent recursively, so with only this default the answer is false; a true can
        // only come from an override further up the chain.
        return parent != null && parent.getStore() instanceof NetworkTunnelStore n && n.requiresTunnel();
    }

    default boolean isLocallyTunnelable() {
        return true;
    }

    default HostAddress getTunnelHostName() {
        return HostAddress.empty();
    }

    NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address);
}
