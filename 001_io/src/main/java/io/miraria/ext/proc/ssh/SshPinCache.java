/*
 * Caches security-key PIN answers for the running session, so each distinct PIN prompt is answered
 * only once. Prompts match by exact text, and each new text gets the next slot in a list that is
 * never cleared.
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

    private static final UUID sessionId = UUID.randomUUID();
    private static final List<String> pinPrompts = new ArrayList<>();

    /**
     * Returns empty when preferences are not loaded, caching is disabled, the prompt lacks "Enter
     * PIN for", or the user cancels. It is synchronized so slot numbers stay consistent.
     */
    public static synchronized Optional<SecretValue> queryPin(String prompt) {
        if (AppPrefs.get() == null || AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (!prompt.contains("Enter PIN for")) {
            return Optional.empty();
        }

        int index;
        var existing = pinPrompts.contains(prompt);
        if (!existing) {
            index = pinPrompts.size();
            pinPrompts.add(prompt);
        } else {
            index = pinPrompts.indexOf(prompt);
        }
        // The first distinct prompt takes slot 0 and reference number 200, and the second takes
        // 201, all under this run's session id.
        var ref = new SecretReference(sessionId, index + 200);
        var existingPin = SecretManager.get(ref);
        if (existingPin.isPresent()) {
            return existingPin;
        }

        var result = AskpassAlert.queryRaw(prompt, null, false);
        if (result.getState() == SecretQueryState.NORMAL) {
            SecretManager.cache(ref, result.getSecret(), null);
            return Optional.of(result.getSecret());
        } else {
            return Optional.empty();
        }
    }
}
