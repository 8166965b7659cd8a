/*
 * Describes one feature that needs a license tier, with preview dates during which it is usable
 * without one. isSupported checks test mode, then the 14-day preview windows, then the current
 * license from LicenseManager. getDescriptionSuffix and suffixObservable turn the same checks into
 * a Pro or Homelab/Pro label for display.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.core.AppProperties;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicenseManager;
import io.miraria.ext.uacc.LicenseType;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

import lombok.Getter;

@Getter
public final class LicenseGatedFeature implements LicensedFeature, Serializable {
    private final String id;
    private final String displayName;
    private final boolean plural;
    /**
     * Each preview date is stored as midnight UTC; an empty list means the feature never has a
     * preview window.
     */
    private final List<Instant> dates;
    private final LicenseType tier;

    protected LicenseGatedFeature(
            String id, String displayName, boolean plural, LicenseType tier, LocalDate... dates) {
        this.id = id;
        this.displayName = displayName;
        this.plural = plural;
        this.tier = tier;
        this.dates = Arrays.stream(dates)
                .map(localDate -> localDate.atStartOfDay().toInstant(ZoneOffset.UTC))
                .toList();
    }

    @Override
    public Optional<String> getDescriptionSuffix() {
        // Only the tier picks the label, while the license check below decides whether any label
        // is shown. For example, an unlicensed HOMELAB feature inside its window gives Homelab/Pro
        // Preview.
        var license = getTier().isAtLeast(LicenseType.PROFESSIONAL) ? "Pro" : "Homelab/Pro";
        if (LicenseManager.licenseProperty().getValue().supports(this)) {
            return Optional.empty();
        } else {
            if (supportsFeatureInPreview()) {
                return Optional.of(license + " Preview");
            }

            return Optional.of(license);
        }
    }

    @Override
    public ObservableValue<String> suffixObservable(ObservableValue<String> baseName) {
        // The binding is recomputed whenever the base name or the license property changes.
        return Bindings.createStringBinding(
                () -> suffix(baseName.getValue()), baseName, PlatformThread.sync(LicenseManager.licenseProperty()));
    }

    @Override
    public boolean isPlural() {
        return plural;
    }

    public boolean getPlural() {
        return plural;
    }

    @Override
    public boolean isSupported() {
        // Test mode bypasses both the preview check and the license check.
        if (AppProperties.get().isTest()) {
            return true;
        }

        if (supportsFeatureInPreview()) {
            return true;
        }

        return LicenseManager.licenseProperty().getValue().supports(this);
    }

    @Override
    public void throwIfUnsupported() {
        if (!isSupported()) {
            throw new LicenseRequiredException(this);
        }
    }

    // A feature is freely available for 14 days after each of its preview dates
    @Override
    public boolean supportsFeatureInPreview() {
        var now = LicenseManager.getCurrentTime();
        return getDates().stream().anyMatch(instant -> {
            var end = instant.plus(Duration.of(14, ChronoUnit.DAYS));
            // Both bounds are exclusive: the exact midnight of the date and the instant 14 days
            // later both fall outside the window.
            if (now.isAfter(instant) && now.isBefore(end)) {
                return true;
            }

            return false;
        });
    }

    @Override
    public boolean recentlySupportedFeatureInPreview() {
        var now = LicenseManager.getCurrentTime();
        return getDates().stream().anyMatch(instant -> {
            // This is the same test with a 44-day window, which covers the 14-day preview plus 30
            // more days. A date on the 7th of a 30-day month stays recent until the 21st of the
            // next month.
            var end = instant.plus(Duration.of(44, ChronoUnit.DAYS));
            if (now.isAfter(instant) && now.isBefore(end)) {
                return true;
            }

            return false;
        });
    }
}
