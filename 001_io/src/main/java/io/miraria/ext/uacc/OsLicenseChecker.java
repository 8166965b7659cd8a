/*
 * Maps an operating system description to the license feature it needs, if any, by testing the
 * lower-cased text against two ordered lists of substring checks. getOsFeature returns the
 * commercialOs or enterpriseOs feature from LicenseProvider. requireOsLicense fetches the same
 * feature and throws LicenseRequiredException when it is not supported. Commercial checks are
 * tried before enterprise checks, so a description matching both is treated as commercial.
 */
package io.miraria.ext.uacc;

import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;

import java.util.List;
import java.util.Locale;

import lombok.Value;
import lombok.experimental.NonFinal;

public final class OsLicenseChecker {

    @Value
    @NonFinal
    private abstract static class OsCheck {
        String name;
        boolean plural;

        protected abstract boolean matches(String os);

        @Override
        public String toString() {
            return "OsCheck.Check(name=" + name + ", plural=" + plural + ")";
        }
    }

    /**
     * Checks whose match requires the commercialOs feature; inputs arrive lower-cased, so every
     * pattern is lower case.
     */
    private static final List<OsCheck> commercialChecks = List.of(
            new OsCheck("Amazon Linux systems", true) {

                @Override
                protected boolean matches(String os) {
                    return os.contains("amazon");
                }
            },
            new OsCheck("Oracle Linux systems", true) {

                @Override
                protected boolean matches(String os) {
                    return os.contains("oracle linux");
                }
            },
            new OsCheck("Azure Linux systems", true) {

                @Override
                protected boolean matches(String os) {
                    return os.contains("azure linux");
                }
            });

    private static final List<OsCheck> enterpriseChecks = List.of(
            new OsCheck("Red Hat Enterprise Linux systems", true) {

                @Override
                protected boolean matches(String os) {
                    return os.contains("red hat");
                }
            },
            new OsCheck("SUSE Enterprise Linux systems", true) {

                @Override
                protected boolean matches(String os) {
                    // Both words must appear: suse linux enterprise server matches, while a SUSE
                    // description without enterprise does not.
                    return os.contains("suse") && os.contains("enterprise");
                }
            },
            new OsCheck("Zentyal systems", true) {

                @Override
                protected boolean matches(String os) {
                    return os.contains("zentyal");
                }
            },
            new OsCheck("Windows enterprise systems", true) {

                @Override
                protected boolean matches(String os) {
                    // Evaluation builds are excluded: windows server 2022 datacenter matches,
                    // while windows server 2022 datacenter evaluation fails the last condition.
                    return os.contains("windows") && (os.contains("enterprise") || os.contains("datacenter")) && !os.contains("evaluation");
                }
            });

    public static LicensedFeature getOsFeature(String os) {
        if (os == null) {
            return null;
        }

        // Locale.ROOT keeps the lower-casing independent of the default locale, so the lower-case
        // patterns match the same way everywhere.
        var lowerOs = os.toLowerCase(Locale.ROOT);
        var commerical = commercialChecks.stream().filter(check -> check.matches(lowerOs)).findFirst();
        if (commerical.isPresent()) {
            return LicenseProvider.get().getFeature("commercialOs");
        }

        var enterprise = enterpriseChecks.stream().filter(check -> check.matches(lowerOs)).findFirst();
        if (enterprise.isPresent()) {
            return LicenseProvider.get().getFeature("enterpriseOs");
        }

        // Null input and descriptions matching no check both yield null, meaning no OS-specific
        // feature applies.
        return null;
    }

    /**
     * Uses the same matching order as getOsFeature but throws instead of returning; null input or
     * an unmatched description passes silently.
     */
    public static void requireOsLicense(String os) {
        if (os == null) {
            return;
        }

        var lowerOs = os.toLowerCase(Locale.ROOT);
        var commerical = commercialChecks.stream().filter(check -> check.matches(lowerOs)).findFirst();
        // A matching commercial OS ends the method after this branch, whether or not a license was
        // needed, so the enterprise checks never run for it.
        if (commerical.isPresent()) {
            var f = LicenseProvider.get().getFeature("commercialOs");
            if (!f.isSupported()) {
                // The exception carries the matched check's name, its plural flag and the
                // unsupported feature.
                throw new LicenseRequiredException(commerical.get().getName(), commerical.get().isPlural(), f);
            }
            return;
        }

        var enterprise = enterpriseChecks.stream().filter(check -> check.matches(lowerOs)).findFirst();
        if (enterprise.isPresent()) {
            var f = LicenseProvider.get().getFeature("enterpriseOs");
            if (!f.isSupported()) {
                throw new LicenseRequiredException(enterprise.get().getName(), enterprise.get().isPlural(), f);
            }
        }
    }
}
