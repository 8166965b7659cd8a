/*
 * Hook that may answer a secret query before any supplier is asked.
 */
package io.miraria.app.secret;

import io.miraria.core.SecretValue;

import java.util.Optional;

public interface SecretQueryFilter {

    Optional<SecretValue> filter(SecretQueryProgress progress, String prompt, boolean newPassword);
}
