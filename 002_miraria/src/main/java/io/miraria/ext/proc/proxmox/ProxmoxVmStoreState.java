/*
 * Adds a VNC display number to the VM store state and carries it through merges alongside the base
 * fields.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStoreState;
import io.miraria.ext.proc.vm.VmStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class ProxmoxVmStoreState extends VmStoreState {

    private final Integer vncDisplay;

    @Override
    public DataStoreState mergeCopy(DataStoreState state) {
        var other = (ProxmoxVmStoreState) state;
        var builder = toBuilder();
        mergeBuilder(other, builder);
        // After the base merge, the display is always set from the other state. A null there
        // clears the display this state held.
        return builder.vncDisplay(other.vncDisplay).build();
    }
}
