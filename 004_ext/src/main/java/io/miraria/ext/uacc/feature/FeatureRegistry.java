/*
 * Holds the application's list of license-gated features and resolves them by id. FeatureLoader
 * fills the shared static ALL list when its module layer is initialised, and findById then
 * searches that list linearly, so a lookup made before init finds nothing and falls through to the
 * missing-feature path. Unknown ids are reported as an error event and answered with a
 * MissingFeature, so callers get a feature object back instead of null for a null or unknown id.
 */
package io.miraria.ext.uacc.feature;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.ModuleLayerLoader;
import io.miraria.ext.uacc.LicenseType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class FeatureRegistry {

    /**
     * Public, mutable and unsynchronised; it starts empty and is populated here by
     * FeatureLoader.init, whose insertion order decides which entry findById returns if two
     * entries share an id.
     */
    public static final List<LicensedFeature> ALL = new ArrayList<>();

    /**
     * A null id short-circuits to a fresh EmptyFeature without touching the list or reporting
     * anything. For other ids the first entry with an equal id wins; a miss fires an error event
     * on every call and builds a new MissingFeature each time, since nothing is cached.
     */
    public static LicensedFeature findById(String id) {
        if (id == null) {
            return new EmptyFeature();
        }

        return ALL.stream()
                .filter(f -> f.getId().equals(id))
                .findFirst()
                .orElseGet(() -> {
                    ErrorEventFactory.fromMessage("Missing feature: " + id).handle();
                    return new MissingFeature(id);
                });
    }

    /**
     * Registers each feature as id, display name, plural flag, required tier and one or more
     * preview dates. Each call to init appends the whole set again, and findById would keep
     * returning the first copy.
     */
    public static final class FeatureLoader implements ModuleLayerLoader {
        @Override
        public void init(ModuleLayer layer) {
            ALL.add(new LicenseGatedFeature(
                    "services", "Multiple tunneled services", true, LicenseType.HOMELAB, LocalDate.of(2024, 6, 28)));
            ALL.add(new LicenseGatedFeature(
                    "dockerContext",
                    "Multiple docker contexts",
                    true,
                    LicenseType.HOMELAB,
                    LocalDate.of(2024, 6, 28)));
            // Passing two dates gives two separate preview windows, each lasting 14 days from its
            // own date, as with the other multi-date entries below.
            ALL.add(new LicenseGatedFeature(
                    "proxmox",
                    "More than 1 Proxmox nodes",
                    true,
                    LicenseType.HOMELAB,
                    LocalDate.of(2024, 3, 1),
                    LocalDate.of(2024, 6, 28)));
            ALL.add(new LicenseGatedFeature(
                    "hyperV", "Hyper-V connections", true, LicenseType.HOMELAB, LocalDate.of(2024, 9, 7)));
            ALL.add(new LicenseGatedFeature(
                    "vmware", "VMware desktop hypervisors", true, LicenseType.HOMELAB, LocalDate.of(2024, 9, 7)));
            // The tier picks the label shown when the feature is unlicensed: PROFESSIONAL entries
            // like this one show Pro, and HOMELAB entries show Homelab/Pro.
            ALL.add(new LicenseGatedFeature(
                    "workspaces",
                    "Multiple workspaces",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2024, 8, 27)));
            // The third argument is the plural flag; this entry and a few others set it to false,
            // which isPlural reports as-is.
            ALL.add(new LicenseGatedFeature(
                    "logging", "Terminal session logging", false, LicenseType.PROFESSIONAL, LocalDate.of(2024, 10, 17)));
            ALL.add(new LicenseGatedFeature(
                    "team", "Team vaults", true, LicenseType.PROFESSIONAL, LocalDate.of(2025, 1, 16)));
            ALL.add(new LicenseGatedFeature(
                    "libvirt", "libvirt virtualization", false, LicenseType.HOMELAB, LocalDate.of(2024, 11, 20)));
            ALL.add(new LicenseGatedFeature(
                    "hcloud",
                    "Hetzer cloud systems",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2025, 8, 24)));
            ALL.add(new LicenseGatedFeature(
                    "teleport",
                    "Teleport connections",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2024, 8, 27)));
            ALL.add(new LicenseGatedFeature(
                    "tailscale", "More than 1 tailnets", true, LicenseType.PROFESSIONAL, LocalDate.of(2025, 2, 9)));
            ALL.add(new LicenseGatedFeature(
                    "netbird",
                    "More than 1 netbird profiles",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2025, 11, 16)));
            ALL.add(new LicenseGatedFeature(
                    "proxmoxEnterprise",
                    "Proxmox enterprise systems",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2024, 3, 1),
                    LocalDate.of(2024, 6, 28)));
            ALL.add(new LicenseGatedFeature(
                    "k8sCommercial",
                    "Kubernetes enterprise distributions",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1),
                    LocalDate.of(2024, 2, 26)));
            ALL.add(
                    new LicenseGatedFeature(
                            "gpgAgent",
                            "GPG Agent for SSH",
                            false,
                            LicenseType.HOMELAB,
                            LocalDate.of(2023, 12, 15)));
            ALL.add(new LicenseGatedFeature(
                    "commercialOs", "Commercial operating systems", true, LicenseType.HOMELAB, LocalDate.of(2024, 8, 27)));
            ALL.add(new LicenseGatedFeature(
                    "dockerCommercial",
                    "Docker Enterprise Servers",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1)));
            ALL.add(new LicenseGatedFeature(
                    "enterpriseOs",
                    "Enterprise operating systems",
                    true,
                    LicenseType.PROFESSIONAL,
                    LocalDate.of(2023, 10, 1),
                    LocalDate.of(2024, 4, 27)));
            // The order here is the order of ALL, which matters only for duplicate ids; no two ids
            // in this loader are equal.
            ALL.add(new LicenseGatedFeature(
                    "pkcs11Identity", "PKCS11 Identity providers", true, LicenseType.HOMELAB, LocalDate.of(2023, 12, 15)));
        }
    }
}
