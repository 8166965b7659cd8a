/*
 * Pairs a secret value with the token naming what it is bound to, and converts the pair to and
 * from a JSON object. deserialize accepts several shapes: the secret may be text or an object with
 * `encryptedValue`, and the token may be text, an object with a `type`, or absent. serialize
 * always writes the flat text form of both, so a record read in an object shape is written back as
 * text.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import lombok.NonNull;
import lombok.Value;

/**
 * A secret as it is kept inside a stored entry: the secret value together with the token naming
 * what it is bound to (the vault of this installation or the user who stored it).
 */
@Value
public class DataStorageSecret {

    @NonNull
    EncryptedToken encryptedToken;

    @NonNull
    InPlaceSecretValue internalSecret;

    public static DataStorageSecret ofCurrentSecret(SecretValue secret) {
        return new DataStorageSecret(EncryptedToken.vault(), InPlaceSecretValue.of(secret.getSecret()));
    }

    public static DataStorageSecret deserialize(JsonNode node) {
        // Input it cannot read gives null rather than an exception, so callers must handle a
        // missing secret.
        if (node == null || !node.isObject()) {
            return null;
        }

        var secretNode = node.get("secret");
        if (secretNode == null || secretNode.isNull()) {
            return null;
        }

        // Example: `{"secret":"abc"}` and `{"secret":{"encryptedValue":"abc"}}` both give abc,
        // while `{"secret":{}}` gives null through the null default of asText.
        var value = secretNode.isTextual()
                ? secretNode.asText()
                : secretNode.path("encryptedValue").asText(null);
        if (value == null) {
            return null;
        }

        var tokenNode = node.get("encryptedToken");
        // A token that is missing, or is neither text nor an object, becomes the vault token; an
        // object without a `type` also becomes vault.
        var token = tokenNode != null && tokenNode.isTextual()
                ? new EncryptedToken(tokenNode.asText())
                : tokenNode != null && tokenNode.isObject()
                        ? new EncryptedToken(tokenNode.path("type").asText(EncryptedToken.VAULT))
                        : EncryptedToken.vault();
        return new DataStorageSecret(token, InPlaceSecretValue.builder().encryptedValue(value).build());
    }

    public JsonNode serialize() {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("secret", internalSecret.getEncryptedValue());
        node.put("encryptedToken", encryptedToken.getType());
        return node;
    }

    public char[] getSecret() {
        return internalSecret.getSecret();
    }

    @Value
    public static class EncryptedToken {

        public static final String VAULT = "vault";
        public static final String USER = "user";

        @NonNull
        String type;

        public static EncryptedToken vault() {
            return new EncryptedToken(VAULT);
        }

        public static EncryptedToken user() {
            return new EncryptedToken(USER);
        }

        public boolean isVault() {
            return VAULT.equals(type);
        }

        public boolean isUser() {
            return USER.equals(type);
        }
    }
}
