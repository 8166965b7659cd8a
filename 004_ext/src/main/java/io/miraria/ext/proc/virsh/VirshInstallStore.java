/*
 * Represents a libvirt installation on a shell host and discovers which connection URIs on it have
 * domains. `listChildren` gets or starts the host session and reads the default URI. It then
 * probes three fixed URIs with fresh `VirshHypervisorStore` instances, and adds each one with
 * domains as a new child entry. The default URI is added last. After discovery it checks the virsh
 * executable and stores the reported version in `State`. The host ref is the only configuration,
 * and `checkComplete` validates it.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("virshInstall")
@Getter
@EqualsAndHashCode
@ToString
@SuperBuilder
@Jacksonized
public final class VirshInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<VirshInstallStore.State> {

    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // The host is checked for null and type before its own completeness check is called on it.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // This session serves only the default-URI lookup, the executable check and the version
        // query; each probe store below resolves the session again through its install ref.
        var sc = host.getStore().getOrStartSession();
        var command = new VirshCommandView(sc);
        var refs = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // Probe the well-known connection URIs besides the default one
        var uri = command.getUri();
        // The default URI is skipped here and only added by the check below. This probe does a
        // full domain listing, unlike the other two.
        if (!uri.equals("qemu:///system")) {
            // The probe stores refer to this store's own entry, so this store must already belong
            // to an entry.
            var vm =
                    VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("qemu:///system").build();
            // Child entries built by this listing are used only for the emptiness test and are
            // then discarded.
            if (!vm.listChildren().isEmpty()) {
                var e = DataStoreEntry.createNew("System domains", vm);
                refs.add(e.ref());
            }
        }
        if (!uri.equals("qemu:///session")) {
            var vm =
                    VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("qemu:///session").build();
            if (vm.checkHasChildren()) {
                var e = DataStoreEntry.createNew("User domains", vm);
                refs.add(e.ref());
            }
        }
        if (!uri.equals("openvz:///system")) {
            var openvz =
                    VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("openvz:///system").build();
            if (openvz.checkHasChildren()) {
                var e = DataStoreEntry.createNew("OpenVZ domains", openvz);
                refs.add(e.ref());
            }
        }
        // The default URI is added when it has domains, and also when no probed URI has domains, so
        // the install always has at least one child.
        var vm = VirshHypervisorStore.builder()
                .install(getSelfEntry().ref())
                .uri(uri)
                .build();
        if (refs.isEmpty() || vm.checkHasChildren()) {
            var e = DataStoreEntry.createNew("Default domains", vm);
            refs.add(e.ref());
        }
        // This check and the version query run only after every probe returns; an exception from
        // any probe skips them and leaves the stored version unchanged.
        CommandSupport.isSupported(command::checkInstalled, "Virsh executable", host.get());
        var out = command.getVirshVersion();
        // `toBuilder` keeps any other state fields and replaces only the version.
        setState(getState().toBuilder().version(out).build());
        return refs;
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        /**
         * Holds the output of `getVirshVersion` as returned.
         */
        private final String version;
    }
}
