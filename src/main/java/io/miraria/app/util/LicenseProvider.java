/*
 * Abstract access point for licensing. get() finds the first implementation registered through
 * ServiceLoader on its first call and caches it; callers then use that instance to check features
 * and OS names, build exception messages and alerts, and read the license id and title.
 */
package io.miraria.app.util;

import io.miraria.app.comp.BaseRegionBuilder;

import java.util.Optional;
import java.util.ServiceLoader;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

public abstract class LicenseProvider {

    /**
     * Set by get() under the class lock and null until the first successful lookup.
     */
    private static LicenseProvider INSTANCE;

    public static synchronized LicenseProvider get() {
        if (INSTANCE == null) {
            INSTANCE = ServiceLoader.load(LicenseProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No licence provider is available"));
        }
        return INSTANCE;
    }

    public abstract void init();

    public abstract BaseRegionBuilder<?, ?> overviewPage();

    public abstract void updateDate(String date);

    public abstract boolean shouldReportError();

    public abstract boolean hasPaidLicense();

    public abstract LicensedFeature getFeature(String id);

    public abstract LicensedFeature checkOsName(String osName);

    public abstract void checkOsNameOrThrow(String osName);

    public abstract String formatExceptionMessage(String featureName, boolean plural, LicensedFeature feature);

    public abstract void showLicenseAlert(LicenseRequiredException ex);

    public abstract String getLicenseId();

    public abstract ObservableValue<String> licenseTitle();
}
