/*
 * Describes an abstract Proxmox guest store, reached over SSH, that carries a reference to its
 * Proxmox install, a numeric vmid and a name. The vmid serves as the store's fixed id. The
 * hypervisor host is read from the install's store. Lombok generates the builders, getters,
 * equality and toString, including the superclass fields.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.vm.VmSshStore;
import io.miraria.ext.proc.vm.VmStoreState;

import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Getter
public abstract class ProxmoxGuestStore<T extends VmStoreState>
        extends VmSshStore<T>
        implements FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    /**
     * Reference to the owning install. It may be null, and getHypervisorHost handles that case.
     */
    protected final DataStoreEntryRef<ProxmoxInstallStore> install;

    protected final int vmid;

    protected final String name;

    @Override
    public final OptionalInt getFixedId() {
        // The fixed id is always present and always equal to the vmid, so two guests with the same
        // vmid share an id.
        return OptionalInt.of(getVmid());
    }

    @Override
    public DataStoreEntryRef<ShellStore> getHypervisorHost() {
        // A null install gives a null host rather than an exception.
        return install != null ? install.getStore().getHost() : null;
    }
}
