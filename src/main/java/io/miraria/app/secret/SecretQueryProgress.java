package io.miraria.app.secret;

import io.miraria.app.process.CountDown;
import io.miraria.core.SecretValue;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class SecretQueryProgress {

    private final UUID requestId;
    private final UUID secretId;
    private final List<SecretQuery> suppliers;
    private final SecretQuery fallback;
    private final CountDown countDown;
    private int index;

    SecretQueryProgress(
            UUID requestId, UUID secretId, List<SecretQuery> suppliers, SecretQuery fallback, CountDown countDown) {
        this.requestId = requestId;
        this.secretId = secretId;
        this.suppliers = suppliers;
        this.fallback = fallback;
        this.countDown = countDown;
    }

    public synchronized void preAdvance(int count) {
        index += count;
    }

    public synchronized SecretValue process(String prompt) {
        var first = index == 0;
        var query = index < suppliers.size() ? suppliers.get(index) : fallback;
        index++;

        var cached = SecretManager.getCached(secretId);
        if (first && cached.isPresent()) {
            return cached.get();
        }

        if (query == null) {
            return null;
        }

        if (countDown != null) {
            countDown.pause();
        }
        try {
            var result = query.query(prompt);
            if (result.getState() != SecretQueryState.NORMAL) {
                return null;
            }
            if (query.cache() && secretId != null) {
                SecretManager.cache(secretId, result.getSecret());
            }
            return result.getSecret();
        } finally {
            if (countDown != null) {
                countDown.resume();
            }
        }
    }
}
