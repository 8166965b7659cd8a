/*
 * Holds a cloud host's state string on top of the shell store state. A merged copy is made by
 * folding a newer state's fields into a builder copied from this one.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.process.ShellStoreState;
import io.miraria.app.ext.DataStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true, buildMethodName = "build")
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class CloudHostStoreState extends ShellStoreState {

    private final String state;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        // Throws ClassCastException if newer is not a CloudHostStoreState or one of its
        // subclasses.
        var n = (CloudHostStoreState) newer;
        var builder = toBuilder();
        mergeBuilder(n, builder);
        return builder
                .state(useNewer(this.state, n.state))
                .build();
    }

    /**
     * Subclasses call this first from their own mergeBuilder, so their builders also get the
     * parent fields and the merged state string.
     */
    protected void mergeBuilder(CloudHostStoreState n, CloudHostStoreStateBuilder<?, ?> builder) {
        super.mergeBuilder(n, builder);
        builder
                .state(useNewer(state, n.getState()));
    }
}
