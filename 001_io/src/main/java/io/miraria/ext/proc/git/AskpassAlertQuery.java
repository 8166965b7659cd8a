/*
 * Answers an askpass prompt by showing the user an alert after rewording the prompt with
 * GitCommands.sanitizePrompt. During application shutdown it returns a cancelled result with no
 * secret instead of asking.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;

import java.time.Duration;

final class AskpassAlertQuery implements SecretQuery {

    @Override
    public SecretQueryResult query(String prompt) {
        if (AppOperationMode.isInShutdown()) {
            return new SecretQueryResult(null, SecretQueryState.CANCELLED);
        }

        prompt = GitCommands.sanitizePrompt(prompt);
        // The raw alert result is returned unchanged, with no default value and the false flag
        // passed as given.
        return AskpassAlert.queryRaw(prompt, null, false);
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
