/*
 * Holds the reported status of a Tailscale device: whether Tailscale SSH is on, whether it is
 * online, and whether it is an exit node, each nullable, on top of the cloud SSH host state.
 * mergeCopy merges the superclass fields first, then picks each flag through useNewer.
 */
package io.miraria.ext.proc.tailscale;

import io.miraria.app.ext.DataStoreState;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode(callSuper = true)
@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
public class TailscaleDeviceState extends CloudHostSshStoreState {

    private final Boolean ssh;
    private final Boolean online;
    private final Boolean exitNode;

    @Override
    public TailscaleDeviceState mergeCopy(DataStoreState other) {
        // The other state must be a TailscaleDeviceState, or this cast throws ClassCastException.
        var n = (TailscaleDeviceState) other;
        var b = toBuilder();
        mergeBuilder(n, b);
        return b.build();
    }

    protected void mergeBuilder(TailscaleDeviceState state, TailscaleDeviceStateBuilder<?, ?> b) {
        super.mergeBuilder(state, b);
        b.online(useNewer(online, state.online));
        b.exitNode(useNewer(exitNode, state.exitNode));
        b.ssh(useNewer(ssh, state.ssh));
    }
}
