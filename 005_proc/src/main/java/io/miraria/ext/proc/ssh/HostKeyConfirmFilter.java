/*
 * Answers secret prompts raised during an SSH login. A prompt asking to trust an unknown host key
 * gets "yes" automatically unless the preference forbids it; otherwise a confirm dialog decides
 * between "yes" and "no". Any other prompt is passed to SshPinCache.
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

final class HostKeyConfirmFilter implements SecretQueryFilter {

    @Override
    public final Optional<SecretValue> filter(SecretQueryProgress progress, String s) {
        // These three substrings catch both the initial trust question and the retype request,
        // which appears with either capitalisation.
        if (s.contains("authenticity of host")
                || s.contains("Please type 'yes', 'no' or the fingerprint")
                || s.contains("please type 'yes', 'no' or the fingerprint")) {
            // If preferences are not loaded yet, auto-accept is skipped and the user is asked
            // instead.
            if (AppPrefs.get() != null && !AppPrefs.get().dontAcceptNewHostKeys().get()) {
                return Optional.of(InPlaceSecretValue.of("yes"));
            }

            // This strips the answer hint and the "[ssh] " prefix, so the dialog shows only the
            // host key message.
            var cleaned = s.replace(" (yes/no/[fingerprint])", "").replace("[ssh] ", "");
            var r = AppDialog.confirm("sshTrustKeyTitle", AppI18n.observable("sshTrustKeyContent", cleaned));
            return Optional.of(InPlaceSecretValue.of(r ? "yes" : "no"));
        }

        return SshPinCache.getPin(s);
    }
}
