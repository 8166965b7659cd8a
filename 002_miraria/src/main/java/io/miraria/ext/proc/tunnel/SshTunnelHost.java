/*
 * The contract for stores that host SSH tunnels: they report the tunnel host address and open a
 * session for a given tunnel store.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.HostAddress;

public interface SshTunnelHost extends DataStore {

    HostAddress getTunnelHostName();

    NetworkTunnelSession createTunnelSession(SshTunnelStore store);
}
