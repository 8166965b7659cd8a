/*
 * Represents one device of a tailnet as an SSH host store whose parent must be a TailnetStore.
 * Refreshing runs TailscaleCommand on the local shell. It switches to the parent's account,
 * updates the parent's active state, and then merges the device's addresses and flags from status
 * output into this store's state. The node id identifies the device and alone determines the fixed
 * child id.
 */
package io.miraria.ext.proc.tailscale;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.store.HostAddressStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.tunnel.SshTunnelHost;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("tailscaleDevice")
@Value
@EqualsAndHashCode(callSuper = true)
public final class TailscaleDeviceStore
        extends CloudHostSshStore<TailnetStore, TailscaleDeviceState>
        implements FixedChildStore, HostAddressStore, NetworkTunnelStore, SelfReferentialStore, HostAddressSwitchStore,
                SshTunnelHost {

    /**
     * Node ID from the status JSON; findDevice matches on it and getFixedId hashes it.
     */
    String id;

    /**
     * Null is treated like true when refreshState checks for SSH.
     */
    Boolean useTailscaleSsh;

    @Override
    public boolean supportsGateway() {
        return false;
    }

    @Override
    protected void refreshState(boolean block) {
        // The account switch comes first so the status read by findDevice belongs to the parent's
        // tailnet. A false result means a login terminal was opened instead, and refresh stops
        // with an expected error.
        var cmd = new TailscaleCommand(LocalShell.getShell());
        var success = cmd.switchAccount(getParent().getStore().getTailnet(), getParent().getStore().getAccount());
        if (!success) {
            throw ErrorEventFactory.expected(new IllegalStateException("Tailscale login is needed"));
        }

        getParent().getStore().updateActiveState();

        var device = cmd.findDevice(this);
        if (device.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Tailscale device not found in tailnet"));
        }

        setState(getState().mergeCopy(device.get()));

        // Only a blocking refresh goes on to require an online device and, unless useTailscaleSsh
        // is false, reported SSH host keys.
        if (block) {
            if (!Boolean.TRUE.equals(getState().getOnline())) {
                throw ErrorEventFactory.expected(new IllegalStateException(
                        "Tailscale device is not online. The device needs to be running and added to the tailnet."));
            }
            var needsSsh = useTailscaleSsh == null || useTailscaleSsh;
            if (needsSsh && !Boolean.TRUE.equals(getState().getSsh())) {
                var ex = new IllegalStateException(
                        "Tailscale SSH is not enabled for this device but required. Either don't use the tailscale SSH auth or add the device to the tailnet with \"tailscale up --ssh\".");
                // The event is preconfigured as expected with a help link before the exception is
                // thrown, so the reported error carries both.
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                        .expected()
                        .link("https://tailscale.com/kb/1193/tailscale-ssh"));
                throw ex;
            }
        }
    }

    @Override
    protected void adaptShellControl(ShellControl shellControl) {}

    @Override
    public Class<TailscaleDeviceState> getStateClass() {
        return TailscaleDeviceState.class;
    }

    /**
     * Requires a complete TailnetStore parent, an id and an identity, and SneakyThrows lets the
     * validators' checked exceptions escape.
     */
    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(parent);
        Validators.isType(parent, TailnetStore.class);
        parent.checkComplete();
        Validators.nonNull(id);
        Validators.nonNull(identity);
    }

    @Override
    public OptionalInt getFixedId() {
        // Hashing only the id gives two stores for the same node the same fixed id, whatever their
        // other fields.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // Keeps every field of this store but takes the other's identity when this one has none.
        // The other store is cast to TailscaleDeviceStore, so any other type throws
        // ClassCastException.
        return ((TailscaleDeviceStoreBuilder<?, ?>) toBuilder())
                .identity(identity != null ? identity : ((TailscaleDeviceStore) other).identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        // We change the address temporarily instead of creating a new store
        setState(getState()
                .toBuilder()
                .address(getState().getAddress().withValue(newAddress))
                .build());
        return Optional.empty();
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue value) {
        // Returns a copy carrying the new identity, and this store keeps its own.
        return toBuilder().identity(value).build();
    }
}
