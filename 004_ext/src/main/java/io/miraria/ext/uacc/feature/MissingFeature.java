/*
 * Represents a feature id with no registered entry: it reuses the id as its display name, adds no
 * suffix, and reports itself as unsupported and outside any preview.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

final class MissingFeature implements LicensedFeature {

    private final String id;

    public MissingFeature(String id) {
        this.id = id;
    }

    @Override
    public Optional<String> getDescriptionSuffix() {
        return Optional.empty();
    }

    @Override
    public ObservableValue<String> suffixObservable(ObservableValue<String> baseName) {
        // Returns the caller's observable itself, so the name shows without any suffix.
        return baseName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return id;
    }

    @Override
    public boolean isPlural() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean supportsFeatureInPreview() {
        return false;
    }

    @Override
    public boolean recentlySupportedFeatureInPreview() {
        return false;
    }

    @Override
    public void throwIfUnsupported() {
        // Throws unconditionally, matching isSupported returning false.
        throw new LicenseRequiredException(this);
    }
}
