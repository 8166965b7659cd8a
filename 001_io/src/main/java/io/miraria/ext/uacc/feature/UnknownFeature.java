/*
 * Provides the placeholder returned for an id that no registered feature matches: it is never
 * supported and never in preview, and throwIfUnsupported always throws a LicenseRequiredException.
 * It shows its raw id as its display name, and labels pass through without a suffix.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

final class UnknownFeature implements LicensedFeature {

    private final String id;

    public UnknownFeature(String id) {
        this.id = id;
    }

    @Override
    public final Optional<String> getDescriptionSuffix() {
        return Optional.empty();
    }

    @Override
    public final ObservableValue<String> suffixObservable(ObservableValue<String> string) {
        return string;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getDisplayName() {
        // Falls back to the raw id because no display text is known for an unregistered feature.
        return this.id;
    }

    @Override
    public final boolean isPlural() {
        return false;
    }

    @Override
    public final boolean isSupported() {
        // Always false, so any check against an unregistered id denies access, even in test mode.
        return false;
    }

    @Override
    public final boolean supportsFeatureInPreview() {
        return false;
    }

    @Override
    public final boolean recentlySupportedFeatureInPreview() {
        return false;
    }

    @Override
    public final void throwIfUnsupported() {
        // Throws on every call, since isSupported can never be true for this placeholder.
        throw new LicenseRequiredException(this);
    }
}
