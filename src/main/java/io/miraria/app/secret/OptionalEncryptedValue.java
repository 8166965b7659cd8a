/*
 * Pairs a value with the access scope it is encrypted in. A null scope marks a raw value; ofRaw
 * creates one and isEncrypted tests for it.
 */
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

    /**
     * The same kind of value, encrypted in the same scope, holding another value.
     */
    public OptionalEncryptedValue<T> with(T newValue) {
        // The scope is kept, so swapping the value never changes whether it counts as encrypted.
        return new OptionalEncryptedValue<>(newValue, scope);
    }

    public T get() {
        return value;
    }

    public boolean isEncrypted() {
        return scope != null;
    }
}
