/*
 * Caches smart-card PINs entered at ssh prompts for the current application run. Each distinct
 * prompt text gets a slot number. The PIN is stored in SecretManager under a reference built from
 * a per-run random id and that slot, so the user is asked only when the slot is empty.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.util.AskpassAlert;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQueryState;
import io.miraria.core.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SshPinCache {

    /**
     * A fresh random id per class load keeps references from an earlier run from matching.
     */
    private static final UUID cacheSessionId = UUID.randomUUID();
    /**
     * A prompt's position in this list is its slot; entries are never removed.
     */
    private static final List<String> askedPrompts = new ArrayList<>();

    /**
     * Synchronized so concurrent prompts cannot get conflicting slots from the list.
     */
    public static synchronized Optional<SecretValue> getPin(String prompt) {
        if (AppPrefs.get() == null
                || AppPrefs.get().disableSshPinCaching().get()
                || !prompt.contains("Enter PIN for")) {
            return Optional.empty();
        }

        var index = -1;
        if (askedPrompts.contains(prompt)) {
            index = askedPrompts.indexOf(prompt);
        } else {
            index = askedPrompts.size();
            askedPrompts.add(prompt);
        }

        // The first distinct prompt maps to 200 and the second to 201; repeating a prompt reuses
        // its number.
        var reference = new SecretReference(cacheSessionId, 200 + index);
        var cached = SecretManager.get(reference);
        if (cached.isPresent()) {
            return cached;
        }

        var askpass = AskpassAlert.queryRaw(prompt, null, false);
        // Only a normal answer is cached; any other state returns empty and caches nothing, so the
        // next call asks again.
        if (askpass.getState() == SecretQueryState.NORMAL) {
            SecretManager.cache(reference, askpass.getSecret(), null);
            return Optional.of(askpass.getSecret());
        }

        return Optional.empty();
    }
}
