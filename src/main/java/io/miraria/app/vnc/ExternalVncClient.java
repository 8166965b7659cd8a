package io.miraria.app.vnc;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.util.RemoteDesktopWindow;

/**
 * The client that opens VNC connections: the built-in viewer, shown as a tab of the remote desktop window.
 */
public interface ExternalVncClient {

    static void launchClient(VncLaunchConfig configuration) throws Exception {
        RemoteDesktopWindow.get()
                .open(configuration.getTitle(), configuration.getEntry().get(), onKill -> ProcessControlProvider.get()
                        .createVncSession(configuration.getEntry(), onKill));
    }
}
