package io.miraria.app.pwman;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.core.InPlaceSecretValue;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A password manager reached through a command of the local shell: {@code $KEY} in the command stands for the key,
 * and what the command prints is the secret.
 */
@JsonTypeName("command")
@Value
@Builder
@Jacksonized
public class PasswordManagerCommand implements PasswordManager {

    String script;

    private static String quote(String key) {
        return "'" + key.replace("'", "'\\''") + "'";
    }

    @Override
    public CredentialResult query(String key) {
        if (script == null || script.isBlank() || key == null) {
            return null;
        }

        try {
            var out = LocalShell.getShell()
                    .command(script.replace("$KEY", quote(key)))
                    .readStdoutOrThrow();
            if (out.isEmpty()) {
                return null;
            }
            return new CredentialResult(new Credentials(null, InPlaceSecretValue.of(out.strip())));
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).expected().handle();
            return null;
        }
    }

    @Override
    public String getKeyPlaceholder() {
        return "key";
    }
}
