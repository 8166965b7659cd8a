/*
 * Keeps a shared, mutable registry of every licensed feature and resolves features by id.
 * FeatureLoader fills the registry when its init method runs, so lookups made before then find
 * nothing. A lookup returns the first registered feature with a matching id. A null id maps to
 * NoneFeature, which is always supported, and an unregistered id is reported as an error and
 * mapped to UnknownFeature, which is never supported. Most entries are DatedLicensedFeature with a
 * 14-day preview, while aws and cisco use subclasses with 31-day previews.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.ModuleLayerLoader;
import io.miraria.ext.uacc.LicenseEdition;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class LicensedFeatures {

    /**
     * Filled only by FeatureLoader.init and read by findById; each call to init appends the whole
     * set again, so repeated calls leave duplicate ids.
     */
    public static final List<LicensedFeature> ALL = new ArrayList<>();

    /**
     * Never returns null: a missing id or a missing feature yields a placeholder instead of
     * failing.
     */
    public static LicensedFeature findById(String id) {
        if (id == null) {
            // A new instance is created on every call, and it reports as always supported, so no
            // license check applies.
            return new NoneFeature();
        }

        // A linear scan in registration order, so if an id is registered twice, the earlier entry
        // wins.
        return ALL.stream()
                .filter(licensedFeature -> licensedFeature.getId().equals(id))
                .findFirst()
                .orElseGet(() -> {
                    // Each failed lookup raises its own error event; the unknown placeholder then
                    // denies support and throws on throwIfUnsupported.
                    ErrorEventFactory.fromMessage("Missing feature: " + id).handle();
                    return new UnknownFeature(id);
                });
    }

    public static final class FeatureLoader implements ModuleLayerLoader {

        /**
         * Registration order sets precedence for findById, and each feature's edition decides
         * whether its suffix reads Pro or Homelab/Pro.
         */
        @Override
        public final void init(ModuleLayer layer) {
            // Passed to the two subclasses below, whose constructors reject a null loader.
            var loader = this;

            ALL.add(new DatedLicensedFeature(
                    "services", "Multiple tunneled services", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 6, 28)));
            ALL.add(new DatedLicensedFeature(
                    "dockerContext",
                    "Multiple docker contexts",
                    true,
                    LicenseEdition.HOMELAB,
                    LocalDate.of(2024, 6, 28)));
            // Two dates give two separate preview windows, each of which makes the feature
            // supported for 14 days.
            ALL.add(new DatedLicensedFeature(
                    "proxmox",
                    "More than 1 Proxmox nodes",
                    true,
                    LicenseEdition.HOMELAB,
                    LocalDate.of(2024, 3, 1),
                    LocalDate.of(2024, 6, 28)));
            ALL.add(new DatedLicensedFeature(
                    "hyperV", "Hyper-V connections", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 9, 7)));
            ALL.add(new DatedLicensedFeature(
                    "vmware", "VMware desktop hypervisors", true, LicenseEdition.HOMELAB, LocalDate.of(2024, 9, 7)));

            ALL.add(new DatedLicensedFeature(
                    "workspaces", "Multiple workspaces", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2024, 8, 27)));
            ALL.add(new DatedLicensedFeature(
                    "logging", "Terminal session logging", false, LicenseEdition.PROFESSIONAL, LocalDate.of(2024, 10, 17)));
            ALL.add(new DatedLicensedFeature(
                    "team", "Team vaults", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 1, 16)));
            ALL.add(new DatedLicensedFeature(
                    "libvirt", "libvirt virtualization", false, LicenseEdition.HOMELAB, LocalDate.of(2024, 11, 20)));
            ALL.add(new DatedLicensedFeature(
                    "hcloud", "Hetzner cloud systems", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 8, 24)));
            ALL.add(new DatedLicensedFeature(
                    "teleport", "Teleport connections", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2024, 8, 27)));
            ALL.add(new DatedLicensedFeature(
                    "tailscale", "More than 1 tailnets", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 2, 9)));
            ALL.add(new DatedLicensedFeature(
                    "netbird", "More than 1 netbird profile", false, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 11, 16)));

            // Uses the 31-day preview subclass rather than the 14-day base window.
            ALL.add(new AwsFeature(loader, "aws", "AWS systems", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2025, 12, 29)));
            ALL.add(new DatedLicensedFeature(
                    "proxmoxEnterprise",
                    "Proxmox enterprise systems",
                    true,
                    LicenseEdition.PROFESSIONAL,
                    LocalDate.of(2024, 3, 1),
                    LocalDate.of(2024, 6, 28)));
            ALL.add(new DatedLicensedFeature(
                    "k8sCommercial",
                    "Kubernetes enterprise distributions",
                    true,
                    LicenseEdition.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1),
                    LocalDate.of(2024, 2, 26)));
            ALL.add(new DatedLicensedFeature(
                    "gpgAgent", "GPG Agent for SSH", false, LicenseEdition.HOMELAB, LocalDate.of(2023, 12, 15)));
            ALL.add(new DatedLicensedFeature(
                    "commercialOs",
                    "Commercial operating systems",
                    true,
                    LicenseEdition.HOMELAB,
                    LocalDate.of(2024, 8, 27)));
            ALL.add(new DatedLicensedFeature(
                    "dockerCommercial",
                    "Docker Enterprise Servers",
                    true,
                    LicenseEdition.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1)));
            ALL.add(new DatedLicensedFeature(
                    "enterpriseOs",
                    "Enterprise operating systems",
                    true,
                    LicenseEdition.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1),
                    LocalDate.of(2024, 4, 27)));
            ALL.add(new DatedLicensedFeature(
                    "pkcs11Identity",
                    "PKCS11 Identity providers",
                    true,
                    LicenseEdition.HOMELAB,
                    LocalDate.of(2023, 12, 15)));
            // Also uses a 31-day preview window through its own subclass, which findById returns
            // for the cisco id.
            ALL.add(new CiscoFeature(loader, "cisco", "Cisco devices", true, LicenseEdition.PROFESSIONAL, LocalDate.of(2026, 2, 8)));
        }
    }
}
