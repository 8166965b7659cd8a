/*
 * Models a libvirt installation on a shell host and builds its fixed children, one hypervisor
 * store per connection URI. Listing opens the host's shell session and asks virsh for its default
 * URI. It then probes the qemu system, qemu session and OpenVZ URIs that differ from the default,
 * and finally considers the default URI itself. After the children are built, it checks that the
 * virsh executable is available and stores the reported version in the persistent state, which the
 * install provider displays.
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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("virshInstall")
@SuperBuilder
@Jacksonized
@Value
public class VirshInstallStore
    implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<VirshInstallStore.State> {

    /**
     * Shell entry that virsh runs on; checkComplete requires it, and the provider uses it as the
     * display parent.
     */
    DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // Completeness needs a non-null host of type ShellStore, and the host must itself pass its
        // own completeness check.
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
        // One session and one VirshCli serve every virsh query in this listing, including the
        // default URI, availability and version lookups.
        var sc = getHost().getStore().getOrStartSession();
        var cli = new VirshCli(sc);
        var systemEntries = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        var defaultUri = cli.getDefaultUri();

        // URIs equal to the default are skipped in these probes so they are not listed twice; the
        // default gets its own entry at the end.
        if (!defaultUri.equals("qemu:///system")) {
            var store = VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("qemu:///system").build();
            if (!store.listChildren().isEmpty()) {
                var systemBuilder =
                        DataStoreEntry.createNew("System domains", store).ref();
                systemEntries.add(systemBuilder);
            }
        }

        if (!defaultUri.equals("qemu:///session")) {
            var store = VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("qemu:///session").build();
            if (store.checkHasChildren()) {
                var builder =
                        DataStoreEntry.createNew("User domains", store).ref();
                systemEntries.add(builder);
            }
        }

        if (!defaultUri.equals("openvz:///system")) {
            var store = VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri("openvz:///system").build();
            if (store.checkHasChildren()) {
                var builder =
                        DataStoreEntry.createNew("OpenVZ domains", store).ref();
                systemEntries.add(builder);
            }
        }

        var store =
                VirshHypervisorStore.builder().install(getSelfEntry().ref()).uri(defaultUri).build();
        if (systemEntries.isEmpty() || store.checkHasChildren()) {
            var builder = DataStoreEntry.createNew("Default domains", store).ref();
            systemEntries.add(builder);
        }

        // The executable check runs against the host entry after the child stores are built.
        CommandSupport.isSupported(cli::isAvailable, "Virsh executable", host.get());

        var version = cli.getVersion();
        // toBuilder copies the current state, so only the version changes and the other state
        // fields are kept.
        setState(
                getState().toBuilder().version(version).build());
        return systemEntries;
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {

        /**
         * Version text reported by virsh, shown by the install provider as the entry's information
         * string.
         */
        String version;
    }
}
