/*
 * Static checks for input that throw ValidationException with a fixed message: a non-null value, a
 * non-blank string, and a connection reference whose store is of one required type or of any of
 * several.
 */
package io.miraria.app.util;

import io.miraria.app.ext.ValidationException;
import io.miraria.app.storage.DataStoreEntryRef;

public final class Validators {

    private Validators() {}

    public static void nonNull(Object object) throws ValidationException {
        if (object == null) {
            throw new ValidationException("A required value is not set");
        }
    }

    public static void notEmpty(String string) throws ValidationException {
        // Strings made only of whitespace are rejected the same as null.
        if (string == null || string.isBlank()) {
            throw new ValidationException("A required value is empty");
        }
    }

    public static void isType(DataStoreEntryRef<?> ref, Class<?> type) throws ValidationException {
        if (ref == null) {
            throw new ValidationException("A required connection is not set");
        }

        var store = ref.getStore();
        // isAssignableFrom lets subclasses and implementations of the type pass; a null store
        // fails with the same message.
        if (store == null || !type.isAssignableFrom(store.getClass())) {
            throw new ValidationException("The connection " + ref.get().getName() + " is not of the required type "
                    + type.getSimpleName());
        }
    }

    public static void isAnyType(DataStoreEntryRef<?> ref, Class<?>... types) throws ValidationException {
        if (ref == null) {
            throw new ValidationException("A required connection is not set");
        }

        var store = ref.getStore();
        // The first matching type ends the check; an empty types array or a null store always
        // leads to the exception.
        for (var type : types) {
            if (store != null && type.isAssignableFrom(store.getClass())) {
                return;
            }
        }
        throw new ValidationException("The connection " + ref.get().getName() + " is not of a required type");
    }
}
