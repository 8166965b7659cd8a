/*
 * Store type that supplies a proxy command built from a given dockerPath and SSH port.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.ext.DataStore;

public interface ProxyCommandStore extends DataStore {

    CommandBuilder getProxyCommand(String dockerPath, int sshPort);
}
