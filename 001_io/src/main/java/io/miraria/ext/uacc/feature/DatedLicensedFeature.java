/*
 * Models a licensed feature with dates, each of which opens a time-limited free preview; outside
 * these windows, support depends on the current license product. isSupported checks test mode
 * first, then the preview window, then the product, and throwIfUnsupported builds on it.
 * getDescriptionSuffix and suffixObservable produce the edition label shown when the product lacks
 * the feature. Lombok generates getters for all fields, and subclasses read the dates through
 * getDates.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.core.AppProperties;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicenseEdition;
import io.miraria.ext.uacc.LicenseManager;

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
public class DatedLicensedFeature implements LicensedFeature, Serializable {

    private final String id;
    private final String displayName;
    private final boolean plural;
    private final List<Instant> dates;
    private final LicenseEdition edition;

    protected DatedLicensedFeature(
            String id, String displayName, boolean plural, LicenseEdition edition, LocalDate... dates) {
        this.id = id;
        this.displayName = displayName;
        this.plural = plural;
        this.edition = edition;
        // Each date becomes midnight UTC of that day, so windows are measured from a fixed instant
        // whatever the local time zone.
        this.dates = Arrays.stream(dates)
                .map(d -> d.atStartOfDay().toInstant(ZoneOffset.UTC))
                .toList();
    }

    @Override
    public Optional<String> getDescriptionSuffix() {
        // Features of Professional edition or higher are labelled Pro; the rest are labelled
        // Homelab/Pro.
        var suffix = this.getEdition().isAtLeast(LicenseEdition.PROFESSIONAL) ? "Pro" : "Homelab/Pro";
        // Empty when the product already includes the feature; otherwise a Homelab feature gives
        // "Homelab/Pro Preview" inside its preview window and "Homelab/Pro" outside it.
        return LicenseManager.getProduct().getValue().supportsFeature(this)
               ? Optional.empty()
               : supportsFeatureInPreview() ? Optional.of(suffix + " Preview") : Optional.of(suffix);
    }

    @Override
    public ObservableValue<String> suffixObservable(ObservableValue<String> string) {
        // The binding recomputes whenever the input string or the product value changes, so the
        // label follows license changes.
        return Bindings.createStringBinding(
                () -> suffix(string.getValue()),
                string,
                PlatformThread.sync(LicenseManager.getProduct()));
    }

    @Override
    public boolean isPlural() {
        return plural;
    }

    @Override
    public boolean isSupported() {
        // In test mode every dated feature counts as supported, whatever its window or product.
        if (AppProperties.get().isTest()) return true;

        if (supportsFeatureInPreview()) {
            return true;
        }

        return LicenseManager.getProduct().getValue().supportsFeature(this);
    }

    @Override
    public void throwIfUnsupported() {
        if (!isSupported()) {
            throw new LicenseRequiredException(this);
        }
    }

    @Override
    public boolean supportsFeatureInPreview() {
        var now = LicenseManager.getServerTime();
        return getDates().stream().anyMatch(d -> {
            // With a date at day 0, 00:00 UTC, server times strictly between that instant and day
            // 14, 00:00 UTC qualify; several dates give several separate windows.
            var upperLimit = d.plus(Duration.of(14, ChronoUnit.DAYS));
            if (now.isAfter(d) && now.isBefore(upperLimit)) {
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean recentlySupportedFeatureInPreview() {
        var now = LicenseManager.getServerTime();
        return getDates().stream().anyMatch(d -> {
            // Uses the same check with a 44-day window, so this stays true for 30 days after the
            // 14-day preview ends.
            var upperLimit = d.plus(Duration.of(44, ChronoUnit.DAYS));
            if (now.isAfter(d) && now.isBefore(upperLimit)) {
                return true;
            }
            return false;
        });
    }
}
