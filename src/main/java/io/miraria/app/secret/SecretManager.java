/*
 * Holds static state shared by all callers: the secret query runs in progress, keyed by request
 * UUID, and a cache of secrets keyed by SecretReference with an optional expiry. expectAskpass
 * registers a run, getProgress looks it up and completeRequest drops it; retrieve does all three
 * around the query of a single strategy. The user interaction that prompting queries use is also
 * held here.
 */
package io.miraria.app.secret;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.core.SecretValue;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SecretManager {

    /**
     * The progress map is concurrent and needs no lock. The cache is a plain HashMap that every
     * method touching it synchronizes on.
     */
    private static final Map<UUID, SecretQueryProgress> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<SecretReference, CachedSecret> CACHE = new HashMap<>();
    /**
     * Volatile, so an interaction set on one thread is seen by queries running on others.
     */
    private static volatile SecretUserInteraction userInteraction = SecretUserInteraction.NONE;

    private record CachedSecret(SecretValue value, Instant expiry) {

        boolean isExpired() {
            // A null expiry never expires.
            return expiry != null && Instant.now().isAfter(expiry);
        }
    }

    private SecretManager() {}

    public static SecretUserInteraction getUserInteraction() {
        return userInteraction;
    }

    public static void setUserInteraction(SecretUserInteraction interaction) {
        // Null is replaced with NONE, so getUserInteraction never returns null.
        userInteraction = interaction != null ? interaction : SecretUserInteraction.NONE;
    }

    public static SecretQueryProgress expectAskpass(
            UUID request,
            UUID secretId,
            List<SecretQuery> suppliers,
            SecretQuery fallback,
            List<SecretQueryFilter> filters,
            List<SecretQueryFormatter> formatters,
            CountDown countDown,
            boolean interactive) {
        // Results of this run are cached by default.
        return expectAskpass(
                request, secretId, suppliers, fallback, filters, formatters, countDown, interactive, true);
    }

    public static SecretQueryProgress expectAskpass(
            UUID request,
            UUID secretId,
            List<SecretQuery> suppliers,
            SecretQuery fallback,
            List<SecretQueryFilter> filters,
            List<SecretQueryFormatter> formatters,
            CountDown countDown,
            boolean interactive,
            boolean cacheResults) {
        var progress = new SecretQueryProgress(
                request, secretId, suppliers, fallback, filters, formatters, countDown, interactive, cacheResults);
        // Registering a request UUID again replaces the earlier run.
        PROGRESS.put(request, progress);
        return progress;
    }

    public static Optional<SecretQueryProgress> getProgress(UUID request) {
        return Optional.ofNullable(PROGRESS.get(request));
    }

    public static void completeRequest(UUID request) {
        if (request != null) {
            PROGRESS.remove(request);
        }
    }

    public static SecretValue retrieve(
            SecretRetrievalStrategy strategy, String prompt, UUID secretId, int sub, boolean interactive) {
        // A null strategy, or one that expects no query, yields null without registering anything.
        if (strategy == null || !strategy.expectsQuery()) {
            return null;
        }

        // Each call gets a fresh request id, and the finally block unregisters it even when
        // processing throws.
        var request = UUID.randomUUID();
        var progress = expectAskpass(
                request, secretId, List.of(strategy.query()), null, List.of(), List.of(), CountDown.of(), interactive);
        progress.preAdvance(sub);
        try {
            return progress.process(prompt);
        } finally {
            completeRequest(request);
        }
    }

    public static void cache(SecretReference ref, SecretValue value, Duration duration) {
        synchronized (CACHE) {
            CACHE.put(ref, new CachedSecret(value, duration != null ? Instant.now().plus(duration) : null));
        }
    }

    public static Optional<SecretValue> get(SecretReference ref) {
        synchronized (CACHE) {
            var cached = CACHE.get(ref);
            if (cached == null) {
                return Optional.empty();
            }

            if (cached.isExpired()) {
                // Expiry is checked only on read, so an expired entry stays in the map until
                // someone reads it or clears it.
                CACHE.remove(ref);
                return Optional.empty();
            }
            // An entry cached with a null value reads the same as a miss.
            return Optional.ofNullable(cached.value());
        }
    }

    public static void uncache(SecretReference ref) {
        synchronized (CACHE) {
            CACHE.remove(ref);
        }
    }

    public static void clearAll(UUID secretId) {
        synchronized (CACHE) {
            // Removes the cached entries for every reference to this secret id.
            CACHE.keySet().removeIf(ref -> ref.getSecretId().equals(secretId));
        }
    }

    public static void clearAll() {
        synchronized (CACHE) {
            CACHE.clear();
        }
        // Cleared outside the cache lock. The map is concurrent and needs none.
        PROGRESS.clear();
    }
}
