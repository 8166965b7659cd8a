/*
 * Turns a stored LicenseInfo record into the answers the app asks about the current license: its
 * type, whether a gated feature may be used, plan name, status text, and whether it is active,
 * paid, recurring or may report errors. CommunityLicense answers from constants and needs no
 * record. PaidLicense holds the record and gates features on active state, fresh online validation
 * and tier, comparing timestamps against LicenseManager.currentTime() rather than the system
 * clock. SubscriptionLicense and ExpiringLicense differ mainly in their status text, and the final
 * leaf classes fix the plan name, the tier and a few flags. ProUpdatesLicense gates by feature
 * release date instead of tier.
 */
package io.miraria.ext.uacc;

import io.miraria.app.util.DataStoreFormatter;
import io.miraria.ext.uacc.LicenseManager.LicenseInfo;
import io.miraria.ext.uacc.feature.LicenseGatedFeature;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import lombok.Getter;

public abstract class License {

    public abstract LicenseType getLicenseType();

    /**
     * Leaf classes decide how a feature is gated; for most paid licenses the feature's tier is
     * compared with the license type.
     */
    public abstract boolean supportsFeature(LicenseGatedFeature feature);

    public abstract String getPlanName();

    /**
     * May return null; CommunityLicense has no status text to show.
     */
    public abstract String getStatus();

    public abstract boolean isActive();

    public abstract boolean isValidationOverdue();

    public abstract boolean isRecurring();

    /**
     * Null when no customer is attached; LicenseStatusComp hides its status and licensed-to rows
     * in that case.
     */
    public abstract String getCustomerName();

    public abstract boolean isPaid();

    public abstract boolean canReportErrors();

    /**
     * Built without a LicenseInfo, so every answer is a constant: always active and never overdue,
     * yet no gated feature is supported.
     */
    public static final class CommunityLicense extends License {

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.COMMUNITY;
        }

        @Override
        public boolean supportsFeature(LicenseGatedFeature feature) {
            // Refuses every gated feature regardless of its tier.
            return false;
        }

        @Override
        public String getPlanName() {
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
        public boolean isRecurring() {
            return false;
        }

        @Override
        public String getCustomerName() {
            return null;
        }

        @Override
        public boolean isPaid() {
            return false;
        }

        @Override
        public boolean canReportErrors() {
            return true;
        }
    }

    /**
     * Base for licenses backed by a LicenseInfo record; every subclass shown passes its fixed
     * LicenseType up through this constructor.
     */
    public abstract static class PaidLicense extends License {

        protected final LicenseInfo licenseInfo;

        /**
         * Lombok generates getLicenseType() from this field, which implements the abstract method
         * of License.
         */
        @Getter
        protected final LicenseType licenseType;

        public PaidLicense(LicenseInfo licenseInfo, LicenseType type) {
            this.licenseInfo = licenseInfo;
            this.licenseType = type;
        }

        @Override
        public boolean canReportErrors() {
            return true;
        }

        @Override
        public boolean supportsFeature(LicenseGatedFeature feature) {
            // Activity and validation freshness are checked before the tier, so even an
            // enterprise-type license loses every feature once validation is stale or its status
            // is not active.
            if (!isActive() || isValidationOverdue()) {
                return false;
            }

            // Only reached for an active, freshly validated license; the tier comparison itself
            // lives in LicenseType.supports.
            return licenseType.supports(feature.getTier());
        }

        /**
         * Overdue only when the elapsed time strictly exceeds the interval: with the weekly
         * default, 8 days since the last online validation is overdue, while exactly 7 days is
         * not.
         */
        @Override
        public boolean isValidationOverdue() {
            // Without a configured interval, the license has to be validated online at least weekly
            var overdue = Duration.between(licenseInfo.getLastOnlineValidation(), LicenseManager.currentTime())
                            .compareTo(
                                    licenseInfo.getCheckInterval() != null
                                            ? licenseInfo.getCheckInterval()
                                            : Duration.of(7, ChronoUnit.DAYS))
                    > 0;
            return overdue;
        }

        @Override
        public String getCustomerName() {
            return licenseInfo.getCustomerName();
        }

        @Override
        public boolean isPaid() {
            return true;
        }
    }

    /**
     * Status is driven purely by the record's status string, and the license counts as recurring
     * unless a leaf class says otherwise.
     */
    public abstract static class SubscriptionLicense extends PaidLicense {

        public SubscriptionLicense(LicenseInfo licenseInfo, LicenseType type) {
            super(licenseInfo, type);
        }

