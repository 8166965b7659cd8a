/*
 * A host address store that may name a tunnel store as the gateway through which the host is
 * reached.
 */
package io.miraria.ext.base.host;

import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.HostAddressStore;

public interface HostAddressGatewayStore extends HostAddressStore {

    DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway();
}
