/*
 * Describes one feature gated by licensing: its id, display name, support state, preview flags and
 * an optional suffix added to descriptions.
 */
package io.miraria.app.util;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

public interface LicensedFeature {

    String getId();

    String getDisplayName();

    boolean isPlural();

    boolean isSupported();

    boolean supportsFeatureInPreview();

    boolean recentlySupportedFeatureInPreview();

    Optional<String> getDescriptionSuffix();

    ObservableValue<String> suffixObservable(ObservableValue<String> baseName);

    /**
     * Example: with a suffix "X" the base "Shell" becomes "Shell X"; with no suffix the base is
     * returned unchanged.
     */
    default String suffix(String base) {
        var suffix = getDescriptionSuffix();
        if (suffix.isEmpty()) {
            return base;
        }

        return base + " " + suffix.get();
    }

    /**
     * The thrown exception takes its message parts from this feature's display name and plurality.
     */
    default void throwIfUnsupported() throws LicenseRequiredException {
        if (!isSupported()) {
            throw new LicenseRequiredException(this);
        }
    }
}
