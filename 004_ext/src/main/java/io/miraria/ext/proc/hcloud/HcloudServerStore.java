/*
 * Models one hcloud server as a fixed child of a context store, keyed by its server id and reached
 * over SSH. Live data comes from the parent context's install store view: refreshState looks the
 * server up by id, copies its addresses and state into the stored state, and can reject a missing
 * or stopped server. start and stop check the "hcloud" license, send the power command through the
 * same view by name, and then refresh without failing. merge and getFixedId let a re-listed server
 * replace this one while keeping a configured identity.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;
import io.miraria.ext.proc.cloud.CloudHostSshState;
import io.miraria.ext.proc.cloud.CloudHostSshStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("hcloudServerStore")
@Getter
@Jacksonized
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class HcloudServerStore extends CloudHostSshStore<HcloudContextStore, CloudHostSshState>
        implements FixedChildStore, NameableStore, HostAddressSwitchStore, StartableStore, StoppableStore {

    private final String id;
    private final String name;

    @Override
    public ShellControlFunction shellFunction() {
        // Attaches the "hcloud" license requirement to the inherited shell function, so opening a
        // shell on this server carries that requirement too.
        return super.shellFunction().withLicenseRequirement(LicenseProvider.get().getFeature("hcloud"));
    }

    @Override
    protected void refreshState(boolean failIfMissing) {
        var view = getParent()
                .getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName());
        var found = view.findServer(getId());
        // A lookup miss throws only when the caller asks for it; otherwise the previous state is
        // left unchanged.
        if (found.isEmpty()) {
            if (failIfMissing) {
                throw ErrorEventFactory.expected(new IllegalStateException("Server with id " + id + " has been removed"));
            }
            return;
        }

        var newState = getState().toBuilder()
                .address(HostAddress.of(
                        found.get().getIpv4(),
                        List.of(found.get().getIpv4(), found.get().getIpv6())))
                .state(found.get().getState())
                .build();
        setState(getState().mergeCopy(newState));

        // The new state is saved before this check, so a stopped server still has its fresh status
        // and addresses recorded even when this call throws.
        if (failIfMissing && !found.get().getState().equals("running")) {
            throw ErrorEventFactory.expected(new IllegalStateException("Server is not running"));
        }
    }

    @Override
    public void checkComplete() throws ValidationException {
        super.checkComplete();

        Validators.nonNull(id);
        Validators.notEmpty(id);

        Validators.nonNull(name);
        Validators.notEmpty(name);
    }

    @Override
    public void start() throws Exception {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        getParent()
                .getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName())
                .powerOn(name);
        // Refreshing with false means that a server missing from the new listing does not turn a
        // completed power call into an error.
        refreshState(false);
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        getParent()
                .getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName())
                .shutdown(name);
        refreshState(false);
    }

    @Override
    public OptionalInt getFixedId() {
        // Derived from the id alone, so the same server keeps one fixed id even when its name
        // changes.
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newStore) {
        var n = (HcloudServerStore) newStore;
        // Takes the incoming name but keeps this store's identity when it is set, falling back to
        // the new store's identity only when this one is null.
        return toBuilder()
                .name(n.name)
                .identity(identity != null ? identity : n.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String hostname) {
        setState(getState().toBuilder()
                .address(getState().getAddress().withValue(hostname))
                .build());
        // The address is changed in place on this store's state, so no replacement store is
        // returned.
        return Optional.empty();
    }
}
