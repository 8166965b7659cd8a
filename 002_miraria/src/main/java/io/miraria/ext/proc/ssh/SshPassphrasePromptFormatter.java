/*
 * Rewrites SSH secret prompts for display. On a forwarded connection, a prompt naming @localhost
 * shows the display host name instead, and a key passphrase prompt shows only the key's file name.
 * Any other prompt yields empty.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.secret.SecretQueryFormatter;
import io.miraria.core.FilePath;

import java.util.Optional;
import java.util.regex.Pattern;

final class SshPassphrasePromptFormatter implements SecretQueryFormatter {

    private SshShellControlConfig config;

    SshPassphrasePromptFormatter(SshShellControlConfig config) {
        this.config = config;
    }

    @Override
    public Optional<String> format(String prompt) {
        if (config.isForwardedToLocalhost && config.displayHostName != null && prompt.contains("@localhost")) {
            return Optional.of(prompt.replace("@localhost", "@" + config.displayHostName));
        }

        // The captured key path is replaced in the prompt by whatever getFileName returns; a path
        // that FilePath cannot parse falls through to empty.
        var key = Pattern.compile("Enter passphrase for key '(.+)'").matcher(prompt);
        if (key.find()) {
            var keyPath = FilePath.parse(key.group(1));
            if (keyPath != null) {
                return Optional.of(prompt.replace(key.group(1), keyPath.getFileName()));
            }
        }

        return Optional.empty();
    }
}
