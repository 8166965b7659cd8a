/*
 * Models the license tiers the application can run under, each answering the same questions: which
 * category it belongs to, whether a dated feature is usable, whether it is active, and what status
 * text to show. CommunityEdition answers with constants. ValidatedEdition and its subclasses read
 * a shared LicenseManager.State and compare its last online validation against
 * LicenseManager.getServerTime. SubscriptionEdition derives status from the license status string
 * alone, ExpiryEdition adds the formatted expiry date, and ProfessionalEdition gates features by
 * their first release date instead of by category. The leaf classes mostly fix a category and
 * display name and override flags such as isSubscription, isCommercial and isUpgradable.
 */
package io.miraria.ext.uacc;

import io.miraria.app.util.DataStoreFormatter;
import io.miraria.ext.uacc.feature.DatedLicensedFeature;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public abstract class Edition {

    public abstract LicenseEdition getCategory();

    public abstract boolean supportsFeature(DatedLicensedFeature feature);

    public abstract String getDisplayName();

    /**
     * Text for display; CommunityEdition returns null here, so callers must cope with a missing
     * status.
     */
    public abstract String getStatus();

    public abstract boolean isActive();

    /**
     * When this is true, the validated editions refuse every feature and their status text turns
     * into a validation warning.
     */
    public abstract boolean isValidationOverdue();

    public abstract boolean isSubscription();

    public abstract String getCustomerName();

    public abstract boolean isCommercial();

    public abstract boolean isUpgradable();

    /**
     * Edition used without a license: it unlocks no dated feature, yet reports itself active and
     * upgradable, and it has neither a status text nor a customer name.
     */
    public static final class CommunityEdition extends Edition {
        @Override
        public LicenseEdition getCategory() {
            return LicenseEdition.COMMUNITY;
        }

        @Override
        public boolean supportsFeature(DatedLicensedFeature feature) {
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Community";
        }

        @Override
        public String getStatus() {
            return null;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isValidationOverdue() {
            return false;
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public String getCustomerName() {
            return null;
        }

        @Override
        public boolean isCommercial() {
            return false;
        }

        @Override
        public boolean isUpgradable() {
            return true;
        }
    }

    /**
     * The Lombok constructor takes the license state and the category in field order, and each
     * subclass passes the category fixed for its tier.
     */
    @RequiredArgsConstructor
    public abstract static class ValidatedEdition extends Edition {

        /**
         * Every status, activity and overdue check reads this record afresh at call time instead
         * of caching its values.
         */
        protected final LicenseManager.State license;

        @Getter
        private final LicenseEdition category;

        @Override
        public boolean isUpgradable() {
            return true;
        }

        @Override
        public boolean supportsFeature(DatedLicensedFeature feature) {
            // A feature needs all three: an active license, a validation within the check
            // interval, and a category for which isAtLeast holds against the feature's edition.
            if (isActive()) {
                return !isValidationOverdue() && category.isAtLeast(feature.getEdition());
            }

            return false;
        }

        @Override
        public boolean isValidationOverdue() {
            // Time elapsed since the last online validation, measured up to
            // LicenseManager.getServerTime rather than the local clock.
            var diff = Duration.between(
                    license.getLastOnlineValidation(), LicenseManager.getServerTime());
            // Overdue only when the gap is strictly longer than the interval, which defaults to
            // seven days when the license sets none. For example, eight days since validation with
            // no interval gives 8 > 7 and is overdue, while exactly seven days is not.
            return diff.compareTo(
                            license.getCheckInterval() != null
                                    ? license.getCheckInterval()
                                    : Duration.of(7, ChronoUnit.DAYS))
                    > 0;
        }

        @Override
        public String getCustomerName() {
            return license.getCustomerName();
        }

        @Override
        public boolean isCommercial() {
            return true;
        }
    }

    /**
     * Editions whose state comes from the license status string alone, without an expiry date.
     */
    public abstract static class SubscriptionEdition extends ValidatedEdition {

        public SubscriptionEdition(LicenseManager.State license, LicenseEdition category) {
            super(license, category);
        }

        @Override
        public String getStatus() {
            // A stale validation hides the real status, so it is checked before the status string
            // is read.
            if (isValidationOverdue()) {
                return "Unable to validate";
            }

            var status = license.getStatus();
            // The two known states collapse to Active or Expired through isActive; any other
            // status string is passed to DataStoreFormatter.capitalize for display.
            if (status.equals("active") || status.equals("expired")) {
                return isActive() ? "Active" : "Expired";
            }
            return DataStoreFormatter.capitalize(status);
        }

        @Override
        public boolean isActive() {
            // Only the exact lower-case string active counts; equals is called on the status, so
            // the license must carry one.
            return license.getStatus().equals("active");
        }

        @Override
        public boolean isSubscription() {
            return true;
        }
    }

    /**
     * Editions that show an expiry date next to the active or expired state.
     */
    public abstract static class ExpiryEdition extends ValidatedEdition {

        public ExpiryEdition(LicenseManager.State license, LicenseEdition category) {
            super(license, category);
        }

        @Override
        public String getStatus() {
            if (isValidationOverdue()) {
                return "Unable to validate";
            }

            var status = license.getStatus();
            if (status.equals("active") || status.equals("expired")) {
                var expiry = license.getExpiry();
                if (expiry != null) {
                    // The expiry instant is converted to a calendar date in the machine's default
                    // time zone and formatted as zero-padded year/month/day.
                    var date = LocalDate.ofInstant(expiry, ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                    return status.equals("active") ? "Active until " + date : "Expired at " + date;
                } else {
                    // Without an expiry no date can be shown, so the plain label Active is
                    // returned.
                    return "Active";
                }
            }
            return DataStoreFormatter.capitalize(status);
        }

        @Override
        public boolean isActive() {
            // Constant-first equals, so a null status yields false here rather than throwing.
            return "active".equals(license.getStatus());
        }

        @Override
        public boolean isSubscription() {
            return false;
        }
    }

    /**
     * Fixes the HOMELAB category on the status-driven subscription logic. The leaf classes below
     * differ only in category, base class, display name and a few overridden flags.
     */
    public static final class HomelabMonthlyEdition extends SubscriptionEdition {

        public HomelabMonthlyEdition(LicenseManager.State license) {
            super(license, LicenseEdition.HOMELAB);
        }

        @Override
        public String getDisplayName() {
            return "Homelab Monthly";
        }
    }

    public static final class HomelabYearlyEdition extends SubscriptionEdition {

        public HomelabYearlyEdition(LicenseManager.State license) {
            super(license, LicenseEdition.HOMELAB);
        }

        @Override
        public String getDisplayName() {
            return "Homelab Yearly";
        }
    }

    /**
     * The lifetime and dated variants build on ExpiryEdition, so their status shows the expiry
     * date.
     */
    public static final class HomelabLifetimeEdition extends ExpiryEdition {

        public HomelabLifetimeEdition(LicenseManager.State license) {
            super(license, LicenseEdition.HOMELAB);
        }

        @Override
        public String getDisplayName() {
            return "Homelab Lifetime";
        }
    }

    /**
     * Shares the Homelab Monthly display name with the subscription variant but derives its status
     * from the expiry date.
     */
    public static final class HomelabMonthlyDatedEdition extends ExpiryEdition {

        public HomelabMonthlyDatedEdition(LicenseManager.State license) {
            super(license, LicenseEdition.HOMELAB);
        }

        @Override
        public String getDisplayName() {
            return "Homelab Monthly";
        }
    }

    public static final class HomelabYearlyDatedEdition extends ExpiryEdition {

        public HomelabYearlyDatedEdition(LicenseManager.State license) {
            super(license, LicenseEdition.HOMELAB);
        }

        @Override
        public String getDisplayName() {
            return "Homelab Yearly";
        }
    }

    public static final class ProfessionalMonthlyEdition extends SubscriptionEdition {

        public ProfessionalMonthlyEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public String getDisplayName() {
            return "Professional Monthly";
        }
    }

    public static final class ProfessionalYearlyEdition extends SubscriptionEdition {

        public ProfessionalYearlyEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public String getDisplayName() {
            return "Professional Yearly";
        }
    }

    public static final class ProfessionalLifetimeEdition extends ExpiryEdition {

        public ProfessionalLifetimeEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public String getDisplayName() {
            return "Professional Lifetime";
        }
    }

    /**
     * Professional license whose status and feature access hinge on its expiry date rather than on
     * the category check in ValidatedEdition.
     */
    public static final class ProfessionalEdition extends ValidatedEdition {

        public ProfessionalEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public boolean supportsFeature(DatedLicensedFeature feature) {
            // Neither isActive nor the category is consulted, so a license past its expiry still
            // covers features dated earlier, as long as validation is current.
            var expiry = license.getExpiry();
            if (isValidationOverdue()) {
                return false;
            }

            // Only features first released before the expiry are covered
            if (!feature.getDates().getFirst().isBefore(expiry)) {
                // A feature whose first date equals the expiry fails isBefore and is therefore not
                // covered.
                return false;
            }

            return true;
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Professional";
        }

        @Override
        public String getStatus() {
            var state = license.getStatus();
            var expiry = license.getExpiry();
            // Both states show the same expiry-based text. The overdue check applies only inside
            // this branch, so other statuses are shown even when validation is stale.
            if (state.equals("active") || state.equals("expired")) {
                if (isValidationOverdue()) {
                    return "Unable to validate";
                }

                // The expiry is formatted for both states, so these licenses must carry one; it is
                // rendered in the default time zone as year/month/day.
                var date = LocalDate.ofInstant(expiry, ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                return "Pro updates until " + date;
            }
            return DataStoreFormatter.capitalize(state);
        }

        @Override
        public boolean isActive() {
            var state = license.getStatus();
            var expiry = license.getExpiry();
            // A license marked expired still counts as active while its expiry lies after the
            // server time. The comparison is strict, so an expiry equal to the server time is
            // inactive.
            return (state.equals("active") || state.equals("expired")) && expiry.isAfter(LicenseManager.getServerTime());
        }
    }

    public static final class ProfessionalMonthlyDatedEdition extends ExpiryEdition {

        public ProfessionalMonthlyDatedEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public String getDisplayName() {
            return "Professional Monthly";
        }
    }

    public static final class ProfessionalYearlyDatedEdition extends ExpiryEdition {

        public ProfessionalYearlyDatedEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public String getDisplayName() {
            return "Professional Yearly";
        }
    }

    /**
     * Runs the status-driven subscription logic at the PROFESSIONAL category but reports itself as
     * not a subscription.
     */
    public static final class EducationEdition extends SubscriptionEdition {

        public EducationEdition(LicenseManager.State license) {
            super(license, LicenseEdition.PROFESSIONAL);
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public String getDisplayName() {
            return "Education";
        }
    }

    /**
     * With the COMMUNITY category, supportsFeature passes only for features whose edition
     * COMMUNITY.isAtLeast accepts, and the edition reports itself non-commercial.
     */
    public static final class SupporterEdition extends ExpiryEdition {

        public SupporterEdition(LicenseManager.State state) {
            super(state, LicenseEdition.COMMUNITY);
        }

        @Override
        public String getDisplayName() {
            return "Supporter";
        }

        @Override
        public boolean isCommercial() {
            return false;
        }
    }

    /**
     * Enterprise tiers cannot be upgraded. The subscription and fixed-term variants share the
     * status logic, and both report isSubscription as false.
     */
    public static final class EnterpriseSubscriptionEdition extends SubscriptionEdition {

        public EnterpriseSubscriptionEdition(LicenseManager.State license) {
            super(license, LicenseEdition.ENTERPRISE);
        }

        @Override
        public String getDisplayName() {
            return "Enterprise";
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public boolean isUpgradable() {
            return false;
        }
    }

    public static final class EnterpriseFixedTermEdition extends SubscriptionEdition {

        public EnterpriseFixedTermEdition(LicenseManager.State license) {
            super(license, LicenseEdition.ENTERPRISE);
        }

        @Override
        public String getDisplayName() {
            return "Enterprise";
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public boolean isUpgradable() {
            return false;
        }
    }

    /**
     * Dated Enterprise variant, with status text based on the expiry date.
     */
    public static final class EnterpriseDatedEdition extends ExpiryEdition {

        public EnterpriseDatedEdition(LicenseManager.State state) {
            super(state, LicenseEdition.ENTERPRISE);
        }

        @Override
        public String getDisplayName() {
            return "Enterprise";
        }

        @Override
        public boolean isUpgradable() {
            return false;
        }
    }

    /**
     * Grants the ENTERPRISE category through the status-driven logic while reporting itself as
     * non-commercial, not a subscription and not upgradable.
     */
    public static final class EvaluationEdition extends SubscriptionEdition {

        public EvaluationEdition(LicenseManager.State license) {
            super(license, LicenseEdition.ENTERPRISE);
        }

        @Override
        public String getDisplayName() {
            return "Evaluation";
        }

        @Override
        public boolean isSubscription() {
            return false;
        }

        @Override
        public boolean isCommercial() {
            return false;
        }

        @Override
        public boolean isUpgradable() {
            return false;
        }
    }
}
