/*
 * Adds the cloud provider's raw state string to the shell state. Merging first runs the shell
 * state merge and then takes the newer state string.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode(callSuper = true)
@SuperBuilder(toBuilder = true)
@Jacksonized
public class CloudHostStoreState extends ShellStoreState {

    public DataStoreState mergeCopy(DataStoreState other) {
        var o = (CloudHostStoreState) other;
        var b = toBuilder();
        mergeBuilder(o, b);
        // mergeBuilder has already chosen the state string, so this call writes the same value
        // again.
        return b.state(useNewer(state, o.state)).build();
    }

    /**
     * Subclasses call this through super, so the state string is merged even when only the
     * subclass merge runs.
     */
    protected void mergeBuilder(CloudHostStoreState o, CloudHostStoreStateBuilder<?, ?> b) {
        super.mergeBuilder(o, b);
        b.state(useNewer(state, o.getState()));
    }

    /**
     * This raw string is mapped to a system state by the SSH provider's toSystemState.
     */
    private final String state;
}
