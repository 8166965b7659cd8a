/*
 * Two prompt forms are recognized. Security-key prompts ("Enter PIN for X key PATH:") and quoted
 * prompts ("Enter PIN for 'NAME':") each keep their own index list, offset by 200 and 300, so the
 * two kinds map to separate references under this session's id. A cached value is returned unless
 * alwaysAsk is set; otherwise the user is asked, and a normal answer is cached.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.SecretReference;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.util.AskpassAlert;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Caches secrets for SSH PIN prompts for the duration of the app lifecycle.
 */
public final class SshSecretCache {

    /**
     * A fresh id is drawn on every start, so references from one run differ from those of the
     * next.
     */
    private static final UUID sessionId = UUID.randomUUID();
    private static final List<FilePath> pinPaths = new ArrayList<>();
    private static final List<String> passphraseKeyNames = new ArrayList<>();

    public static synchronized Optional<SecretValue> getCachedSecret(String prompt, boolean alwaysAsk) {
        // Missing preferences or disabled caching return empty, leaving the caller to fall through
        // to its other prompts.
        if (AppPrefs.get() == null || AppPrefs.get().disableSshPinCaching().get()) {
            return Optional.empty();
        }

        if (prompt.contains("Enter PIN for")) {
            var key = Pattern.compile("Enter PIN for (\\S+) (key (.+)):").matcher(prompt);
            var pin = Pattern.compile("Enter PIN for '([^']+)':").matcher(prompt);
            // Key
            if (key.find()) {
                var keyPath = FilePath.of(key.group(3));
                int keyIndex;
                // The first path seen gets index 0 and reference 200, and the next gets 201;
                // repeated paths reuse their index, and the lists only grow.
                if (!pinPaths.contains(keyPath)) {
                    keyIndex = pinPaths.size();
                    pinPaths.add(keyPath);
                } else {
                    keyIndex = pinPaths.indexOf(keyPath);
                }

                var ref = new SecretReference(sessionId, keyIndex + 200);
                var cached = SecretManager.get(ref);

                if (!alwaysAsk && cached.isPresent()) {
                    return cached;
                }

                // In-place keys are shown simply as "key"; for any other key, the "key PATH" text
                // becomes "key" plus the file name.
                var keyFormatString = InPlaceKeyStrategy.isInPlaceKey(keyPath.getFileName()) ? "key" : "key " + keyPath.getFileName();
                var pass = AskpassAlert.queryRaw(prompt.replace(key.group(2), keyFormatString), null, true);
                // Cancelled or other non-normal answers are not cached and fall through to empty.
                if (pass.getState() == SecretQueryState.NORMAL) {
                    SecretManager.cache(ref, pass.getSecret(), null);
                    return Optional.of(pass.getSecret());
                }
            } else if (pin.find()) {
                var passphraseKeyName = pin.group(1);
                int keyIndex;
                if (!passphraseKeyNames.contains(passphraseKeyName)) {
                    keyIndex = passphraseKeyNames.size();
                    passphraseKeyNames.add(passphraseKeyName);
                } else {
                    keyIndex = passphraseKeyNames.indexOf(passphraseKeyName);
                }

                var ref = new SecretReference(sessionId, keyIndex + 300);
                var cached = SecretManager.get(ref);

                if (!alwaysAsk && cached.isPresent()) {
                    return cached;
                }

                var pass = AskpassAlert.queryRaw(prompt, null, true);
                if (pass.getState() == SecretQueryState.NORMAL) {
                    SecretManager.cache(ref, pass.getSecret(), null);
                    return Optional.of(pass.getSecret());
                }
            }
        }

        return Optional.empty();
    }
}
