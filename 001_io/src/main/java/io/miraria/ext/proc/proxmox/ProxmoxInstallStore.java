/*
 * Models a Proxmox installation reached through a shell host. `listChildren` opens an elevated
 * session and confirms the `pct` and `qm` commands are supported. It then records the PVE version
 * and enterprise flag in the state and returns container and VM entries. `createFixedServices`
 * builds dashboard services on ports 8006 and 8007 and tunnels them when the host is unreachable.
 * `prepareDashboardOpen` finds the "Services" group, then its 8006 service, and returns that
 * service's URL. License checks always require the enterprise feature for enterprise installs.
 * Without the free feature, only the oldest qualifying install is allowed.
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
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.service.FixedServiceStore;
import io.miraria.ext.base.service.ServiceProtocolType;
import io.miraria.ext.proc.network.NetworkChecks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("proxmox")
public class ProxmoxInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<ProxmoxInstallStore.State>, FixedServiceCreatorStore {

    /**
     * The shell system the installation runs on; `checkComplete` requires it to be non-null and a
     * `ShellStore`.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public boolean allowManualServicesRefresh() {
        // The fixed services can't be refreshed manually.
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        var list = new ArrayList<DataStoreEntryRef<? extends AbstractServiceStore>>();
        // Services are created only for a host that is a `NetworkTunnelStore` and reports itself
        // locally tunnelable; any other host yields an empty list.
        if (getHost().getStore() instanceof NetworkTunnelStore n && n.isLocallyTunnelable()) {
            // This session is used below to look for the backup tool.
            var hostControl = getHost().getStore().getOrStartSession();
            // A tunnel is needed only when the host exposes an address and port 8006 on it is not
            // reachable from the local shell; hosts without an address never get a tunnel.
            var needsTunnel = getHost().getStore() instanceof HostAddressStore h
                    && !NetworkChecks.isReachable(LocalShell.getShell(), h.getHostAddress().get(), 8006);

            // Each service's display parent is this install's entry, so the dashboards are listed
            // beneath it.
            list.add(DataStoreEntry.createNew("PVE dashboard", FixedServiceStore.builder()
                            .remotePort(8006)
                            .host(host.asNeeded())
                            .displayParent(getSelfEntry().ref())
                            .serviceProtocolType(ServiceProtocolType.Https.builder().build())
                            .tunnelToLocalhost(needsTunnel)
                            .build())
                    .ref());

            // The PBS dashboard on port 8007 is added only when `proxmox-backup-manager` is found
            // on the host, and it reuses the same tunnel decision.
            if (hostControl.view().findProgram("proxmox-backup-manager").isPresent()) {
                list.add(DataStoreEntry.createNew("PBS dashboard", FixedServiceStore.builder()
                                .remotePort(8007)
                                .host(host.asNeeded())
                                .displayParent(getSelfEntry().ref())
                                .serviceProtocolType(ServiceProtocolType.Https.builder().build())
                                .tunnelToLocalhost(needsTunnel)
                                .build())
                        .ref());
            }
        }

        return list;
    }

    /**
     * Returns the first child whose store is a `FixedServiceGroupStore`, which is the "Services"
     * group the provider creates during refresh.
     */
    public Optional<DataStoreEntryRef<FixedServiceGroupStore>> getServiceGroup() {
        return DataStorage.get().getStoreChildren(getSelfEntry()).stream()
                .filter(entry -> entry.getStore() instanceof FixedServiceGroupStore)
                .findFirst()
                .map(DataStoreEntry::ref);
    }

    public Optional<String> prepareDashboardOpen() throws Exception {
        var parent = getServiceGroup();
        if (parent.isEmpty()) {
            return Optional.empty();
        }

        // Searches the group's children for the service on remote port 8006; if the group lacks
        // one, no URL is produced.
        var pveEntry = DataStorage.get().getStoreChildren(parent.get().get()).stream()
                .filter(entry -> entry.getStore() instanceof FixedServiceStore f && f.getRemotePort() == 8006)
                .findFirst();
        if (pveEntry.isEmpty()) {
            return Optional.empty();
        }

        var fixedService = ((FixedServiceStore) pveEntry.get().getStore().asNeeded());
        // The service session, including any tunnel, is started before the URL is read, so the URL
        // can be opened right away.
        fixedService.startSessionIfNeeded();
        return Optional.of(fixedService.getOpenTargetUrl());
    }

    /**
     * Returns the feature this install needs, or empty when no feature is required.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        if (getState().isEnterprise()) {
            return Optional.of(LicenseProvider.get().getFeature("proxmoxEnterprise"));
        }
        // Without the feature, only the oldest usable Proxmox host with shell children is allowed
        var free = LicenseProvider.get().getFeature("proxmox");
        if (!free.isSupported()) {
            // Ranks every usable Proxmox install that has at least one shell child by storage
            // creation date.
            var sorted = DataStorage.get().getStoreEntries().stream()
                    .filter(store -> store.getValidity().isUsable())
                    .filter(store -> store.getStore() instanceof ProxmoxInstallStore && DataStorage.get()
                            .getStoreChildren(store)
                            .stream()
                            .anyMatch(entry -> entry.getStore() instanceof ShellStore))
                    .sorted(Comparator.comparing(entry -> entry.getStorageCreationDate()))
                    .map(entry -> entry.getStore())
                    .toList();
            // For installs A, B and C created in that order, A sits at index 0 and passes, while B
            // at 1 needs the free feature. A store absent from the list gets -1 and also passes.
            // `indexOf` uses the `@Value` equality, so the first equal store decides.
            if (sorted.indexOf(this) > 0) {
                return Optional.of(free);
            }
        }

        return Optional.empty();
    }

    /**
     * Throws only when a feature is required and that feature is unsupported.
     */
    public void checkLicenseOrThrow() {
        var requirement = checkLicenseRequirement();
        if (requirement.isPresent()) {
            requirement.get().throwIfUnsupported();
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // Completeness is also delegated to the host reference once the null and type checks pass.
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var proxmox = getHost().getStore().getOrStartSession();
        var entries = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The elevated command session is closed when the block ends, after both child lists have
        // been read from it.
        try (var sc = proxmox.elevateIfNeeded(ProxmoxCli.elevationMode()).start()) {
            CommandSupport.isSupported(() -> ProxmoxCli.checkSupported(sc), "Proxmox pct and qm", host.get());
            var version = ProxmoxCli.queryVersion(sc);
            var enterprise = ProxmoxCli.isEnterprise(sc);
            // The version and enterprise flag are saved before the children are collected;
            // `toBuilder` keeps the `showNonRunning` setting.
            setState(getState().toBuilder().pveVersion(version).enterprise(enterprise).build());

            // Containers come first, then VMs, and both are parented to this install's entry.
            entries.addAll(ProxmoxCli.containerEntries(getSelfEntry().ref(), sc));
            entries.addAll(ProxmoxCli.vmEntries(getSelfEntry().ref(), sc));
        }
        return entries;
    }

    /**
     * Persistent state for an install; `toBuilder` allows copies that change a single field.
     */
    @SuperBuilder(toBuilder = true)
    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    public static class State extends DataStoreState {

        /**
         * Written by `listChildren` and shown in the information line.
         */
        String pveVersion;
        /**
         * Selects which licensed feature applies to this install.
         */
        boolean enterprise;
        /**
         * Set by the children toggle in the provider's entry component.
         */
        boolean showNonRunning;
    }
}
