/*
 * Represents a Proxmox host that is reached through a shell connection, and derives its child VMs,
 * containers and dashboard services from commands run on that host. listChildren opens an elevated
 * session and checks that the Proxmox tools are present. It then records the PVE version and the
 * cluster flag in ProxmoxState and returns VM refs followed by container refs. createFixedServices
 * adds HTTPS dashboard services only for hosts that can tunnel ports. The license checks read the
 * enterprise flag that listChildren last stored.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.FixedServiceStore;
import io.miraria.ext.base.service.ServiceProtocolType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("proxmox")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class ProxmoxHypervisorStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<ProxmoxHypervisorStore.ProxmoxState>,
                FixedServiceCreatorStore {

    /**
     * Shell connection that every command of this store runs through; checkComplete requires it to
     * be non-null and of ShellStore type.
     */
    private final DataStoreEntryRef<ShellStore> host;

    /**
     * Fixed services come only from createFixedServices, so no manual services refresh is offered
     * for this store.
     */
    @Override
    public boolean allowManualServicesRefresh() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        List<DataStoreEntryRef<? extends AbstractServiceStore>> entries = new ArrayList<>();
        // Dashboards are offered only when the host can tunnel network ports; for any other host
        // the returned list stays empty.
        if (host.getStore() instanceof NetworkTunnelStore) {
            // Each call creates new entries, and displayParent places the service under this
            // hypervisor's own entry.
            entries.add(DataStoreEntry.createNew(
                            "PVE dashboard",
                            FixedServiceStore.builder()
                                    .remotePort(8006)
                                    .host(host.asNeeded())
                                    .displayParent(getSelfEntry().ref())
                                    .serviceProtocolType(
                                            ServiceProtocolType.Https.builder().build())
                                    .build())
                    .ref());
            // The backup server dashboard is added only when proxmox-backup-manager is found on
            // the host session, so a plain PVE node yields one entry and a node that also runs the
            // backup server yields two.
            var backupManager = getHost()
                    .getStore()
                    .getOrStartSession()
                    .view()
                    .findProgram("proxmox-backup-manager");
            if (backupManager.isPresent()) {
                entries.add(DataStoreEntry.createNew(
                                "PBS dashboard",
                                FixedServiceStore.builder()
                                        .remotePort(8007)
                                        .host(host.asNeeded())
                                        .displayParent(getSelfEntry().ref())
                                        .serviceProtocolType(
                                                ServiceProtocolType.Https.builder().build())
                                        .build())
                        .ref());
            }
        }
        return entries;
    }

    public Optional<LicensedFeature> checkLicenseRequirement() {
        // Clustered hosts, which listChildren stores as enterprise, need the enterprise feature
        // whatever the status of the plain feature.
        if (getState().isEnterprise()) {
            var feature = LicenseProvider.get().getFeature("proxmoxEnterprise");
            return Optional.of(feature);
        } else {
            var feature = LicenseProvider.get().getFeature("proxmox");
            // When the plain proxmox feature is licensed, no requirement applies.
            if (feature.isSupported()) {
                return Optional.empty();
            }

            // Only the oldest usable Proxmox host with shell children is exempt from the license
            var storeIndex = DataStorage.get().getStoreEntries().stream()
                    .filter(
                            entry -> {
                                // Unusable entries are filtered out so they cannot hold the exempt
                                // first position.
                                return entry.getValidity().isUsable();
                            })
                    .filter(entry -> {
                        // Only Proxmox entries that have at least one ShellStore child take part
                        // in the ranking.
                        if (entry.getStore() instanceof ProxmoxHypervisorStore
                                && DataStorage.get().getStoreChildren(entry).stream()
                                        .anyMatch(entry1 -> entry1.getStore() instanceof ShellStore)) {
                            return true;
                        }
                        return false;
                    })
                    .sorted(Comparator.comparing(e -> e.getStorageCreationDate()))
                    .map(entry -> entry.getStore())
                    .toList()
                    .indexOf(this);
            // Example: for three qualifying hosts sorted by creation date, the oldest gets index 0
            // and needs nothing, while the second gets index 1 and needs the proxmox feature.
            return storeIndex > 0 ? Optional.of(feature) : Optional.empty();
        }
    }

    /**
     * Throws only when a feature is required and that feature reports itself unsupported.
     */
    public void checkLicenseOrThrow() {
        var opt = checkLicenseRequirement();
        if (opt.isPresent()) {
            opt.get().throwIfUnsupported();
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null check runs before the type check, and both run before the host's own
        // completeness check.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var shell = getHost().getStore().getOrStartSession();
        var all = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The session uses the Proxmox-specific elevation and is closed by try-with-resources once
        // listing ends, including when a step throws.
        try (var sc = shell.elevateIfNeeded(ProxmoxCommands.proxmoxElevation())
                .start()) {
            // The pct and qm tools are checked before the version or any guests are queried, and
            // the host entry is passed along with the check.
            CommandSupport.isSupported(
                    () -> {
                        return ProxmoxCommands.isProxmoxHost(sc);
                    },
                    "Proxmox pct and qm",
                    host.get());

            var version = ProxmoxCommands.queryVersion(sc);
            var ent = ProxmoxCommands.isClustered(sc);
            // toBuilder keeps the other state fields, such as showNonRunning, and replaces only
            // the version and the enterprise flag, which takes the cluster result.
            setState(getState().toBuilder()
                    .pveVersion(version)
                    .enterprise(ent)
                    .build());

            // VMs are added before containers, so the returned list keeps that order.
            var vms = ProxmoxCommands.listVms(getSelfEntry().ref(), sc);
            all.addAll(vms);

            var ct = ProxmoxCommands.listContainers(getSelfEntry().ref(), sc);
            all.addAll(ct);
            return all;
        }
    }

    /**
     * Persisted state of the hypervisor; toBuilder lets listChildren replace some fields without
     * losing the others.
     */
    @SuperBuilder(toBuilder = true)
    @Getter
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class ProxmoxState extends DataStoreState {

        private final String pveVersion;
        private final boolean enterprise;
        private final boolean showNonRunning;
    }
}
