/*
 * Models one libvirt connection URI that is reached through a virsh installation, and lists the
 * domains on that URI as child entries. Every virsh call is built the same way: the install
 * reference leads to its host shell store, that store's session is opened or reused, and the
 * session is wrapped in VirshCli and bound to this store's uri. The persisted VirshHypervisorState
 * holds only the showNonRunning flag, which enableShowAll switches on.
 */
package io.miraria.ext.proc.virsh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.store.FixedChildStore;
import io.miraria.app.store.FixedHierarchyStore;
import io.miraria.app.store.InternalCacheDataStore;
import io.miraria.app.store.SelfReferentialStore;
import io.miraria.app.store.StatefulDataStore;
import io.miraria.app.util.Validators;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("virshHypervisor")
public final class VirshHypervisorStore
        implements FixedChildStore,
                FixedHierarchyStore,
                InternalCacheDataStore,
                SelfReferentialStore,
                StatefulDataStore<VirshHypervisorStore.VirshHypervisorState> {

    @Override
    public final void enableShowAll() {
        // The state is replaced rather than mutated: toBuilder copies the current state,
        // showNonRunning is set to true, and setState stores the new object.
        setState(((VirshHypervisorState) this.getState()).toBuilder()
                .showNonRunning(true)
                .build());
    }

    /**
     * Parent install entry. getDependencies reports it, and every virsh call reaches its host
     * through it.
     */
    private DataStoreEntryRef<VirshInstallStore> install;

    private String uri;

    @Override
    public final List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(this.install);
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: install must be set and hold a VirshInstallStore, then the install
        // must itself be complete, and only after that is uri checked.
        Validators.nonNull(install);
        Validators.isType(install, VirshInstallStore.class);
        this.install.checkComplete();
        Validators.nonNull(uri);
    }


    /**
     * SneakyThrows lets checked exceptions from opening the host session escape, although the
     * method declares none.
     */
    @SneakyThrows
    public final VirshCli.VirshCommands commandView() {
        return new VirshCli(this.getInstall().getStore().getHost().getStore().getOrStartSession())
                .forUri(this.uri);
    }

    @Override
    public final OptionalInt getFixedId() {
        // The id depends only on uri. Objects.hash with one argument yields 31 plus the string's
        // hash, so two hypervisors with the same URI get the same id.
        return OptionalInt.of(Objects.hash(this.uri));
    }

    public final boolean checkHasChildren() throws Exception {
        // Returns true when listDomains(false) on this URI returns at least one domain. Unlike
        // listChildren, it builds no entries.
        return !(new VirshCli(this.getInstall()
                        .getStore()
                        .getHost()
                        .getStore()
                        .getOrStartSession())
                .forUri(this.uri)
                .listDomains(false)
                .isEmpty());
    }


    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren()
            throws Exception {
        VirshCli.VirshCommands virshCommands =
                new VirshCli(this.getInstall()
                        .getStore()
                        .getHost()
                        .getStore()
                        .getOrStartSession())
                        .forUri(this.uri);
        // Passes true to listDomains, unlike checkHasChildren. Each domain maps to exactly one
        // present Optional, so the result holds one entry per listed domain.
        return virshCommands.listDomains(true).stream()
                .map((domain) -> {
                    // The child store points back at this hypervisor's own entry, is named after
                    // the domain, and is fixed to port 22.
                    var domainStore = VirshDomainStore.builder()
                            .hypervisor(this.getSelfEntry().ref())
                            .name(domain.getName())
                            .port(22)
                            .build();
                    var entry = DataStoreEntry.createNew(domain.getName(), domainStore);
                    // The VM state copies the virsh state text. running is true only on an exact
                    // match with "running", so a domain reported as "shut off" is stored as not
                    // running.
                    entry.setStorePersistentState(VmStoreState.builder()
                            .stateString(domain.getState())
                            .running(domain.getState().equals("running"))
                            .build());
                    return Optional.<DataStoreEntryRef<? extends FixedChildStore>>of(entry.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static final class VirshHypervisorState extends DataStoreState {
        private final boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState state) {
            return this.toBuilder().showNonRunning(this.showNonRunning).build();
        }

    }
}
