/*
 * Answers a secret prompt that mentions password but not username by running the configured
 * retrieval strategy's query. It returns empty when the prompt does not match, the filter is
 * disabled, the strategy yields no query, or the query gives no secret.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class PasswordFilter implements SecretQueryFilter {

    private boolean enabled;
    private SecretRetrievalStrategy strategy;

    PasswordFilter(boolean enabled, SecretRetrievalStrategy strategy) {
        this.enabled = enabled;
        this.strategy = strategy;
    }

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String p) {
        var isPassword = !p.toLowerCase().contains("username")
                && p.toLowerCase().contains("password");
        if (!isPassword) {
            return Optional.empty();
        }

        if (!enabled) {
            return Optional.empty();
        }

        var q = strategy.query();
        if (q == null) {
            return Optional.empty();
        }

        var r = q.query(p);
        if (r.getSecret() == null) {
            return Optional.empty();
        }

        return Optional.of(r.getSecret());
    }
}
