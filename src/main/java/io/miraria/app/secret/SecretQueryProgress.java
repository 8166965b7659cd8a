/*
 * Tracks one secret request across repeated calls to process. Each call answers from the first
 * filter that returns a value, else from the secret cache, else from the suppliers in order and
 * finally the fallback. A call after one that reached the cache or a query is a retry: it drops
 * the cached value and asks the next query with newPassword set. A cancelled or failed query sets
 * a state after which calls return null unless a filter answers.
 */
package io.miraria.app.secret;

import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.core.SecretValue;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class SecretQueryProgress {

    private final UUID requestId;
    private final UUID secretId;
    /**
     * Picked by attempt index; once attempts pass the end of this list, the fallback is used.
     */
    private final List<SecretQuery> suppliers;
    private final SecretQuery fallback;
    private final List<SecretQueryFilter> filters;
    private final List<SecretQueryFormatter> formatters;
    private final CountDown countDown;
    private final boolean interactive;
    private final boolean cacheResults;

    /**
     * Combined with the secret id into the cache reference; preAdvance moves it so later lookups
     * use another reference.
     */
    private int subId;
    private int attempt;
    private boolean answeredFromCache;
    /**
     * Starts NORMAL and is set only when a query fails or is cancelled; it is never reset.
     */
    private SecretQueryState state = SecretQueryState.NORMAL;

    SecretQueryProgress(
            UUID requestId,
            UUID secretId,
            List<SecretQuery> suppliers,
            SecretQuery fallback,
            List<SecretQueryFilter> filters,
            List<SecretQueryFormatter> formatters,
            CountDown countDown,
            boolean interactive,
            boolean cacheResults) {
        this.requestId = requestId;
        this.secretId = secretId;
        this.suppliers = List.copyOf(suppliers);
        this.fallback = fallback;
        this.filters = List.copyOf(filters);
        this.formatters = List.copyOf(formatters);
        this.countDown = countDown;
        this.interactive = interactive;
        this.cacheResults = cacheResults;
    }

    public synchronized void preAdvance(int count) {
        subId += count;
    }

    public synchronized SecretReference getReference() {
        return new SecretReference(secretId, subId);
    }

    public synchronized SecretValue process(String originalPrompt) {
        var prompt = format(originalPrompt);
        // True on any call after one that hit the cache or reached a query; filters and queries
        // get it as newPassword.
        var newPassword = attempt > 0 || answeredFromCache;
        for (var filter : filters) {
            var filtered = filter.filter(this, prompt, newPassword);
            if (filtered.isPresent()) {
                return filtered.get();
            }
        }

        // Filters still run after a cancel or failure; only the cache and the queries are skipped.
        if (state != SecretQueryState.NORMAL) {
            return null;
        }

        var ref = getReference();
        // The cache is read only on the first pass; any later pass removes the cached value for
        // this reference before asking again.
        if (attempt == 0 && !answeredFromCache) {
            var cached = SecretManager.get(ref);
            if (cached.isPresent()) {
                answeredFromCache = true;
                return cached.get();
            }
        } else {
            SecretManager.uncache(ref);
        }

        // With two suppliers, attempts 0 and 1 use them and attempt 2 onward uses the fallback. A
        // cache hit doesn't count, so the next call still starts at supplier 0.
        var query = attempt < suppliers.size() ? suppliers.get(attempt) : fallback;
        // Counted before the null and interaction checks, so a skipped query still uses up its
        // slot.
        attempt++;
        if (query == null) {
            return null;
        }

        // Returns null without changing state, so a later call moves on to the next query.
        if (query.requiresUserInteraction() && !interactive) {
            TrackEvent.withTrace("Secret query requires user interaction, but the request is not interactive")
                    .tag("request", requestId)
                    .handle();
            return null;
        }

        SecretQueryResult result;
        // Paused while the query waits; finally resumes it even when the query throws.
        if (countDown != null) {
            countDown.pause();
        }
        try {
            result = query.query(prompt, newPassword);
        } finally {
            if (countDown != null) {
                countDown.resume();
            }
        }

        if (result == null || result.getState() != SecretQueryState.NORMAL) {
            state = result != null ? result.getState() : SecretQueryState.RETRIEVAL_FAILURE;
            return null;
        }

        if (cacheResults && result.getSecret() != null) {
            var duration = query.cacheDuration();
            // A zero or negative duration means no caching; null is passed to the cache as is.
            if (duration == null || duration.compareTo(Duration.ZERO) > 0) {
                SecretManager.cache(ref, result.getSecret(), duration);
            }
        }
        return result.getSecret();
    }

    /**
     * The first formatter that returns a value wins; with none, the prompt is unchanged.
     */
    private String format(String prompt) {
        for (var formatter : formatters) {
            var formatted = formatter.format(prompt);
            if (formatted.isPresent()) {
                return formatted.get();
            }
        }
        return prompt;
    }
}
