/*
 * Immutable pair of a secret and its query's state; cancelled() carries no secret.
 */
package io.miraria.app.secret;

import io.miraria.core.SecretValue;

import lombok.Value;

@Value
public class SecretQueryResult {

    SecretValue secret;
    SecretQueryState state;

    public static SecretQueryResult cancelled() {
        return new SecretQueryResult(null, SecretQueryState.CANCELLED);
    }
}
