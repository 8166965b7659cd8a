/*
 * Passes an askpass prompt unchanged to the query of the SSH identity's askpass strategy and
 * returns its result, without caching, with retry on failure, and marked as needing user
 * interaction.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.time.Duration;

final class StrategyAskpassQuery implements SecretQuery {

    private SshIdentityStrategy strategy;

    StrategyAskpassQuery(SshIdentityStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public SecretQueryResult query(String prompt) {
        // Relies on the askpass strategy and its query being non-null; GitCommands creates this
        // only when the strategy expects a query.
        return strategy.getAskpassStrategy().query().query(prompt);
    }

    @Override
    public Duration cacheDuration() {
        return null;
    }

    @Override
    public boolean retryOnFail() {
        return true;
    }

    @Override
    public boolean requiresUserInteraction() {
        return true;
    }

    @Override
    public boolean respectDontCacheSetting() {
        return false;
    }
}
