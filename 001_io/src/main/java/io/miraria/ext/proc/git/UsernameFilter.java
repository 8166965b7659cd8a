/*
 * Answers a prompt that mentions username but not password with the configured username, and
 * returns empty for other prompts or when disabled.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class UsernameFilter implements SecretQueryFilter {

    private boolean enabled;
    private String username;

    UsernameFilter(boolean enabled, String username) {
        this.enabled = enabled;
        this.username = username;
    }

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String p) {
        var isUsername = p.toLowerCase().contains("username")
                && !p.toLowerCase().contains("password");
        if (!isUsername) {
            return Optional.empty();
        }

        if (!enabled) {
            return Optional.empty();
        }

        return Optional.of(InPlaceSecretValue.of(username));
    }
}
