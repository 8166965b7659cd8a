/*
 * Holds an immutable snapshot of a VM's last known status that can be deserialized with Jackson
 * and copied through the Lombok builder, which VmStore uses for every update. mergeCopy combines
 * this snapshot with another one field by field, and getTtyState always reports NONE.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.SystemState;
import io.miraria.app.store.DataStoreState;
import io.miraria.app.util.OsType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class VmStoreState extends DataStoreState implements SystemState {

    private final OsType.Any osType;
    private final String osName;
    private final ShellDialect shellDialect;
    private final Boolean running;
    private final Boolean reachable;
    private final Boolean connectable;
    private final String stateString;
    private final String ip;

    @Override
    public DataStoreState mergeCopy(DataStoreState other) {
        // other must be a VmStoreState; any other subtype makes this cast throw a
        // ClassCastException.
        var stc = (VmStoreState) other;
        var b = this.toBuilder();
        mergeBuilder(stc, b);
        return b.build();
    }

    /**
     * Each field is chosen between this value and the other's through useNewer. The method is
     * protected and takes a generic builder, so subclasses can merge their own added fields into
     * the same builder.
     */
    protected void mergeBuilder(VmStoreState other, VmStoreStateBuilder<?, ?> b) {
        b.osType(useNewer(osType, other.getOsType()))
                .osName(useNewer(osName, other.getOsName()))
                .shellDialect(useNewer(shellDialect, other.getShellDialect()))
                .running(useNewer(running, other.getRunning()))
                .reachable(useNewer(reachable, other.getReachable()))
                .connectable(useNewer(connectable, other.getConnectable()))
                .stateString(useNewer(stateString, other.getStateString()))
                .ip(useNewer(ip, other.ip));
    }

    @Override
    public ShellTtyState getTtyState() {
        return ShellTtyState.NONE;
    }
}
