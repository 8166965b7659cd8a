/*
 * Immutable state for cloud hosts: shell store state plus one string, merged field by field.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
public class CloudHostStoreState extends ShellStoreState {

    private final String state;

    @Override
    public DataStoreState mergeCopy(DataStoreState other) {
        // other must be a CloudHostStoreState or the cast throws; a new object is built and this
        // one stays untouched.
        var o = (CloudHostStoreState) other;
        var b = toBuilder();
        mergeBuilder(o, b);
        return b.state(useNewer(state, o.state)).build();
    }
}
