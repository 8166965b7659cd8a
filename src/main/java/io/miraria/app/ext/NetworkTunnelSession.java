/*
 * A session that forwards a local port to a remote port and exposes its shell control.
 */
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

public abstract class NetworkTunnelSession extends Session {

    public abstract int getLocalPort();

    public abstract int getRemotePort();

    public abstract ShellControl getShellControl();
}
