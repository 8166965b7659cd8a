/*
 * Answers SSH passphrase prompts for key files and remembers each answer per key path in a
 * process-wide cache. Only prompts that contain "Enter passphrase for key" followed by a quoted
 * path are handled, and anything else yields an empty result. The method is synchronized, so
 * concurrent prompts read and fill the shared cache one at a time.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class AskpassHelper {

    /**
     * Keyed by the path parsed from the prompt. Entries are only added, and a cancelled query
     * stores nothing.
     */
    private static final Map<FilePath, SecretValue> passphraseCache = new HashMap<>();

    public static synchronized Optional<SecretValue> queryPassphrase(
            String prompt, SecretQuery query, boolean ignoreCache) {
        if (prompt.contains("Enter passphrase for key")) {
            var matcher = Pattern.compile("Enter passphrase for (key '(.+)'):").matcher(prompt);
            if (matcher.find()) {
                var key = FilePath.of(matcher.group(2));
                var cached = passphraseCache.get(key);
                // With ignoreCache set, the cached value is bypassed, but the fresh answer still
                // overwrites it below.
                if (!ignoreCache && cached != null) {
                    return Optional.of(cached);
                }

                var modPrompt = prompt;
                if (query == null) {
                    query = SecretQuery.prompt(false);
                }
                var keyValue = InPlaceKeyStrategy.isInPlaceKey(key.getFileName()) ? "key" : "key " + key.getFileName();
                // Example: "Enter passphrase for key '/home/u/.ssh/id':" becomes "Enter passphrase
                // for key id:". An in-place key shows only "key".
                modPrompt = modPrompt.replace(matcher.group(1), keyValue);
                var result = query.query(modPrompt, false);
                if (result.getState() != SecretQueryState.NORMAL) {
                    return Optional.empty();
                }

                passphraseCache.put(key, result.getSecret());
                return Optional.of(result.getSecret());
            }
        }

        return Optional.empty();
    }
}
