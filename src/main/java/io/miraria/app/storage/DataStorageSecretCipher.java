package io.miraria.app.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.util.AesSecretValue;
import io.miraria.core.InPlaceSecretValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

/**
 * Encrypts the secrets of a stored entry's JSON as it is written, and decrypts them as it is read. A secret is
 * written as its AES/GCM cipher text with the name of the key it was encrypted with: {@code user} for the logged-in
 * user's key, {@code vault} for the vault key, or the id of a role.
 */
final class DataStorageSecretCipher {

    static final String ENCRYPTED = "encrypted";
    static final String KEY = "key";
    static final String UNENCRYPTED = "";
    private static final String PLAIN = "encryptedValue";

    private DataStorageSecretCipher() {}

    record NamedKey(String name, SecretKey key) {}

    static void encrypt(JsonNode node, Supplier<NamedKey> keySupplier) {
        if (node instanceof ObjectNode o) {
            if (o.size() == 1 && o.path(PLAIN).isTextual()) {
                var plain = InPlaceSecretValue.builder().encryptedValue(o.get(PLAIN).asText()).build();
                var key = keySupplier.get();
                var chars = plain.getSecret();
                o.removeAll();
                o.put(ENCRYPTED, AesSecretValue.encrypt(chars, key.key()).getEncryptedValue());
                o.put(KEY, key.name());
                Arrays.fill(chars, '\0');
                return;
            }
            o.properties().forEach(e -> encrypt(e.getValue(), keySupplier));
        } else if (node instanceof ArrayNode a) {
            a.forEach(n -> encrypt(n, keySupplier));
        }
    }

    /**
     * Decrypts the secrets in place, with the key that the function finds for a key name; fails when a key is
     * missing or is not the one a secret was encrypted with. Returns the names of the keys, empty for a secret that
     * was not encrypted.
     */
    static Set<String> decrypt(JsonNode node, Function<String, SecretKey> keys) {
        var names = new HashSet<String>();
        decrypt(node, keys, names);
        return names;
    }

    private static void decrypt(JsonNode node, Function<String, SecretKey> keys, Set<String> names) {
        if (node instanceof ObjectNode o) {
            if (o.size() == 1 && o.path(PLAIN).isTextual()) {
                // Written before secrets were encrypted
                names.add(UNENCRYPTED);
                return;
            }
            if (o.size() == 2 && o.path(ENCRYPTED).isTextual() && o.path(KEY).isTextual()) {
                var name = o.get(KEY).asText();
                var key = keys.apply(name);
                if (key == null) {
                    throw new IllegalStateException("The key " + name + " of a stored secret is not accessible");
                }
                names.add(name);
                var value = AesSecretValue.of(o.get(ENCRYPTED).asText(), key);
                var chars = value.getSecret();
                o.removeAll();
                o.put(PLAIN, InPlaceSecretValue.of(chars).getEncryptedValue());
                Arrays.fill(chars, '\0');
                return;
            }
            o.properties().forEach(e -> decrypt(e.getValue(), keys, names));
        } else if (node instanceof ArrayNode a) {
            a.forEach(n -> decrypt(n, keys, names));
        }
    }
}
