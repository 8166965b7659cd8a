/*
 * Contract for stores that can carry tunnels: it gives a name used for search and creates the
 * network session for a given tunnel store.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;

public interface TunnelHost extends DataStore {

    String getTunnelHostName();

    NetworkTunnelSession createTunnelSession(SshTunnelStore tunnel);
}
