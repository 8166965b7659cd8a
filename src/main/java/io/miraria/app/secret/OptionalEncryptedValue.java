package io.miraria.app.secret;

import io.miraria.app.storage.DataStoreAccessScope;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class OptionalEncryptedValue<T> {

    T value;
    DataStoreAccessScope scope;

    public static <T> OptionalEncryptedValue<T> of(T value, DataStoreAccessScope scope) {
        return new OptionalEncryptedValue<>(value, scope);
    }

    public static <T> OptionalEncryptedValue<T> ofRaw(T value) {
        return new OptionalEncryptedValue<>(value, null);
    }

    public T get() {
        return value;
    }

    public boolean isEncrypted() {
        return scope != null;
    }
}
