/*
 * Answers secret prompts from an SSH process. Host key confirmation prompts get "yes" or "no", and
 * every other prompt is passed to SshPinCache, which returns empty for anything that is not a PIN
 * prompt.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class SshShellControlConfig$1 implements SecretQueryFilter {

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress query, String s) {
        // Both capitalisations of the fingerprint prompt are matched.
        if (s.contains("authenticity of host")
                || s.contains("please type 'yes', 'no' or the fingerprint")
                || s.contains("Please type 'yes', 'no' or the fingerprint")) {
            // When preferences are not loaded or new keys must not be accepted, the user confirms
            // in a dialog. The "(yes/no/[fingerprint])" suffix and the "[ssh] " prefix are
            // stripped before the prompt is shown.
            if (AppPrefs.get() == null || AppPrefs.get().dontAcceptNewHostKeys().get()) {
                var rawPrompt = s.replace(" (yes/no/[fingerprint])", "").replace("[ssh] ", "");
                var trust = AppDialog.confirm("sshTrustKeyTitle", AppI18n.observable("sshTrustKeyContent", rawPrompt));
                return Optional.of(InPlaceSecretValue.of(trust ? "yes" : "no"));
            } else {
                // Otherwise new host keys are accepted automatically.
                return Optional.of(InPlaceSecretValue.of("yes"));
            }
        }

        return SshPinCache.getOrPromptPin(s);
    }
}
