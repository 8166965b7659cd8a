/*
 * Keeps a process-wide registry of licensed features and looks them up by id. FeatureLoader fills
 * the shared ALL list when its module layer is initialised, and findFeature scans that list
 * afterwards. A lookup made before init, or for an id never registered, raises an error event and
 * falls back to an UnknownFeature that denies access. Each entry pairs an id with a plural flag, a
 * minimum edition and one or more start dates that open free preview windows.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.ext.ModuleLayerLoader;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicenseEdition;
import io.miraria.ext.uacc.LicenseState;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public final class FeatureFactory {

    /**
     * Mutable and shared. Entries only arrive through FeatureLoader.init, and list order decides
     * which entry wins when two share an id.
     */
    public static final List<LicensedFeature> ALL = new ArrayList<>();

    /**
     * Returns the first registered feature whose id equals name exactly, so the match is
     * case-sensitive.
     */
    public static LicensedFeature findFeature(String name) {
        // A null name skips both the scan and the error event.
        if (name == null) {
            return new NullFeature();
        }

        return ALL.stream()
                .filter(licensedFeature -> licensedFeature.getId().equals(name))
                .findFirst()
                .orElseGet(() -> {
                    // Every miss raises and handles an error event, and each call builds a new
                    // UnknownFeature, so repeated lookups of a bad id report repeatedly.
                    ErrorEventFactory.fromMessage("Missing feature: " + name).handle();
                    return new UnknownFeature(name);
                });
    }

    public static final class FeatureLoader implements ModuleLayerLoader {

        @Override
        public void init(ModuleLayer layer) {
            // Extra dates after the edition each start another preview window, so a feature with
            // three dates, such as proxmox below, is free for three separate periods.
            ALL.add(new ProFeature("sshCertificateFile", false, LicenseEdition.PROFESSIONAL, LocalDate.of(2026, 5, 23)));
            ALL.add(new ProFeature("services", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 6, 28)));
            ALL.add(new ProFeature("dockerContext", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 6, 28)));
            ALL.add(new ProFeature("proxmox", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 3, 1), LocalDate.of(2024, 6, 28), LocalDate.of(2026, 4, 12)));
            ALL.add(new ProFeature("hyperV", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 9, 7)));
            ALL.add(new ProFeature("workspaces", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2024, 8, 27)));
            ALL.add(new ProFeature("team", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 1, 16)));
            ALL.add(new ProFeature("libvirt", false, LicenseEdition.HOMELAB, LocalDate.of(2024, 11, 20)));
            ALL.add(new ProFeature("hcloud", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 8, 24)));
            ALL.add(new ProFeature("teleport", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2024, 8, 27)));
            ALL.add(new ProFeature("tailscale", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 2, 9)));
            ALL.add(new ProFeature("netbird", false, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 11, 16)));
            // Overrides the preview window to 31 days after each start date instead of the default
            // 21. recentlySupportedFeatureInPreview still uses the inherited 51-day window.
            ALL.add(new ProFeature("aws", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 12, 29)) {
                @Override
                public boolean supportsFeatureInPreview() {
                    var now = LicenseState.getCurrentTime();
                    return getStartDates().stream().anyMatch(instant -> {
                        var plus = instant.plus(Duration.of(31, ChronoUnit.DAYS));
                        return now.isAfter(instant) && now.isBefore(plus);
                    });
                }
            });
            ALL.add(new ProFeature(
                    "proxmoxEnterprise",
                    true,
                    LicenseEdition.PROFESSIONAL,
                    LocalDate.of(2024, 3, 1),
                    LocalDate.of(2024, 6, 28),
                    LocalDate.of(2026, 4, 12)));
            ALL.add(new ProFeature("enterpriseOs", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2023, 10, 1), LocalDate.of(2024, 4, 27)));
            // Widens the preview to 80 days after its start date, which runs longer than the
            // inherited 51-day recent-preview window.
            ALL.add(new ProFeature("cisco", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2026, 2, 8)) {
                @Override
                public boolean supportsFeatureInPreview() {
                    var now = LicenseState.getCurrentTime();
                    return getStartDates().stream().anyMatch(instant -> {
                        var plus = instant.plus(Duration.of(80, ChronoUnit.DAYS));
                        return now.isAfter(instant) && now.isBefore(plus);
                    });
                }
            });
            ALL.add(new ProFeature("juniper", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2026, 2, 8)));
            ALL.add(new ProFeature("remoteDesktopGateway", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2026, 9, 2)));
        }

        @Override
        public boolean initForCli() {
            return false;
        }
    }
}
