/*
 * Represents one hcloud server as an SSH host entry under an HcloudContextStore parent, identified
 * by an id and a name. Refresh, start and stop all go from the parent context to its install store
 * and then to a command view bound to the context's name. refreshState looks the server up by id
 * and merges its addresses and state into the stored state. start and stop send power commands by
 * name and then refresh, and stop keeps polling until the server reports off.
 */
package io.miraria.ext.proc.hcloud;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.ext.ValidationException;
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
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("hcloudServerStore")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class HcloudServerStore extends CloudHostSshStore<HcloudContextStore, CloudHostSshStoreState>
        implements FixedChildStore, NameableStore, HostAddressSwitchStore, StartableStore, StoppableStore {

    /**
     * The id is used for lookups and for the fixed child id, while the name is what the power and
     * metrics commands receive.
     */
    String id;
    String name;

    @Override
    public boolean supportsGateway() {
        return true;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue id) {
        return toBuilder().identity(id).build();
    }

    @Override
    protected void adaptShellControl(ShellControl sc) {
        // Every shell session for this host requires the hcloud license feature and converts its
        // errors through the install view's auth error handler.
        sc.requireLicensedFeature(LicenseProvider.get().getFeature("hcloud"));
        sc.withExceptionConverter(
                getParent().getStore().getInstall().getStore().view()::handleAuthError);
    }

    @Override
    protected void refreshState(boolean propagateError) {
        var view = getParent().getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName());
        var server = view.findServer(id);
        // A missing id means the server no longer exists in the context, so this fails with an
        // expected error whatever propagateError is.
        if (server.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Server with id " + id + " has been removed"));
        }

        // IPv4 becomes the address value, and IPv4 and IPv6 are both listed as options.
        var newState = getState().toBuilder()
                .address(HostAddress.of(
                        server.get().getIpv4(), List.of(server.get().getIpv4(), server.get().getIpv6())))
                .state(server.get().getState())
                .build();
        setState(getState().mergeCopy(newState));

        // The new state is saved before this check, so callers see it even when the check throws
        // for a server that is not running.
        if (propagateError && !server.get().getState().equals("running")) {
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

        var view = getParent().getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName());
        view.powerOn(name);
        // Refreshing after a one-second pause lets the new power state show up. Passing false
        // keeps this from throwing just because the server is not running yet.
        ThreadHelper.sleep(1000);
        refreshState(false);
    }

    @Override
    public void stop() throws Exception {
        LicenseProvider.get().getFeature("hcloud").throwIfUnsupported();

        stopSessionIfNeeded();

        var view = getParent().getStore()
                .getInstall()
                .getStore()
                .view()
                .forContext(getParent().getStore().getName());
        view.shutdown(name);
        // Polls up to 20 times with two-second pauses, which is about 40 seconds at most. The loop
        // stops early once the state reads "off" and returns without error if it never does.
        for (int i = 0; i < 20; i++) {
            refreshState(false);
            var off = "off".equals(getState().getState());
            if (off) {
                break;
            }
            ThreadHelper.sleep(2000);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Use just the id as the fixed id
        return OptionalInt.of(Objects.hash(id));
    }

    @Override
    public FixedChildStore merge(FixedChildStore other) {
        // We ignore the fetched address here
        // That one is always re-fetched
        var o = (HcloudServerStore) other;
        // The name comes from the freshly fetched store, and this store's identity is kept unless
        // it is null. The id stays the same as this store's.
        return toBuilder()
                .name(o.name)
                .identity(identity != null ? identity : o.identity)
                .build();
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String hostname) {
        // The hostname is written into the state's address in place, and the empty result means no
        // replacement store is made.
        setState(getState().toBuilder()
                .address(getState().getAddress().withValue(hostname))
                .build());
        return Optional.empty();
    }
}
