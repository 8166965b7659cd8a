package io.miraria.app.secret;

import io.miraria.app.ext.ValidationException;
import io.miraria.core.InPlaceSecretValue;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("inPlace")
@Value
@Builder
@Jacksonized
@AllArgsConstructor
public class SecretInPlaceStrategy implements SecretRetrievalStrategy {

    InPlaceSecretValue value;

    @Override
    public void checkComplete() throws ValidationException {
        if (value == null) {
            throw new ValidationException("Password is not set");
        }
    }

    @Override
    public SecretQuery query() {
        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt, boolean newPassword) {
                return value != null
                        ? new SecretQueryResult(value, SecretQueryState.NORMAL)
                        : new SecretQueryResult(null, SecretQueryState.RETRIEVAL_FAILURE);
            }

            @Override
            public Duration cacheDuration() {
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
