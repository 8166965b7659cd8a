/*
 * Answers SSH prompts before they reach the user where possible. Host key confirmations are
 * answered yes automatically unless the preference forbids it, and otherwise through a
 * confirmation dialog. Other prompts go first to the PIN cache and then to the askpass helper with
 * the identity's strategy. Empty means no answer was found.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.core.SecretValue;

import java.util.Optional;

final class SshPasswordPromptFilter implements SecretQueryFilter {

    private SshShellControlConfig config;

    SshPasswordPromptFilter(SshShellControlConfig config) {
        this.config = config;
    }

    @Override
    public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt, boolean firstTry) {
        // Both capitalizations of the fingerprint question are matched, since either may appear.
        var hostKey = prompt.contains("authenticity of host")
                || prompt.contains("please type 'yes', 'no' or the fingerprint")
                || prompt.contains("Please type 'yes', 'no' or the fingerprint");
        if (hostKey) {
            // With no preferences loaded, the dialog is shown rather than auto-accepting.
            if (AppPrefs.get() != null && !AppPrefs.get().dontAcceptNewHostKeys().get()) {
                return Optional.of(InPlaceSecretValue.of("yes"));
            }

            // For example, the " (yes/no/[fingerprint])" suffix and any "[ssh] " prefix are
            // dropped, and the first quoted host, including a "(<no hostip for proxy command>)"
            // note, is replaced by the display host name.
            var replacement = prompt.replace(" (yes/no/[fingerprint])", "").replace("[ssh] ", "");
            if (config.displayHostName != null) {
                replacement = replacement.replaceFirst(
                        "'.+?(\\s+\\(<no hostip for proxy command>\\))?'", "'" + config.displayHostName + "'");
            }
            var ok = AppDialog.confirm("sshTrustKeyTitle", AppI18n.observable("sshTrustKeyContent", replacement));
            return Optional.of(InPlaceSecretValue.of(ok ? "yes" : "no"));
        }

        var askPin = SshSecretCache.getCachedSecret(prompt, firstTry);
        if (askPin.isPresent()) {
            return askPin;
        }

        var askPassword = AskpassHelper.queryPassphrase(
                prompt, config.getIdentity().getAskpassStrategy().query(), firstTry);
        if (askPassword.isPresent()) {
            return askPassword;
        }

        return Optional.empty();
    }
}
