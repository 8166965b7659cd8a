/*
 * Backs the app's LicenseProvider contract with LicenseManager: it exposes the current license as
 * a title binding, applies a date override to the license clock, builds "only supported in tier"
 * messages, delegates feature and OS lookups, and decides whether errors may be reported. Most
 * methods read LicenseManager.license().getValue() directly, and init delegates to
 * LicenseManager.initialize.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.License.ProUpdatesLicense;
import io.miraria.ext.uacc.feature.FeatureRegistry;
import io.miraria.ext.uacc.feature.LicenseGatedFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

public final class LicenseProviderImpl extends LicenseProvider {

    /**
     * Created once in the constructor and shared by every caller of licenseTitle().
     */
    private final ObservableValue<String> licenseTitleBinding;

    public LicenseProviderImpl() {
        // Follows LicenseManager.license(), mapping a null license to a null title.
        this.licenseTitleBinding = BindingsHelper.map(LicenseManager.license(), license -> {
            if (license != null) {
                return license.getLicenseType().getDisplayName();
            }

            return null;
        });
    }

    @Override
    public void updateDate(String dateOverride) {
        // A null override leaves the license clock unchanged.
        if (dateOverride == null) {
            return;
        }

        try {
            // The layout matches HTTP date headers; Locale.US makes day and month names parse in
            // English whatever the default locale is.
            var parsed = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .parse(dateOverride);
            LicenseManager.setCurrentTime(parsed.toInstant());
        } catch (ParseException ex) {
            // On a parse failure the error is handled with omit() and the clock keeps its previous
            // value.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }
    }

    @Override
    public String formatExceptionMessage(String msg, boolean plural, LicensedFeature feature) {
        // Assumes every feature passed in is a LicenseGatedFeature; any other implementation
        // throws ClassCastException.
        var f = (LicenseGatedFeature) feature;
        var suffix = plural ? AppI18n.get("areOnlySupported", "Conduit " + f.getTier().getDisplayName()) :
                AppI18n.get("isOnlySupported", "Conduit " + f.getTier().getDisplayName());
        // Each optional part carries its own ". " prefix, so the result is msg, a space, the tier
        // sentence, then the legacy and preview notes when they apply.
        var legacy = LicenseManager.license().getValue() instanceof ProUpdatesLicense ? ". " + AppI18n.get("legacyLicense") : "";
        var preview = feature.recentlySupportedFeatureInPreview() ? ". " + AppI18n.get("previewExpiredLicense") : "";
        return msg + " " + suffix + legacy + preview;
    }

    @Override
    public String getLicenseId() {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so the id stays
        // stable.
        return LicenseManager.license().getValue().getLicenseType().getDisplayName().toLowerCase(Locale.ROOT);
    }

    @Override
    public ObservableValue<String> licenseTitle() {
        return licenseTitleBinding;
    }

    @Override
    public LicensedFeature getFeature(String name) {
        return FeatureRegistry.findById(name);
    }

    @Override
    public LicensedFeature checkOsName(String name) {
        return OsCheck.getOsFeature(name);
    }

    @Override
    public void checkOsNameOrThrow(String name) {
        OsCheck.requireOsLicense(name);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException ex) {
        LicenseErrorDialog.show(ex);
    }

    @Override
    public void init() {
        LicenseManager.initialize();
    }

    @Override
    public Comp<?> overviewPage() {
        return new LicenseOverviewComp();
    }

    @Override
    public boolean hasPaidLicense() {
        return LicenseManager.license().getValue().isPaid();
    }

    /**
     * Returns false if the license forbids reporting or a newer major version is known, and true
     * otherwise.
     */
    @Override
    public boolean shouldReportError() {
        var license = LicenseManager.license().getValue();
        if (!license.canReportErrors()) {
            return false;
        }

        // Errors are not reported when a newer major version is already available
        var r = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        // Needs both an update check result and a known running version; an unparseable remote
        // version still lets errors be reported. For example, running major 10 with 11 available
        // gives false, while 10.x available gives true.
        if (r != null && AppProperties.get().getCanonicalVersion().isPresent()) {
            var v = AppVersion.parse(r.getVersion());
            if (v.isPresent() && v.get().getMajor() > AppProperties.get().getCanonicalVersion().get().getMajor()) {
                return false;
            }
        }

        return true;
    }
}
