/*
 * Models one Proxmox installation that is reached through a shell host. listChildren opens an
 * elevated session, stores the version and the clustered flag in State, and returns the VMs and
 * containers as fixed children. createFixedServices adds HTTPS dashboard services.
 * prepareDashboardOpen walks from this entry to its service group and then to the port 8006
 * service to get a URL. checkLicenseRequirement reads the enterprise flag from State, so it
 * reflects the last listChildren run.
 */
package io.miraria.ext.proc.proxmox;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.service.AbstractServiceStore;
import io.miraria.ext.base.service.FixedServiceCreatorStore;
import io.miraria.ext.base.service.FixedServiceGroupStore;
import io.miraria.ext.base.service.FixedServiceStore;
import io.miraria.ext.base.service.ServiceProtocolType;
import io.miraria.ext.proc.network.PortReachability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("proxmox")
@Value
@Jacksonized
@SuperBuilder
public class ProxmoxInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<ProxmoxInstallStore.State>, FixedServiceCreatorStore {

    /**
     * The shell host that everything runs on; checkComplete requires it to be set and to hold a
     * ShellStore.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }
    @Override
    public boolean allowManualServicesRefresh() {
        // Services come only from createFixedServices, so the user cannot refresh them by hand.
        return false;
    }
    /**
     * Returns an empty list unless the host is a NetworkTunnelStore that can be tunnelled locally.
     * Otherwise the PVE service on port 8006 is always added, and the PBS service on port 8007
     * only when the host has proxmox-backup-manager. Both services share the same tunnel decision.
     */
    @Override
    public List<? extends DataStoreEntryRef<? extends AbstractServiceStore>> createFixedServices() throws Exception {
        var list = new ArrayList<DataStoreEntryRef<? extends AbstractServiceStore>>();
        if (getHost().getStore() instanceof NetworkTunnelStore tunnelStore && tunnelStore.isLocallyTunnelable()) {
            // The session is opened up front because the PBS check below looks up a program
            // through it. A host that is not a HostAddressStore never gets a tunnel, because the
            // condition below then short-circuits to false.
            var sc = getHost().getStore().getOrStartSession();
            // Tunnel to localhost only if the dashboard port can't be reached directly
            var tunnel = getHost().getStore() instanceof HostAddressStore hostAddressStore
                    && !PortReachability.probeReachable(LocalShell.getShell(),
                            hostAddressStore.getHostAddress().get(),
                            8006);

            // The host supplies the connection for the service, while displayParent links it back
            // to this install's own entry.
            list.add(DataStoreEntry.createNew(
                            "PVE dashboard",
                            FixedServiceStore.builder()
                                    .remotePort(8006)
                                    .host(host.asNeeded())
                                    .displayParent(getSelfEntry().ref())
                                    .serviceProtocolType(
                                            ServiceProtocolType.Https.builder().build())
                                    .tunnelToLocalhost(tunnel)
                                    .build()
                    )
                    .ref());

            if (sc.view().findProgram("proxmox-backup-manager").isPresent()) {
                list.add(DataStoreEntry.createNew(
                                "PBS dashboard",
                                FixedServiceStore.builder()
                                        .remotePort(8007)
                                        .host(host.asNeeded())
                                        .displayParent(getSelfEntry().ref())
                                        .serviceProtocolType(
                                                ServiceProtocolType.Https.builder().build())
                                        .tunnelToLocalhost(tunnel)
                                        .build()
                        )
                        .ref());
            }
        }
        return list;
    }

    /**
     * Returns the first child whose store is a FixedServiceGroupStore.
     * ProxmoxStoreProvider.onChildrenRefresh creates such a "Services" group under this entry, so
     * the result is empty until that has run.
     */
    public Optional<DataStoreEntryRef<FixedServiceGroupStore>> getServiceGroup() {
        return DataStorage.get().getStoreChildren(getSelfEntry()).stream()
                .filter(dataStoreEntry -> dataStoreEntry.getStore() instanceof FixedServiceGroupStore)
                .findFirst()
                .map(dataStoreEntry -> dataStoreEntry.ref());
    }

