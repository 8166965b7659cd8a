/*
 * Plugs the application's license hooks into LicenseState and helper classes in this package. Most
 * methods delegate or read the current license from LicenseState.licenseProperty. updateDate feeds
 * a server date string into LicenseState. shouldReportError combines the license's reporting
 * eligibility with the latest update-check result.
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
import io.miraria.ext.uacc.feature.FeatureFactory;
import io.miraria.ext.uacc.feature.ProFeature;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

public class MirariaLicenseProvider extends LicenseProvider {

    @Override
    public void updateDate(String dateString) {
        // A null date string is ignored. A string that fails to parse is reported through the
        // omitted error path, and the stored date is left unchanged.
        if (dateString == null) {
            return;
        }

        try {
            var format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            var date = format.parse(dateString).toInstant();
            LicenseState.setDate(date);
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }

    @Override
    public String formatExceptionMessage(String desc, boolean multiple, LicensedFeature feature) {
        var pf = (ProFeature) feature;
        // Picks the plural or singular message by multiple, then appends ". " and a legacy-license
        // note when the license is a LegacyLicense. It then appends ". " and a preview note when
        // the feature was recently supported in preview.
        return (multiple ? AppI18n.get("areOnlySupported", desc, "Acme " + pf.getProduct().getDisplayName()) : AppI18n.get("isOnlySupported", desc, "Acme " + pf.getProduct().getDisplayName()))
                + (LicenseState.licenseProperty().getValue() instanceof License.LegacyLicense ? ". " + AppI18n.get("legacyLicense") : "")
                + (feature.recentlySupportedFeatureInPreview() ? ". " + AppI18n.get("previewExpiredLicense") : "");
    }

    @Override
    public String getLicenseId() {
        var license = LicenseState.licenseProperty().getValue();
        // Lowercasing with Locale.ROOT keeps the id independent of the default locale.
        return license.getProduct().getDisplayName().toLowerCase(Locale.ROOT);
    }

    /**
     * Created once per provider and returned by licenseTitle, so every caller shares one binding.
     * It yields null while no license is set.
     */
    private final ObservableValue<String> licenseTitleBinding = BindingsHelper.map(LicenseState.licenseProperty(), license -> {
        return license != null ? license.getProduct().getDisplayName() : null;
    });

    @Override
    public ObservableValue<String> licenseTitle() {
        return licenseTitleBinding;
    }

    @Override
    public LicensedFeature getFeature(String id) {
        return FeatureFactory.create(id);
    }

    @Override
    public LicensedFeature checkOsName(String simpleOsName) {
        return LicenseOsChecker.find(simpleOsName);
    }

    @Override
    public void checkOsNameOrThrow(String simpleOsName) {
        LicenseOsChecker.verify(simpleOsName);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException ex) {
        LicenseAlertHelper.show(ex);
    }

    @Override
    public void init() {
        LicenseState.initialize();
    }

    @Override
    public BaseRegionBuilder<?, ?> overviewPage() {
        return new PlanOverviewComp();
    }

    @Override
    public boolean hasPaidLicense() {
        return LicenseState.licenseProperty().getValue().isPaid();
    }

    @Override
    public boolean shouldReportError() {
        var license = LicenseState.licenseProperty().getValue();
        if (!license.isEligibleForReporting()) {
            return false;
        }

        // Errors are not reported when a newer major version is available
        var release = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        // Reporting stays on when there is no checked release, when the canonical version is
        // absent, or when the release version does not parse, because orElse(false) applies.
        // Example: running major 12 with a checked release of major 13 gives 13 > 12, so the
        // result is false.
        var shouldReport = release == null
                || AppProperties.get().getCanonicalVersion().isEmpty()
                || !AppVersion.parse(release.getVersion())
                        .map(v -> v.getMajor()
                                > AppProperties.get().getCanonicalVersion().get().getMajor())
                        .orElse(false);
        return shouldReport;
    }
}