        @Override
        public String getStatus() {
            // Checked first, so a stale validation shows this text even when the stored status
            // says active.
            if (isValidationOverdue()) {
                return "Unable to validate";
            }

            var status = licenseInfo.getStatus();
            // Both known states map to fixed words; any other status string is passed through
            // DataStoreFormatter.capitalize for display.
            if (status.equals("active") || status.equals("expired")) {
                if (isActive()) {
                    return "Active";
                } else {
                    return "Expired";
                }
            }

            return DataStoreFormatter.capitalize(status);
        }

        @Override
        public boolean isActive() {
            // Only the exact lowercase string "active" counts; "expired" or any other value makes
            // the license inactive and so disables its features.
            return licenseInfo.getStatus().equals("active");
        }

        @Override
        public boolean isRecurring() {
            return true;
        }
    }

    /**
     * Shows the expiry date in its status text and is never recurring, so LicenseStatusComp hides
     * the manage link for these plans.
     */
    public abstract static class ExpiringLicense extends PaidLicense {

        public ExpiringLicense(LicenseInfo licenseInfo, LicenseType type) {
            super(licenseInfo, type);
        }

        @Override
        public String getStatus() {
            if (isValidationOverdue()) {
                return "Unable to validate";
            }

            var status = licenseInfo.getStatus();
            if (status.equals("active") || status.equals("expired")) {
                var expiry = licenseInfo.getExpiry();
                if (expiry != null) {
                    // The expiry instant is converted in the system default zone, so the shown day
                    // can differ by one between machines in different time zones.
                    var dateFormatted = LocalDate.ofInstant(expiry, ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                    if (status.equals("active")) {
                        return "Active until " + dateFormatted;
                    } else {
                        return "Expired at " + dateFormatted;
                    }
                }

                return "Active";
            }

            return DataStoreFormatter.capitalize(status);
        }

        @Override
        public boolean isActive() {
            // Only the stored status decides; the expiry date itself is not compared with the
            // current time here.
            var status = licenseInfo.getStatus();
            return status.equals("active");
        }

        @Override
        public boolean isRecurring() {
            return false;
        }
    }

    /**
     * Leaf classes below only fix a plan name and a LicenseType, inheriting all gating and status
     * logic from their Expiring or Subscription parent.
     */
    public static final class HomelabLifetimeLicense extends ExpiringLicense {

        public HomelabLifetimeLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.HOMELAB);
        }

