package io.miraria.ext.proc.tunnel;

import io.miraria.app.store.DataStore;
import io.miraria.app.store.NetworkTunnelSession;
import io.miraria.app.util.HostAddress;

public interface SshTunnelHost extends DataStore {

    HostAddress getTunnelHostName();

    NetworkTunnelSession createTunnelSession(SshTunnelStore store);
}
