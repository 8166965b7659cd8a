package io.miraria.app.secret;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.core.SecretValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SecretManager {

    private static final Map<UUID, SecretQueryProgress> PROGRESS = new ConcurrentHashMap<>();
    private static final Map<UUID, SecretValue> CACHE = new ConcurrentHashMap<>();

    public static SecretQueryProgress expectAskpass(
            UUID request,
            UUID secretId,
            List<SecretQuery> suppliers,
            SecretQuery fallback,
            List<?> filters,
            List<?> formatters,
            CountDown countDown,
            boolean interactive,
            boolean cancellable) {
        var progress = new SecretQueryProgress(request, secretId, suppliers, fallback, countDown);
        PROGRESS.put(request, progress);
        return progress;
    }

    public static Optional<SecretQueryProgress> getProgress(UUID request) {
        return Optional.ofNullable(PROGRESS.get(request));
    }

    public static void completeRequest(UUID request) {
        PROGRESS.remove(request);
    }

    public static Optional<SecretValue> get(SecretReference ref) {
        return ref != null ? getCached(ref.getSecretId()) : Optional.empty();
    }

    static Optional<SecretValue> getCached(UUID secretId) {
        return secretId != null ? Optional.ofNullable(CACHE.get(secretId)) : Optional.empty();
    }

    static void cache(UUID secretId, SecretValue value) {
        CACHE.put(secretId, value);
    }
}
