/*
 * Hands out the identity strategy classes that SshIdentityStrategy itself lists.
 */
package io.miraria.ext.proc.ssh.key;

import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;

public final class SshKeyIdentities {

    private SshKeyIdentities() {}

    public static List<Class<?>> getStrategyClasses() {
        return SshIdentityStrategy.getSubclasses();
    }
}
