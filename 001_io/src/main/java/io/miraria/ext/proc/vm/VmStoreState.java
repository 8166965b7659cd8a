/*
 * Holds an immutable snapshot of a VM's detected OS, shell, IP and running, reachable and
 * connectable flags. Lombok generates the getters, equality and a builder, and the Jacksonized
 * builder is used for JSON deserialisation. mergeCopy builds an updated copy by resolving each
 * field against a newer snapshot.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.SystemState;
import io.miraria.core.OsType;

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
    public DataStoreState mergeCopy(DataStoreState newer) {
        var newerS = (VmStoreState) newer;
        var b = toBuilder();
        mergeBuilder(newerS, b);
        return b.build();
    }

    /**
     * Each field is resolved through useNewer from this and the newer value. The method is
     * protected so subclasses can add their own fields to the same builder.
     */
    protected void mergeBuilder(VmStoreState newer, VmStoreState.VmStoreStateBuilder<?, ?> b) {
        b.osType(useNewer(osType, newer.getOsType()))
                .osName(useNewer(osName, newer.getOsName()))
                .shellDialect(useNewer(shellDialect, newer.getShellDialect()))
                .running(useNewer(running, newer.getRunning()))
                .reachable(useNewer(reachable, newer.getReachable()))
                .connectable(useNewer(connectable, newer.getConnectable()))
                .stateString(useNewer(stateString, newer.getStateString()))
                .ip(useNewer(ip, newer.ip));
    }

    @Override
    public ShellTtyState getTtyState() {
        return ShellTtyState.NONE;
    }
}
