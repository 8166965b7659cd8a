/*
 * Caches SSH PIN answers for each distinct prompt text while the program runs. A new prompt
 * containing "Enter PIN for" is appended to cachedPrompts, and its index plus 200 together with a
 * random session id forms the SecretReference. A cached secret is returned directly; otherwise the
 * user is asked and a normal answer is cached. For example, the first prompt maps to 200, a second
 * distinct prompt to 201, and a repeat of the first prompt to 200 again.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;
import io.miraria.core.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SshPinCache {

    /**
     * Generated once per run, so references made in an earlier run never match.
     */
    private static final UUID sessionId = UUID.randomUUID();
    private static final List<String> cachedPrompts = new ArrayList<>();

    /**
     * Synchronized so index assignment and the list stay consistent across threads. Missing
     * preferences, disabled caching or a non-PIN prompt all return empty without touching the
     * cache.
     */
    public static synchronized Optional<SecretValue> getOrPromptPin(String prompt) {
        if (AppPrefs.get() == null || AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (!prompt.contains("Enter PIN for")) {
            return Optional.empty();
        }

        int newId;
        if (!cachedPrompts.contains(prompt)) {
            newId = cachedPrompts.size();
            cachedPrompts.add(prompt);
        } else {
            newId = cachedPrompts.indexOf(prompt);
        }

        var ref = new SecretReference(sessionId, newId + 200);
        var cached = SecretManager.get(ref);
        if (cached.isPresent()) {
            return cached;
        }

        var r = AskpassAlert.queryRaw(prompt, null, false);
        // A cancelled or otherwise abnormal answer is not cached, so the next identical prompt
        // asks again.
        if (r.getState() != SecretQueryState.NORMAL) {
            return Optional.empty();
        }

        SecretManager.cache(ref, r.getSecret(), null);
        return Optional.of(r.getSecret());
    }
}
