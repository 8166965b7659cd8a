/*
 * Extends the cloud host state with the host address seen for the machine. Merging combines the
 * addresses when both states have one; otherwise the newer value is taken.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.HostAddress;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode(callSuper = true)
@SuperBuilder(toBuilder = true)
@Jacksonized
public class CloudHostSshStoreState extends CloudHostStoreState {

    /**
     * The other state must be of this type, or the cast throws.
     */
    public DataStoreState mergeCopy(DataStoreState other) {
        var o = (CloudHostSshStoreState) other;
        var b = toBuilder();
        mergeBuilder(o, b);
        return b.build();
    }

    protected void mergeBuilder(CloudHostSshStoreState o, CloudHostSshStoreStateBuilder<?, ?> b) {
        super.mergeBuilder(o, b);
        // When both addresses exist they are combined with mergeWithIndex; if either is missing,
        // useNewer picks between them.
        b.address(address != null && o.address != null ? address.mergeWithIndex(o.address) : useNewer(address, o.address));
    }

    private final HostAddress address;
}
