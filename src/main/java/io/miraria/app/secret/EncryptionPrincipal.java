package io.miraria.app.secret;

import java.util.UUID;

import javax.crypto.SecretKey;

/**
 * Whom stored secrets are encrypted for: the vault, a vault user or a role.
 */
public interface EncryptionPrincipal {

    UUID getUuid();

    String getName();

    boolean isAccessible();

    SecretKey getSecretKey();

    boolean isSubRestricted();
}
