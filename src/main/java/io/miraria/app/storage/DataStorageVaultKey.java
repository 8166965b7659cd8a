/*
 * Holds a vault's 256-bit AES key and a 16-byte salt, both drawn from SecureRandom, and stores
 * them as a JSON file with Base64 fields `key` and `salt`. loadOrCreate reads the file when it
 * exists; otherwise it generates a new key and writes it, so later calls load the same key. That
 * method is synchronized, so two threads of one process cannot each create and write a different
 * key.
 */
package io.miraria.app.storage;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.Value;

/**
 * The random key of a vault, kept in its storage directory, and the salt from which the keys of its users and roles
 * are derived.
 */
@Value
public class DataStorageVaultKey {

    SecretKey key;
    byte[] salt;

    public static DataStorageVaultKey generate() {
        var random = new SecureRandom();
        var key = new byte[32];
        var salt = new byte[16];
        random.nextBytes(key);
        random.nextBytes(salt);
        return new DataStorageVaultKey(new SecretKeySpec(key, "AES"), salt);
    }

    public static DataStorageVaultKey load(Path file) throws IOException {
        var node = JacksonMapper.getDefault().readTree(file.toFile());
        var key = Base64.getDecoder().decode(node.required("key").asText());
        var salt = Base64.getDecoder().decode(node.required("salt").asText());
        // A key must decode to exactly 32 bytes and the salt to at least one byte; any other file
        // is rejected instead of being used with a wrong key size.
        if (key.length != 32 || salt.length == 0) {
            throw new IOException("Invalid vault key");
        }
        return new DataStorageVaultKey(new SecretKeySpec(key, "AES"), salt);
    }

    public static void write(DataStorageVaultKey vaultKey, Path file) throws IOException {
        var node = JsonNodeFactory.instance.objectNode();
        node.put("key", Base64.getEncoder().encodeToString(vaultKey.getKey().getEncoded()));
        node.put("salt", Base64.getEncoder().encodeToString(vaultKey.getSalt()));
        // Creating the parent directories first lets a key be written into a storage directory
        // that does not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, JacksonMapper.getDefault().writeValueAsString(node));
        // Restricts the file to owner read and write; on file systems without POSIX permissions
        // the exception is ignored and the file keeps its default permissions.
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    public static synchronized DataStorageVaultKey loadOrCreate(Path file) throws IOException {
        if (Files.exists(file)) {
            return load(file);
        }

        var key = generate();
        write(key, file);
        return key;
    }
}
