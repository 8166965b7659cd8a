/*
 * Rewrites password prompts for connections forwarded to localhost so they show the owner's
 * display host name; for example "user@localhost's password:" becomes "user@myhost's password:".
 * The owner's fields are read on each call.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.secret.SecretQueryFormatter;

import java.util.Optional;

final class SshShellControlConfig$2 implements SecretQueryFormatter {

    private SshShellControlConfig owner;

    SshShellControlConfig$2(SshShellControlConfig owner) {
        this.owner = owner;
    }

    @Override
    public Optional<String> format(String prompt) {
        if (owner.isForwardedToLocalhost && owner.displayHostName != null && prompt.contains("@localhost")) {
            var newPrompt = prompt.replace("@localhost", "@" + owner.displayHostName);
            return Optional.of(newPrompt);
        }

        return Optional.empty();
    }
}
