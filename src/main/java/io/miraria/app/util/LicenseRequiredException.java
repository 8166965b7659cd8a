/*
 * Unchecked exception raised when a licensed feature is unavailable; its message is built by the
 * current license provider from the feature name and plurality, and the feature is kept for
 * handlers.
 */
package io.miraria.app.util;

import lombok.Getter;

@Getter
public class LicenseRequiredException extends RuntimeException {

    private final LicensedFeature feature;

    public LicenseRequiredException(LicensedFeature feature) {
        this(feature.getDisplayName(), feature.isPlural(), feature);
    }

    public LicenseRequiredException(String featureName, boolean plural, LicensedFeature feature) {
        // Building this exception calls LicenseProvider.get(), which throws IllegalStateException
        // when no provider is registered.
        super(LicenseProvider.get().formatExceptionMessage(featureName, plural, feature));
        this.feature = feature;
    }
}
