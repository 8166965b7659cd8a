/*
 * Common contract for Proxmox guests addressed by a vmid. It combines the fixed-child, nameable,
 * start, stop and pause capabilities and uses the vmid as the fixed child id.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.OptionalInt;

public interface VmidStore extends FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    int getVmid();

    /**
     * The fixed id is always present and equals the vmid, for example 101 gives
     * OptionalInt.of(101).
     */
    @Override
    default OptionalInt getFixedId() {
        return OptionalInt.of(getVmid());
    }
}
