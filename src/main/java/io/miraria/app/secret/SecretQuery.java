/*
 * Describes one way to obtain a secret. query returns a result for a prompt, and the other methods
 * tell the caller how long to cache it, whether to retry, whether a user must take part and
 * whether the don't-cache setting applies. prompt asks the user interaction held by SecretManager,
 * and confirmElevationIfNeeded wraps another query with a confirmation step.
 */
package io.miraria.app.secret;

import java.time.Duration;

public interface SecretQuery {

    static SecretQuery prompt(boolean dontCache) {
        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt, boolean newPassword) {
                return SecretManager.getUserInteraction().query(prompt, dontCache);
            }

            @Override
            public Duration cacheDuration() {
                // Passed to SecretManager.cache, a null duration caches the entry with no expiry.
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
                return true;
            }
        };
    }

    static SecretQuery confirmElevationIfNeeded(SecretQuery original, boolean needed) {
        if (!needed) {
            return original;
        }

        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt, boolean newPassword) {
                // Confirmation is asked only when the secret is not a new password. If the user
                // declines, the result is cancelled and the wrapped query never runs.
                if (!newPassword && !SecretManager.getUserInteraction().confirm(prompt)) {
                    return SecretQueryResult.cancelled();
                }
                return original.query(prompt, newPassword);
            }

            @Override
            public Duration cacheDuration() {
                return original.cacheDuration();
            }

            @Override
            public boolean retryOnFail() {
                return original.retryOnFail();
            }

            @Override
            public boolean requiresUserInteraction() {
                // Always true, because the confirmation needs the user even when the wrapped query
                // does not.
                return true;
            }

            @Override
            public boolean respectDontCacheSetting() {
                return original.respectDontCacheSetting();
            }
        };
    }

    SecretQueryResult query(String prompt, boolean newPassword);

    Duration cacheDuration();

    boolean retryOnFail();

    boolean requiresUserInteraction();

    boolean respectDontCacheSetting();
}
