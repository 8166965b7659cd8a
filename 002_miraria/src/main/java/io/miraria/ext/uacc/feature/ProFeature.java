/*
 * Describes a feature gated by license edition, with free preview periods measured from fixed
 * start dates. isSupported, the description suffix and its observable binding all read the current
 * license from LicenseState. They also compare LicenseState's current time against each start
 * instant.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicenseEdition;
import io.miraria.ext.uacc.LicenseState;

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
public class ProFeature implements LicensedFeature, Serializable {

    private final String id;
    private final boolean plural;
    private final List<Instant> startDates;
    private final LicenseEdition edition;

    /**
     * Each date becomes midnight UTC of that day, kept in the given order. Passing no dates leaves
     * startDates empty, so no preview window ever opens.
     */
    protected ProFeature(String featureId, boolean plural, LicenseEdition edition, LocalDate... dates) {
        this.id = featureId;
        this.plural = plural;
        this.edition = edition;
        this.startDates = Arrays.stream(dates)
                .map(localDate -> localDate.atStartOfDay().toInstant(ZoneOffset.UTC))
                .toList();
    }

    @Override
    public Optional<String> getDescriptionSuffix() {
        // Editions at or above PROFESSIONAL are labelled "Pro", and lower ones such as HOMELAB get
        // "Homelab/Pro".
        var name = getEdition().isAtLeast(LicenseEdition.PROFESSIONAL) ? "Pro" : "Homelab/Pro";

        var license = LicenseState.getLicenseProperty().getValue();
        // A licensed user sees no suffix. An unlicensed HOMELAB feature inside its preview shows
        // "Homelab/Pro Preview".
        if (license.supportsFeature(this)) {
            return Optional.empty();
        }

        if (supportsFeatureInPreview()) {
            return Optional.of(name + " Preview");
        }

        return Optional.of(name);
    }

    @Override
    public ObservableValue<String> suffixObservable(ObservableValue<String> base) {
        // The binding recomputes whenever the base text or the license property changes, so the
        // suffix follows a license being added or removed.
        return Bindings.createStringBinding(
                () -> {
                    return suffix(base.getValue());
                },
                base,
                PlatformThread.sync(LicenseState.getLicenseProperty()));
    }

    @Override
    public String getDisplayName() {
        // The resource key is the id plus "License", e.g. "hyperV" looks up "hyperVLicense".
        return AppI18n.get(id + "License");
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
        // Test runs unlock everything before the preview or license checks run.
        if (AppProperties.get().isTest()) {
            return true;
        }

        if (supportsFeatureInPreview()) {
            return true;
        }

        // Only reached outside a preview window, since an active preview returns early.
        var license = LicenseState.getLicenseProperty().getValue();
        return license.supportsFeature(this);
    }

    @Override
    public void throwIfUnsupported() {
        if (!isSupported()) {
            throw new LicenseRequiredException(this);
        }
    }

    // Available to everyone for a limited time after each start date
    @Override
    public boolean supportsFeatureInPreview() {
        var now = LicenseState.getCurrentTime();
        // Both bounds are exclusive. With a start at midnight, a time exactly at midnight is
        // outside, and the window closes just before midnight 21 days later.
        return getStartDates().stream().anyMatch(instant -> {
            var plus = instant.plus(Duration.of(21, ChronoUnit.DAYS));
            return now.isAfter(instant) && now.isBefore(plus);
        });
    }

    @Override
    public boolean recentlySupportedFeatureInPreview() {
        var now = LicenseState.getCurrentTime();
        return getStartDates().stream().anyMatch(instant -> {
            var plus = instant.plus(Duration.of(51, ChronoUnit.DAYS));
            return now.isAfter(instant) && now.isBefore(plus);
        });
    }
}
