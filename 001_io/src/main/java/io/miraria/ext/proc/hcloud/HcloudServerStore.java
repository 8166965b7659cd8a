/*
 * Represents one Hetzner Cloud server as an SSH host under a context store. Every cloud call
 * reaches the CLI the same way: parent HcloudContextStore, then its install HcloudInstallStore,
 * then view().forContext with the context name. refreshState looks the server up by id and copies
 * its addresses and state into the stored state. start and stop act by name and then refresh.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.cloud.CloudHostSshStore;
import io.miraria.ext.proc.cloud.CloudHostSshStoreState;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("hcloudServerStore")
public final class HcloudServerStore extends CloudHostSshStore<HcloudContextStore, CloudHostSshStoreState>
        implements FixedChildStore, NameableStore, HostAddressSwitchStore, StartableStore, StoppableStore {

    /**
     * Server id, used for the lookup in refreshState and as the source of the fixed child id.
     */
    private final String id;

    /**
     * Server name, which start and stop pass to the CLI instead of the id.
     */
    private final String name;

    @Override
    public boolean supportsGateway() {
        return true;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        return toBuilder().identity(identity).build();
    }

    @Override
    protected void adaptShellControl(ShellControl sc) {
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("hcloud"));
        // Exceptions raised by the shell pass through the command view's handleAuthError
        // converter.
        sc.withExceptionConverter(((HcloudInstallStore) ((HcloudContextStore) getParent().getStore()).getInstall().getStore()).view()::handleAuthError);
    }

    @Override
    protected void refreshState(boolean first) {
        var view = ((HcloudInstallStore) ((HcloudContextStore) getParent().getStore()).getInstall().getStore()).view();
        var ctx = view.forContext(((HcloudContextStore) getParent().getStore()).getName());

        var s = ctx.findServer(getId());
        // A missing server is an error only on the first refresh; later refreshes leave the
        // previous state untouched.
        if (s.isEmpty()) {
            if (first) {
                throw ErrorEventFactory.expected(new IllegalStateException("Server with id " + id + " has been removed"));
            }
            return;
        }

        // IPv4 is the primary address, and both IPv4 and IPv6 form the list of options.
        var state = ((CloudHostSshStoreState) getState()).toBuilder()
                .address(HostAddress.of(s.get().getIpv4(), List.of(s.get().getIpv4(), s.get().getIpv6())))
                .state(s.get().getState())
                .build();
        setState((CloudHostSshStoreState) getState().mergeCopy(state));

        // This check comes after setState, so the fetched address and state are kept even when the
        // first refresh fails.
        if (first && !s.get().getState().equals("running")) {
            throw ErrorEventFactory.expected(new IllegalStateException("Server is not running"));
        }
    }

    @Override
    public void checkComplete() throws ValidationException {
        super.checkComplete();
        Validators.nonNull(parent);
        Validators.isType(parent, HcloudContextStore.class);
        Validators.nonNull(id);
        Validators.notEmpty(id);
        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    public void start() throws Exception {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        var view = ((HcloudInstallStore) ((HcloudContextStore) getParent().getStore()).getInstall().getStore()).view();
        var ctx = view.forContext(((HcloudContextStore) getParent().getStore()).getName());
        ctx.powerOn(name);
        // With false, refreshState throws neither when the server is gone nor when it is not yet
        // running.
        refreshState(false);
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        var view = ((HcloudInstallStore) ((HcloudContextStore) getParent().getStore()).getInstall().getStore()).view();
        var ctx = view.forContext(((HcloudContextStore) getParent().getStore()).getName());
        ctx.shutdownServer(name);
        refreshState(false);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash of a single id gives 31 + id.hashCode(), so the same server id yields the
        // same fixed id across scans.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        var n = (HcloudServerStore) newStore;
        // Takes the newly scanned name and keeps the current identity when it is set, otherwise
        // the new one; all other fields come from this store.
        return toBuilder().name(n.name).identity(identity != null ? identity : n.identity).build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        setState(((CloudHostSshStoreState) getState()).toBuilder().address(getState().getAddress().withValue(address)).build());
        // Updates the address in place in the stored state and returns empty instead of a new
        // store.
        return Optional.empty();
    }
}
