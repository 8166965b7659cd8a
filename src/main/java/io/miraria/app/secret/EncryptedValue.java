package io.miraria.app.secret;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A value kept in a vault file beside the data it belongs to.
 */
public abstract class EncryptedValue<T> {

    @JsonProperty("value")
    @Getter
    private final T value;

    protected EncryptedValue(T value) {
        this.value = value;
    }

    public abstract EncryptedValue<T> withValue(T value);

    /**
     * A value bound to the vault of this installation.
     */
    @EqualsAndHashCode(callSuper = false, of = "value")
    public static final class VaultKey<T> extends EncryptedValue<T> {

        @JsonCreator
        public VaultKey(@JsonProperty("value") T value) {
            super(value);
        }

        public static <T> VaultKey<T> of(T value) {
            return value != null ? new VaultKey<>(value) : null;
        }

        @Override
        public VaultKey<T> withValue(T value) {
            return new VaultKey<>(value);
        }
    }
}
