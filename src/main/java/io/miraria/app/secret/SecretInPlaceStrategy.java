/*
 * Supplies a secret stored directly in the strategy. Its query returns the stored value at once,
 * without prompting, caching or retrying. createOptions links an editable secret field to a
 * property of this type.
 */
package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.core.InPlaceSecretValue;

import java.time.Duration;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Builder;
import lombok.Value;

/**
 * Read through a creator rather than a builder, so that the process module's deserializer for
 * older stored secrets applies to it.
 */
@JsonTypeName("inPlace")
@Value
@Builder
public class SecretInPlaceStrategy implements SecretRetrievalStrategy {

    InPlaceSecretValue value;

    @JsonCreator
    public SecretInPlaceStrategy(@JsonProperty("value") InPlaceSecretValue value) {
        this.value = value;
    }

    static OptionsBuilder createOptions(Property<SecretInPlaceStrategy> property) {
        // The field starts with the current strategy's secret, or empty when the property holds no
        // strategy.
        var secret = new SimpleObjectProperty<>(property.getValue() != null ? property.getValue().getValue() : null);
        // The property is bound to a strategy built from the field's current secret.
        return new OptionsBuilder()
                .addSecret(secret, false)
                .bind(() -> new SecretInPlaceStrategy(secret.get()), property);
    }

    @Override
    public void checkComplete() throws ValidationException {
        // A strategy without a stored value fails validation.
        if (value == null) {
            throw new ValidationException("Password is not set");
        }
    }

    @Override
    public SecretQuery query() {
        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt, boolean newPassword) {
                // A missing value gives a retrieval failure rather than null, and retryOnFail
                // below returns false.
                return value != null
                        ? new SecretQueryResult(value, SecretQueryState.NORMAL)
                        : new SecretQueryResult(null, SecretQueryState.RETRIEVAL_FAILURE);
            }

            @Override
            public Duration cacheDuration() {
                // Passed to SecretManager.cache, a zero duration sets the expiry to the moment of
                // caching, so any read after that instant drops the entry.
                return Duration.ZERO;
            }

            @Override
            public boolean retryOnFail() {
                return false;
            }

            @Override
            public boolean requiresUserInteraction() {
                return false;
            }

            @Override
            public boolean respectDontCacheSetting() {
                return false;
            }
        };
    }
}
