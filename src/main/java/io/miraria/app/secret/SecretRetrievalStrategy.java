package io.miraria.app.secret;

import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.SecretValue;

import java.time.Duration;
import java.util.List;

import lombok.Value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.jsontype.NamedType;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(SecretRetrievalStrategy.None.class),
    @JsonSubTypes.Type(SecretRetrievalStrategy.InPlace.class),
    @JsonSubTypes.Type(SecretRetrievalStrategy.Prompt.class)
})
public interface SecretRetrievalStrategy {

    static List<Class<?>> getClasses() {
        return List.of(None.class, InPlace.class, Prompt.class);
    }

    static List<NamedType> getSubclasses() {
        return getClasses().stream()
                .map(c -> new NamedType(c, c.getAnnotation(JsonTypeName.class).value()))
                .toList();
    }

    SecretQuery query();

    default boolean expectsQuery() {
        return true;
    }

    @JsonTypeName("none")
    @Value
    class None implements SecretRetrievalStrategy {

        @Override
        public SecretQuery query() {
            return null;
        }

        @Override
        public boolean expectsQuery() {
            return false;
        }
    }

    @JsonTypeName("inPlace")
    @Value
    class InPlace implements SecretRetrievalStrategy {

        InPlaceSecretValue value;

        @JsonCreator
        public InPlace(@JsonProperty("value") InPlaceSecretValue value) {
            this.value = value;
        }

        @Override
        public SecretQuery query() {
            return fixed(value);
        }
    }

    @JsonTypeName("prompt")
    @Value
    class Prompt implements SecretRetrievalStrategy {

        @Override
        public SecretQuery query() {
            return SecretQuery.prompt(false);
        }
    }

    private static SecretQuery fixed(SecretValue value) {
        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt) {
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
