/*
 * Adapts the app's licensing hooks to this extension's license state. Most answers read the
 * current value of LicenseManager's license property. Feature checks are passed to FeatureChecker
 * and FeatureRegistry, and the UI hooks build the overview page and the license-required dialog.
 * Several methods dereference the current license with no null check, so they rely on a license
 * value being present; only the title binding tolerates null. init hands loading to
 * LicenseManager.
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
import io.miraria.ext.uacc.feature.FeatureRegistry;
import io.miraria.ext.uacc.feature.ProductFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

public final class AppLicenseProvider extends LicenseProvider {

    /**
     * Built once per provider and returned on every licenseTitle call, so all bound UI shares it.
     * It yields null while no license is set, so the title goes blank instead of throwing.
     */
    private final ObservableValue<String> titleBinding =
            BindingsHelper.map(LicenseManager.licenseProperty(), l -> l != null ? l.plan().getDisplayName() : null);

    @Override
    public String getLicenseId() {
        var l = LicenseManager.licenseProperty().getValue();
        // Locale.ROOT keeps the id the same under any default locale, for example a Turkish one
        // where lowercasing "I" gives a dotless i.
        return l.plan().getDisplayName().toLowerCase(Locale.ROOT);
    }

    @Override
    public ObservableValue<String> licenseTitle() {
        return titleBinding;
    }

    @Override
    public void init() {
        LicenseManager.load();
    }

    @Override
    public Comp<?> overviewPage() {
        return new LicenseOverviewComp();
    }

    @Override
    public boolean hasPaidLicense() {
        return LicenseManager.licenseProperty().getValue().isPaid();
    }

    @Override
    public boolean shouldReportError() {
        var license = LicenseManager.licenseProperty().getValue();
        // A license type that disallows reporting returns before the update result is looked at.
        if (!license.isErrorReportable()) {
            return false;
        }

        // Errors are not reported while a newer major version is available
        var r = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        // All three parts must hold. There must be a cached update-check result and a canonical
        // running version. An unparseable reported version falls to orElse(false), which keeps
        // reporting on. For example, if the running version has major 14 and the check reports
        // 15.0, then 15 > 14 and false is returned.
        if (r != null
                && AppProperties.get().getCanonicalVersion().isPresent()
                && AppVersion.parse(r.getVersion()).map(v -> v.getMajor() > AppProperties.get().getCanonicalVersion().orElseThrow().getMajor())
                        .orElse(false)) {
            return false;
        }

        return true;
    }

    @Override
    public String formatExceptionMessage(String featureId, boolean single, LicensedFeature feature) {
        // The flag only chooses between the two localized keys. The feature is cast to
        // ProductFeature, so any other LicensedFeature type fails here.
        var msg = single
                ? AppI18n.get("areOnlySupported", "ExampleApp " + ((ProductFeature) feature).getProduct().getDisplayName())
                : AppI18n.get("isOnlySupported", "ExampleApp " + ((ProductFeature) feature).getProduct().getDisplayName());
        // The feature id comes first. Then up to two sentences are added, each after ". ", with
        // the legacy note before the preview note.
        msg = featureId + " " + msg;
        if (LicenseManager.licenseProperty().getValue() instanceof License.LegacyLicense) {
            msg += ". " + AppI18n.get("legacyLicense");
        }
        if (feature.recentlySupportedFeatureInPreview()) {
            msg += ". " + AppI18n.get("previewExpiredLicense");
        }
        return msg;
    }

    @Override
    public LicensedFeature checkOsName(String name) {
        return FeatureChecker.check(name);
    }

    @Override
    public void checkOsNameOrThrow(String name) {
        FeatureChecker.checkOrThrow(name);
    }

    @Override
    public LicensedFeature getFeature(String name) {
        return FeatureRegistry.find(name);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException e) {
        LicenseRequiredDialog.show(e);
    }

    @Override
    public void updateDate(String d) {
        if (d == null) {
            return;
        }
        try {
            // English day and month abbreviations, fixed by Locale.US, followed by a zone name. A
            // fresh formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            var f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            var parsed = f.parse(d);
            var date = parsed.toInstant();
            LicenseManager.setDate(date);
        } catch (ParseException ex) {
            // On a parse failure LicenseManager.setDate is not called, and the error goes to the
            // handler marked omit.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
        }
    }
}
