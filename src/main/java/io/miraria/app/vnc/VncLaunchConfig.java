package io.miraria.app.vnc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Value;

/**
 * What a VNC client needs to open a connection: its title, the address to connect to, the store that holds the login,
 * and the shell of the connection's tunnel host where one is running.
 */
@Value
public class VncLaunchConfig {

    String title;
    String host;
    int port;
    DataStoreEntryRef<VncBaseStore> entry;
    ShellControl shellControl;
}
