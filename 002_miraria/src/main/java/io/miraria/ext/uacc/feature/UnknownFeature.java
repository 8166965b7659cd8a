/*
 * Stands in for an id with no registered feature. It reports itself unsupported and never in
 * preview, adds no suffix, and uses the raw id as its display name.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
final class UnknownFeature implements LicensedFeature {
    private final String featureId;

    @Override
    public Optional<String> getDescriptionSuffix() {
        return Optional.empty();
    }

    @Override
    public ObservableValue<String> suffixObservable(ObservableValue<String> base) {
        // Returns the base text unchanged, with no suffix binding.
        return base;
    }

    @Override
    public String getId() {
        return featureId;
    }

    @Override
    public String getDisplayName() {
        return featureId;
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
        // Throws on every call because isSupported is always false here.
        throw new LicenseRequiredException(this);
    }
}
