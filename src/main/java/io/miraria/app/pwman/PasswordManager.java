/*
 * Defines a secret source that the app asks by key. Subtypes are read from JSON by their "type"
 * name, and the key placeholder is left out of JSON. retrieveCredentials unwraps the result of
 * query and returns null when query returns null.
 */
package io.miraria.app.pwman;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.miraria.core.SecretValue;

import lombok.Value;

/**
 * A password manager that the vault asks for secrets by their key, for example a role's secret.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(PasswordManagerCommand.class)})
public interface PasswordManager {

    CredentialResult query(String key);

    default Credentials retrieveCredentials(String key) {
        var result = query(key);
        return result != null ? result.getCredentials() : null;
    }

    @JsonIgnore
    String getKeyPlaceholder();

    @Value
    class CredentialResult {

        Credentials credentials;
    }

    @Value
    class Credentials {

        String username;
        SecretValue password;
    }
}
