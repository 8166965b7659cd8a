/*
 * Defines a dated feature whose preview window stays open for 31 days after each of its dates,
 * instead of the 14 days used by DatedLicensedFeature, and inherits all its other behaviour.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.ext.uacc.LicenseEdition;
import io.miraria.ext.uacc.LicenseManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

final class AwsFeature extends DatedLicensedFeature {

    private LicensedFeatures.FeatureLoader owner;

    AwsFeature(
            LicensedFeatures.FeatureLoader owner,
            String id,
            String displayName,
            boolean plural,
            LicenseEdition edition,
            LocalDate... dates) {
        super(id, displayName, true, edition, dates);
        // A null loader fails here with a NullPointerException, so the feature is never built
        // without one.
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public final boolean supportsFeatureInPreview() {
        var now = LicenseManager.getServerTime();
        return getDates().stream().anyMatch(d -> {
            // Each date D counts only while server time is strictly after D at 00:00 UTC and
            // strictly before 31 days later, so both end points fall outside.
            var upperLimit = d.plus(Duration.of(31, ChronoUnit.DAYS));
            if (now.isAfter(d) && now.isBefore(upperLimit)) {
                return true;
            }
            return false;
        });
    }
}
