/*
 * Represents one libvirt connection URI on the host of a virsh install, and lists the domains
 * behind that URI as child entries. `commandView`, `listChildren` and `checkHasChildren` each
 * resolve the host through the install ref, get or start that host's shell session, and scope a
 * `VirshCommandView` to `uri`. `listChildren` turns each listed domain into a new
 * `VirshDomainStore` entry whose persistent VM state comes from the reported state string.
 * `checkHasChildren` only tests whether the listing is non-empty. The nested `State` holds a
 * `showNonRunning` flag.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("virshHypervisor")
@Getter
@EqualsAndHashCode
@ToString
@SuperBuilder
@Jacksonized
public final class VirshHypervisorStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<VirshHypervisorStore.State> {

    private final DataStoreEntryRef<VirshInstallStore> install;

    private final String uri;

    public VirshHypervisorStore(DataStoreEntryRef<VirshInstallStore> install, String uri) {
        this.install = install;
        this.uri = uri;
    }

    @Override
    public OptionalInt getFixedId() {
        // The id is derived from the URI alone, so two hypervisor stores with the same URI under
        // different installs get the same fixed id.
        return OptionalInt.of(Objects.hash(uri));
    }

    @SneakyThrows
    public VirshCommandView.Uri commandView() {
        var host = install.getStore().getHost().getStore();
        return new VirshCommandView(host.getOrStartSession()).forUri(uri);
    }

    @Override
    public void checkComplete() throws Throwable {
        // The install is checked for null and type before its own completeness check, which then
        // recurses into the host ref; the URI is checked last.
        Validators.nonNull(install);
        Validators.isType(install, VirshInstallStore.class);
        install.checkComplete();
        Validators.nonNull(uri);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var host = install.getStore().getHost().getStore();
        var command = new VirshCommandView(host.getOrStartSession()).forUri(uri);
        // This passes `true` to `listDomains`, while `checkHasChildren` passes `false`, so the two
        // can see different domain sets.
        return command.listDomains(true).stream()
                .map(domain -> {
                    // Each domain points back at this store's own entry, so this store must
                    // already belong to an entry; port 22 is fixed for every domain.
                    var domainStore = VirshDomainStore.builder()
                            .hypervisor(getSelfEntry().ref())
                            .name(domain.getName())
                            .port(22)
                            .build();
                    var entry = DataStoreEntry.createNew(domain.getName(), domainStore);
                    entry.setStorePersistentState(VmStoreState.builder()
                            .stateString(domain.getState())
                            .running(domain.getState().equals("running"))
                            .build());
                    // Every mapping yields a present Optional, so the following flatMap keeps all
                    // domains.
                    return Optional.of(entry.<VirshDomainStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    public boolean checkHasChildren() throws Exception {
        var host = install.getStore().getHost().getStore();
        var command = new VirshCommandView(host.getOrStartSession()).forUri(uri);
        return !command.listDomains(false).isEmpty();
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class State extends DataStoreState {

        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState s) {
            var n = (State) s;
            return toBuilder().showNonRunning(n.showNonRunning).build();
        }
    }
}