        @Override
        public String getPlanName() {
            return "Homelab Lifetime";
        }
    }

    public static final class HomelabMonthlyExpiringLicense extends ExpiringLicense {

        public HomelabMonthlyExpiringLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.HOMELAB);
        }

        @Override
        public String getPlanName() {
            return "Homelab Monthly";
        }
    }

    public static final class HomelabYearlyExpiringLicense extends ExpiringLicense {

        public HomelabYearlyExpiringLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.HOMELAB);
        }

        @Override
        public String getPlanName() {
            return "Homelab Yearly";
        }
    }

    public static final class HomelabMonthlySubscriptionLicense extends SubscriptionLicense {

        public HomelabMonthlySubscriptionLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.HOMELAB);
        }

        @Override
        public String getPlanName() {
            return "Homelab Monthly";
        }
    }

    public static final class HomelabYearlySubscriptionLicense extends SubscriptionLicense {

        public HomelabYearlySubscriptionLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.HOMELAB);
        }

        @Override
        public String getPlanName() {
            return "Homelab Yearly";
        }
    }

    public static final class ProfessionalMonthlySubscriptionLicense extends SubscriptionLicense {

        public ProfessionalMonthlySubscriptionLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public String getPlanName() {
            return "Professional Monthly";
        }
    }

    public static final class ProfessionalYearlySubscriptionLicense extends SubscriptionLicense {

        public ProfessionalYearlySubscriptionLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public String getPlanName() {
            return "Professional Yearly";
        }
    }

    public static final class ProfessionalLifetimeLicense extends ExpiringLicense {

        public ProfessionalLifetimeLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public String getPlanName() {
            return "Professional Lifetime";
        }
    }

    public static final class ProfessionalMonthlyExpiringLicense extends ExpiringLicense {

        public ProfessionalMonthlyExpiringLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public String getPlanName() {
            return "Professional Monthly";
        }
    }

    public static final class ProfessionalYearlyExpiringLicense extends ExpiringLicense {

        public ProfessionalYearlyExpiringLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public String getPlanName() {
            return "Professional Yearly";
        }
    }

    public static final class EnterpriseExpiringLicense extends ExpiringLicense {

        public EnterpriseExpiringLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.ENTERPRISE);
        }

        @Override
        public String getPlanName() {
            return "Enterprise";
        }

        /**
         * Turns error reporting off; LicenseProviderImpl.shouldReportError checks this before
         * anything else.
         */
        @Override
        public boolean canReportErrors() {
            return false;
        }
    }

    public static final class EnterpriseSubscriptionLicenseB extends SubscriptionLicense {

        public EnterpriseSubscriptionLicenseB(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.ENTERPRISE);
        }

        @Override
        public String getPlanName() {
            return "Enterprise";
        }

        /**
         * Overrides the subscription default, which also hides the manage-subscription link in
         * LicenseStatusComp.
         */
        @Override
        public boolean isRecurring() {
            return false;
        }

        @Override
        public boolean canReportErrors() {
            return false;
        }
    }

    public static final class EnterpriseSubscriptionLicense extends SubscriptionLicense {

        public EnterpriseSubscriptionLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.ENTERPRISE);
        }

        @Override
        public String getPlanName() {
            return "Enterprise";
        }

        @Override
        public boolean isRecurring() {
            return false;
        }

        @Override
        public boolean canReportErrors() {
            return false;
        }
    }

    /**
     * Gates by release date instead of tier: a feature is allowed while its first listed release
     * date falls strictly before the license expiry, whatever the tier.
     */
    public static final class ProUpdatesLicense extends PaidLicense {

        public ProUpdatesLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public boolean supportsFeature(LicenseGatedFeature feature) {
            var expiry = licenseInfo.getExpiry();
            // getFirst() throws on an empty list, so every feature checked here needs at least one
            // release date.
            var first = feature.getReleaseDates().getFirst();
            // The active state is not consulted, so features released before expiry stay usable
            // after the expiry has passed, as long as online validation is fresh.
            return !isValidationOverdue() && first.isBefore(expiry);
        }

        @Override
        public String getPlanName() {
            return "Professional";
        }

        @Override
        public String getStatus() {
            var status = licenseInfo.getStatus();
            var expiry = licenseInfo.getExpiry();
            // Unlike the other classes, the overdue check runs only inside this branch; other
            // status strings are shown capitalized even when validation is overdue.
            if (status.equals("active") || status.equals("expired")) {
                if (isValidationOverdue()) {
                    return "Unable to validate";
                }

                return "Pro updates until "
                        + LocalDate.ofInstant(expiry, ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            }

            return DataStoreFormatter.capitalize(status);
        }

        @Override
        public boolean isActive() {
            var status = licenseInfo.getStatus();
            var expiry = licenseInfo.getExpiry();
            // Both "active" and "expired" count, as long as the expiry still lies after
            // LicenseManager.currentTime().
            return (status.equals("active") || status.equals("expired")) && expiry.isAfter(LicenseManager.currentTime());
        }

        @Override
        public boolean isRecurring() {
            return false;
        }
    }

    /**
     * Uses the COMMUNITY type for tier checks and reports itself as unpaid, although it is still
     * backed by a LicenseInfo record.
     */
    public static final class SupporterLicense extends ExpiringLicense {

        public SupporterLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.COMMUNITY);
        }

        @Override
        public String getPlanName() {
            return "Supporter";
        }

        @Override
        public boolean isPaid() {
            return false;
        }
    }

    /**
     * Grants professional-tier features with subscription status handling, but is not recurring,
     * so no manage link is offered.
     */
    public static final class EducationLicense extends SubscriptionLicense {

        public EducationLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.PROFESSIONAL);
        }

        @Override
        public boolean isRecurring() {
            return false;
        }

        @Override
        public String getPlanName() {
            return "Education";
        }
    }

    /**
     * Grants enterprise-tier features while reporting unpaid, non-recurring and without error
     * reporting.
     */
    public static final class EvaluationLicense extends SubscriptionLicense {

        public EvaluationLicense(LicenseInfo licenseInfo) {
            super(licenseInfo, LicenseType.ENTERPRISE);
        }

        @Override
        public boolean isRecurring() {
            return false;
        }

        @Override
        public boolean isPaid() {
            return false;
        }

        @Override
        public boolean canReportErrors() {
            return false;
        }

        @Override
        public String getPlanName() {
            return "Evaluation";
        }
    }
}
