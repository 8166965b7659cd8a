/*
 * Rewrites "@localhost" in a prompt to "@" plus the config's display host name, but only when the
 * connection is forwarded to localhost and a display name is set. For example, "root@localhost's
 * password" becomes "root@db1's password"; in every other case it returns empty.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.secret.SecretQueryFormatter;

import java.util.Optional;

final class HostNameFormatter implements SecretQueryFormatter {

    private SshShellControlConfig owner;

    HostNameFormatter(SshShellControlConfig config) {
        this.owner = config;
    }

    @Override
    public final Optional<String> format(String prompt) {
        if (owner.isForwardedToLocalhost
                && owner.displayHostName != null
                && prompt.contains("@localhost")) {
            return Optional.of(prompt.replace("@localhost", "@" + owner.displayHostName));
        } else {
            return Optional.empty();
        }
    }
}
