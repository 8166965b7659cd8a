/*
 * Contract for tunnel hosts: gives the host address and builds a network session for a given
 * tunnel.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;

public interface SshTunnelHostStore extends DataStore {

    HostAddress getTunnelHostName();

    NetworkTunnelSession createTunnelSession(SshTunnelStore tunnel);
}
