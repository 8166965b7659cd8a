package io.miraria.ext.base.identity;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ValidationException;

import java.util.Optional;

import lombok.Value;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(UsernameStrategy.None.class),
    @JsonSubTypes.Type(UsernameStrategy.Fixed.class)
})
public interface UsernameStrategy {

    String retrieveUsername();

    Optional<String> getFixedUsername();

    default boolean hasUser() {
        return getFixedUsername().isPresent();
    }

    default void checkComplete() throws ValidationException {
        if (!hasUser()) {
            throw new ValidationException("Username is not set");
        }
    }

    @JsonTypeName("none")
    @Value
    class None implements UsernameStrategy {

        @Override
        public String retrieveUsername() {
            return null;
        }

        @Override
        public Optional<String> getFixedUsername() {
            return Optional.empty();
        }
    }

    @JsonTypeName("fixed")
    @Value
    class Fixed implements UsernameStrategy {

        String username;

        @Override
        public String retrieveUsername() {
            return username;
        }

        @Override
        public Optional<String> getFixedUsername() {
            return username != null && !username.isBlank() ? Optional.of(username) : Optional.empty();
        }
    }
}
