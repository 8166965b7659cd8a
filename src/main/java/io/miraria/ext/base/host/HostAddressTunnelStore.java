/*
 * A host address store that is itself a network tunnel.
 */
package io.miraria.ext.base.host;

import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.store.HostAddressStore;

public interface HostAddressTunnelStore extends HostAddressStore, NetworkTunnelStore {}