    /**
     * Starts the service's session before asking for its URL. Returns empty, without error, when
     * the group or the 8006 service does not exist yet.
     */
    public Optional<String> prepareDashboardOpen() throws Exception {
        var serviceGroup = getServiceGroup();
        if (serviceGroup.isEmpty()) {
            return Optional.empty();
        }

        var service = DataStorage.get().getStoreChildren(serviceGroup.get().get()).stream()
                .filter(dataStoreEntry -> {
                    if (!(dataStoreEntry.getStore() instanceof FixedServiceStore fixedServiceStore)) {
                        return false;
                    }

                    // Only port 8006 matches, so the PBS service on 8007 is never returned here.
                    return fixedServiceStore.getRemotePort() == 8006;
                })
                .findFirst();
        if (service.isEmpty()) {
            return Optional.empty();
        }

        var serviceStore = (FixedServiceStore) service.get().getStore().asNeeded();
        serviceStore.startSessionIfNeeded();
        return Optional.of(serviceStore.getOpenTargetUrl());
    }

    /**
     * An enterprise install gets the enterprise feature back whether or not it is supported; the
     * caller decides through throwIfUnsupported. Example: usable installs A, B and C with shell
     * children are created in that order. A has index 0 and needs nothing, while B (1) and C (2)
     * need the basic feature. An install missing from the list has index -1 and also needs
     * nothing.
     */
    public Optional<LicensedFeature> checkLicenseRequirement() {
        if (getState().isEnterprise()) {
            return Optional.of(LicenseProvider.get().getFeature("proxmoxEnterprise"));
        }

        var basic = LicenseProvider.get().getFeature("proxmox");
        if (basic.isSupported()) {
            return Optional.empty();
        }

        // Without the feature, only the oldest usable install with shell children is allowed
        var shellStores = DataStorage.get().getStoreEntries().stream()
                .filter(dataStoreEntry -> dataStoreEntry.getValidity().isUsable())
                .filter(dataStoreEntry -> {
                    if (!(dataStoreEntry.getStore() instanceof ProxmoxInstallStore)) {
                        return false;
                    }

                    return DataStorage.get().getStoreChildren(dataStoreEntry).stream()
                            .anyMatch(
                                    entry -> entry.getStore() instanceof ShellStore);
                })
                .sorted(Comparator.comparing(e -> e.getStorageCreationDate()))
                .map(dataStoreEntry -> dataStoreEntry.getStore())
                .toList();
        // indexOf matches through equals, which this Lombok value class bases on its fields.
        if (shellStores.indexOf(this) > 0) {
            return Optional.of(basic);
        }

        return Optional.empty();
    }

    /**
     * Throws through the required feature's throwIfUnsupported, and does nothing when no feature
     * is required.
     */
    public void checkLicenseOrThrow() {
        var req = checkLicenseRequirement();
        req.ifPresent(feat -> feat.throwIfUnsupported());
    }

    @Override
    public void checkComplete() throws Throwable {
        // The checks run in order, so the host's own completeness check never sees a null host or
        // one that is not a shell.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // The try block closes the elevated session after listing. State is written before the
        // guests are listed, so the version and the enterprise flag are kept even if listing
        // fails.
        var sc = getHost().getStore().getOrStartSession();
        var children = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        try (var psc = sc.elevateIfNeeded(ProxmoxHelper.proxmoxElevation()).start()) {
            CommandSupport.isSupported(() -> ProxmoxHelper.isProxmoxHost(psc), "Proxmox pct and qm", host.get());
            var version = ProxmoxHelper.queryVersion(psc);
            // A clustered host is recorded as enterprise, which makes checkLicenseRequirement
            // demand the enterprise feature.
            var enterprise = ProxmoxHelper.isClustered(psc);
            setState(getState().toBuilder()
                    .pveVersion(version)
                    .enterprise(enterprise)
                    .build());
            children.addAll(ProxmoxHelper.listVms(getSelfEntry().ref(), psc));
            children.addAll(ProxmoxHelper.listContainers(getSelfEntry().ref(), psc));
        }
        return children;
    }

    @Override
    public final void enableShowAll() {
        // Sets the same showNonRunning flag that the toggle in ProxmoxStoreProvider reads and
        // writes.
        setState(getState().toBuilder().showNonRunning(true).build());
    }

    /**
     * Persisted state of the install; every change goes through toBuilder, so the other fields are
     * carried over.
     */
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Getter
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static final class State extends DataStoreState {
        private final String pveVersion;
        private final boolean enterprise;
        private final boolean showNonRunning;
    }
}
