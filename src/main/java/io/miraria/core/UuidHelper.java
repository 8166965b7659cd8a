/*
 * Parses a UUID leniently: null, blank or malformed text gives an empty Optional instead of an
 * exception, and surrounding whitespace is stripped first.
 */
package io.miraria.core;

import java.util.Optional;
import java.util.UUID;

public final class UuidHelper {

    private UuidHelper() {}

    public static Optional<UUID> parse(String s) {
        if (s == null || s.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(s.strip()));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }
}
