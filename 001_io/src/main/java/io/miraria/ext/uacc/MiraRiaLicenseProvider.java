/*
 * Connects the application's LicenseProvider hooks to LicenseManager and the feature tables. It
 * handles loading at startup, server time from HTTP dates, feature lookup, exception text and
 * dialogs. Most answers are read from LicenseManager's current product value at call time. The
 * license title is a mapped observable that updates when the product changes.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.feature.DatedLicensedFeature;
import io.miraria.ext.uacc.feature.LicensedFeatures;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

public class MiraRiaLicenseProvider extends LicenseProvider {

    /**
     * Yields the product category's display name, or null while no product is set.
     */
    private final ObservableValue<String> licenseName =
            BindingsHelper.map(LicenseManager.getProduct(), s -> s != null ? s.getCategory().getDisplayName() : null);

    /**
     * A null header leaves the stored server time unchanged, and a malformed date is reported
     * through ErrorEventFactory and ignored.
     */
    @Override
    public void updateDate(String e) {
        if (e == null) {
            return;
        }

        try {
            var parsedDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .parse(e)
                    .toInstant();
            LicenseManager.setServerTime(parsedDate);
        } catch (ParseException ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }
    }

    @Override
    public void init() {
        LicenseManager.loadLicenseFile();
    }

    @Override
    public BaseRegionBuilder<?, ?> overviewPage() {
        return new PlanOverviewComp();
    }

    /**
     * Non-upgradable products never report. Otherwise reporting is suppressed only when the last
     * update check found a newer major version. For example, running 14.x with 15.0 available
     * returns false, while 14.3 available returns true. If the version or the check result is
     * unknown, it falls back to true.
     */
    @Override
    public boolean shouldReportError() {
        var product = LicenseManager.getProduct().getValue();
        if (!product.isUpgradable()) {
            return false;
        }

        var available = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        if (available != null
                && AppProperties.get().getCanonicalVersion().isPresent()) {
            var remote = AppVersion.parse(available.getVersion());
            if (remote.isPresent()) {
                return !(remote.get().getMajor() > AppProperties.get().getCanonicalVersion().get().getMajor());
            }
        }

        return true;
    }

    @Override
    public boolean hasPaidLicense() {
        return LicenseManager.getProduct().getValue().isCommercial();
    }

    @Override
    public LicensedFeature getFeature(String feature) {
        return LicensedFeatures.findById(feature);
    }

    @Override
    public LicensedFeature checkOsName(String feature) {
        return OsLicenseChecker.getOsFeature(feature);
    }

    @Override
    public String formatExceptionMessage(String featureName, boolean areNotIs, LicensedFeature feature) {
        // Only dated features carry an edition; for others the name is an empty string, giving
        // "Acme " in the message.
        var edition = feature instanceof DatedLicensedFeature df ? df.getEdition().getDisplayName() : "";
        var msg = areNotIs
                ? AppI18n.get("areOnlySupported", "Acme " + edition)
                : AppI18n.get("isOnlySupported", "Acme " + edition);
        // Two optional notes are appended, each after a period: one for products of the
        // professional edition type, and one for features flagged as recently supported in
        // preview.
        var detail = msg
                + (LicenseManager.getProduct().getValue()
                                instanceof Edition.ProfessionalEdition
                        ? ". " + AppI18n.get("legacyLicense")
                        : "")
                + (feature.recentlySupportedFeatureInPreview() ? ". " + AppI18n.get("previewExpiredLicense") : "");
        return featureName + " " + detail;
    }

    @Override
    public void checkOsNameOrThrow(String feature) {
        OsLicenseChecker.requireOsLicense(feature);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException e) {
        LicenseRequiredDialog.show(e);
    }

    /**
     * Lowercases with Locale.ROOT so the id does not change with the user's locale, for example
     * under Turkish dotted-i rules.
     */
    @Override
    public String getLicenseId() {
        return LicenseManager.getProduct().getValue().getCategory().getDisplayName().toLowerCase(Locale.ROOT);
    }

    @Override
    public ObservableValue<String> licenseTitle() {
        return licenseName;
    }
}
