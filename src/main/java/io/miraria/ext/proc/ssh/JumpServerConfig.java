package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.HostAddress;

/**
 * A host reached over SSH at an address and port, which can be waited for until its server answers.
 */
public interface JumpServerConfig {

    HostAddress getHostAddress();

    int getPort();
}
