/*
 * Represents a virsh installation on a shell host and finds out which libvirt connection URIs on
 * it have domains. listChildren opens the host session and probes the system, session and OpenVZ
 * URIs that differ from virsh's default URI, then considers the default URI. Each URI that is kept
 * becomes a VirshHypervisorStore child that refers back to this install. After discovery, it
 * checks that the virsh executable is supported and stores the queried version in
 * VirshInstallState, which the provider shows as a badge.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.ShellStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("virshInstall")
public final class VirshInstallStore
        implements FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<VirshInstallStore.VirshInstallState> {

    /**
     * Shell host whose session runs every virsh command. It is also the only dependency.
     */
    private DataStoreEntryRef<ShellStore> host;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(this.host);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        this.host.checkComplete();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var sh = this.getHost().getStore().getOrStartSession();
        var virsh = new VirshCli(sh);
        var children = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // The three probes below skip the default URI, so it is never added twice. It is handled
        // last under its own label.
        var defaultUri = virsh.getDefaultUri();

        if (!defaultUri.equals("qemu:///system")) {
            var escStore = VirshHypervisorStore.builder()
                    .install(this.getSelfEntry().ref())
                    .uri("qemu:///system")
                    .build();
            // The system URI is probed with the hypervisor's full listChildren, which builds child
            // entries. The other two probes use checkHasChildren instead.
            if (!escStore.listChildren().isEmpty()) {
                children.add(DataStoreEntry.createNew("System domains", escStore).ref());
            }
        }

        if (!defaultUri.equals("qemu:///session")) {
            var sessionStore = VirshHypervisorStore.builder()
                    .install(this.getSelfEntry().ref())
                    .uri("qemu:///session")
                    .build();
            if (sessionStore.checkHasChildren()) {
                children.add(DataStoreEntry.createNew("User domains", sessionStore).ref());
            }
        }

        if (!defaultUri.equals("openvz:///system")) {
            var openVzStore = VirshHypervisorStore.builder()
                    .install(this.getSelfEntry().ref())
                    .uri("openvz:///system")
                    .build();
            if (openVzStore.checkHasChildren()) {
                children.add(DataStoreEntry.createNew("OpenVZ domains", openVzStore).ref());
            }
        }

        // Add the default connection URI when it has domains, or when no other hypervisor was added
        var defaultStore = VirshHypervisorStore.builder()
                .install(this.getSelfEntry().ref())
                .uri(defaultUri)
                .build();
        if (children.isEmpty() || defaultStore.checkHasChildren()) {
            children.add(DataStoreEntry.createNew("Default domains", defaultStore).ref());
        }

        // The support check and the version query run only after discovery; an exception from any
        // earlier step leaves the stored version unchanged.
        CommandSupport.isSupported(virsh::isSupported, "Virsh executable", host.get());

        var version = virsh.queryVersion();
        setState(((VirshInstallState) getState()).toBuilder().version(version).build());
        return children;
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static final class VirshInstallState extends DataStoreState {

        private final String version;
    }
}
