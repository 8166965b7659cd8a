/*
 * Decides which licensed feature an operating system name needs, by matching its lowercased text
 * against two ordered lists of substring checks. The commercial list is always tried before the
 * enterprise list, and the first matching check wins. getOsFeature only reports the matching
 * feature. requireOsLicense throws LicenseRequiredException when that feature is not supported,
 * and the exception carries the matched check's display name and plural flag.
 */
package io.miraria.ext.uacc;

import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;

import java.util.List;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public final class OsCheck {

    /**
     * Both methods consult this list first, so a name that matches here and also in the enterprise
     * list resolves to the commercialOs feature.
     */
    private static final List<Check> commercialOsChecks = List.of(
            new Check("Amazon Linux systems", true) {
                @Override
                protected boolean matches(String os) {
                    return os.contains("amazon");
                }
            },
            new Check("Oracle Linux systems", true) {
                @Override
                protected boolean matches(String os) {
                    return os.contains("oracle linux");
                }
            },
            new Check("Azure Linux systems", true) {
                @Override
                protected boolean matches(String os) {
                    return os.contains("azure linux");
                }
            });

    private static final List<Check> enterpriseOsChecks = List.of(
            new Check("Red Hat Enterprise Linux systems", true) {
                @Override
                protected boolean matches(String os) {
                    return os.contains("red hat");
                }
            },
            new Check("SUSE Enterprise Linux systems", true) {
                @Override
                protected boolean matches(String os) {
                    // Both words may appear anywhere in the name. For example, "suse linux
                    // enterprise server 15" matches, while "opensuse leap 15" has no "enterprise"
                    // and does not.
                    if (os.contains("suse") && os.contains("enterprise")) {
                        return true;
                    }

                    return false;
                }
            },
            new Check("Zentyal systems", true) {
                @Override
                protected boolean matches(String os) {
                    return os.contains("zentyal");
                }
            },
            new Check("Windows enterprise systems", true) {
                @Override
                protected boolean matches(String os) {
                    // For example, "windows server 2022 datacenter" matches, while "windows 10
                    // enterprise evaluation" is rejected by the evaluation exclusion.
                    if (os.contains("windows")
                            && (os.contains("enterprise") || os.contains("datacenter"))
                            && !(os.contains("evaluation"))) {
                        return true;
                    }

                    return false;
                }
            });

    /**
     * Returns null for a null name or for a name that no check matches. Otherwise it returns the
     * feature from LicenseProvider without checking whether it is supported.
     */
    public static LicensedFeature getOsFeature(String os) {
        if (os == null) {
            return null;
        }

        // Checks match against the lowercased OS name
        var lower = os.toLowerCase(Locale.ROOT);
        var commercial = commercialOsChecks.stream().filter(check -> check.matches(lower)).findFirst();
        if (commercial.isPresent()) {
            return LicenseProvider.get().getFeature("commercialOs");
        }

        var enterprise = enterpriseOsChecks.stream().filter(check -> check.matches(lower)).findFirst();
        if (enterprise.isPresent()) {
            return LicenseProvider.get().getFeature("enterpriseOs");
        }

        return null;
    }

    /**
     * Does nothing for a null or unmatched name. It only throws when the feature for the matched
     * list reports that it is not supported.
     */
    public static void requireOsLicense(String os) {
        if (os == null) {
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the default locale, so locale-specific
        // case rules such as the Turkish dotless i cannot stop a check from matching.
        var lower = os.toLowerCase(Locale.ROOT);
        var commercial = commercialOsChecks.stream().filter(check -> check.matches(lower)).findFirst();
        if (commercial.isPresent()) {
            var feature = LicenseProvider.get().getFeature("commercialOs");
            if (!feature.isSupported()) {
                throw new LicenseRequiredException(commercial.get().getName(), commercial.get().isPlural(), feature);
            }

            // Returning here means a commercial match is never checked a second time against the
            // enterprise list.
            return;
        }

        var enterprise = enterpriseOsChecks.stream().filter(check -> check.matches(lower)).findFirst();
        if (enterprise.isPresent()) {
            var feature = LicenseProvider.get().getFeature("enterpriseOs");
            if (!feature.isSupported()) {
                throw new LicenseRequiredException(enterprise.get().getName(), enterprise.get().isPlural(), feature);
            }
        }
    }

    /**
     * Each name and plural value is used only to word the LicenseRequiredException. Because
     * matches always receives lowercased text, every pattern inside it must be lowercase too.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private abstract static class Check {
        private final String name;
        private final boolean plural;

        protected abstract boolean matches(String os);
    }
}
