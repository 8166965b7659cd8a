/*
 * An immutable reference to a secret: its UUID plus a sub index. Jackson reads it through the
 * Lombok builder, and ofUuid fixes the sub index at zero.
 */
package io.miraria.app.process;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class SecretReference {

    UUID secretId;
    int subId;

    public SecretReference(UUID secretId, int subId) {
        this.secretId = secretId;
        this.subId = subId;
    }

    public static SecretReference ofUuid(UUID secretId) {
        return new SecretReference(secretId, 0);
    }
}
