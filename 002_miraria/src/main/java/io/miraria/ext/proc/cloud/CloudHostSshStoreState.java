/*
 * Adds a host address to the cloud host state and merges a newer state into a copy of this one,
 * built with Lombok's toBuilder chain.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.HostAddress;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(
        toBuilder = true,
        buildMethodName = "build")
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class CloudHostSshStoreState extends CloudHostStoreState {

    private final HostAddress address;

    @Override
    public CloudHostSshStoreState mergeCopy(DataStoreState newer) {
        var n = (CloudHostSshStoreState) newer;
        var builder = toBuilder();
        mergeBuilder(n, builder);
        return builder.build();
    }

    protected void mergeBuilder(CloudHostSshStoreState n, CloudHostSshStoreStateBuilder<?, ?> builder) {
        super.mergeBuilder(n, builder);
        // When both sides have an address, the two are combined with mergeWithIndex. Otherwise
        // useNewer picks between them, and one of them may be null.
        builder.address(
                this.address != null && n.address != null
                        ? this.address.mergeWithIndex(n.address)
                        : useNewer(this.address, n.address));
    }
}
