/*
 * Immutable parsed fields of a switch port, built through a Jackson-compatible builder.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.ext.DataStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class SwitchPortState extends DataStoreState {

    private final String customName;
    private final String status;
    private final String vlan;
    private final String speed;

    /**
     * Builds a new state from the other state's four fields only, taking nothing from this one. A
     * ClassCastException is thrown if other is a different state type.
     */
    @Override
    public DataStoreState mergeCopy(DataStoreState other) {
        SwitchPortState o = (SwitchPortState) other;
        return builder()
                .customName(o.customName)
                .status(o.status)
                .vlan(o.vlan)
                .speed(o.speed)
                .build();
    }
}
