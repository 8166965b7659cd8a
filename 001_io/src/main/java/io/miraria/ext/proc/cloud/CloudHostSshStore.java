/*
 * An abstract SSH connection store for a host that belongs to a cloud parent store, whose address
 * lives in a separate state object that subclasses fill through refreshState. Settings are
 * nullable builder fields, and the getters turn null into defaults: port 22, no password, no SSH
 * identity, no user and false flags. Connecting refreshes the state first: buildBaseCommand
 * refreshes when no gateway tunnel session is used, and startGatewayTunnelIfNeeded refreshes when
 * one is, so either path reads a current address. The additional options text is parsed into an
 * SshConfig on each read, and its global entry is merged into the generated config host.
 */
package io.miraria.ext.proc.cloud;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshConfig;

import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class CloudHostSshStore<T extends CloudStore, S extends CloudHostSshStoreState> extends SshBaseStore<S> implements CloudChildStore<T, S> {

    protected final DataStoreEntryRef<T> parent;
    protected final DataStoreEntryRef<NetworkTunnelStore> gateway;
    protected final Boolean useGatewayWithProxyJump;
    protected final Integer port;
    protected final IdentityValue identity;
    protected final Boolean dontInteractWithSystem;
    protected final Boolean forwardX11;
    protected final String additionalOptions;
    protected final Boolean disableShellInitTimeout;

    public abstract boolean supportsGateway();

    @Override
    public DataStore withUpdatedPrincipals() {
        // Copies every field through the builder and replaces only the identity with its
        // principal-updated form, so a null identity stays null.
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        if (useGatewayWithProxyJump != null && useGatewayWithProxyJump) {
            return true;
        }
        return false;
    }

    @Override
    public Class<S> getStateClass() {
        // The double cast through the raw Class type is needed because
        // CloudHostSshStoreState.class is not typed as Class<S>; the base state class is returned
        // whatever S is.
        return (Class<S>) (Class) CloudHostSshStoreState.class;
    }

    public abstract CloudHostSshStoreBuilder<?, ?, ?, ?> toBuilder();

    protected abstract void refreshState(boolean refresh) throws JsonProcessingException;

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Gateway, port and identity must be present before the identity and gateway entry are
        // asked to check themselves, since those calls dereference the fields.
        Validators.nonNull(gateway);
        Validators.isType(gateway, NetworkTunnelStore.class);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        gateway.checkComplete();

        // Additional options may carry global settings but at most one config entry, so text with
        // two Host sections fails validation.
        var parsed = SshConfig.parse(additionalOptions);
        if (parsed.getConfigEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }

        // The gateway chain check runs last, once every field it may need is known to be present.
        checkValidGatewayChain();
    }

    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    @SneakyThrows
    public SshConfig toConfigHost() {
        var c = new ArrayList<KeyValue>();
        // HostName comes from the state address through getHostAddress, while Port uses the raw
        // field, which checkComplete requires to be non-null.
        c.add(new KeyValue("HostName", getHostAddress().get()));
        c.add(new KeyValue("Port", String.valueOf(port)));
        c.add(new KeyValue("User", getUser().retrieveUsername()));
        var model = getAdditionalOptions();
        if (model != null) {
            // Only the global entry of the additional options is appended after the three fixed
            // keys, under the host name given by distinctConfigHostName.
            c.addAll(model.getGlobalEntry().getConfig());
        }

        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), c));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        if (dontInteractWithSystem != null) {
            return dontInteractWithSystem;
        }
        return false;
    }

    @Override
    protected boolean hasX11Forward() {
        if (forwardX11 != null && forwardX11) {
            return true;
        }
        return false;
    }

    @Override
    public ShellControlFunction shellFunction() {
        var base = super.shellFunction();
        // Wraps the inherited function so that every shell control it creates is adapted by the
        // subclass before it is returned.
        return new ShellControlFunction() {

            private CloudHostSshStore store = CloudHostSshStore.this;

            @Override
            public ShellControl control() throws Exception {
                var sc = base.control();
                store.adaptShellControl(sc);
                return sc;
            }
        };
    }

    protected abstract void adaptShellControl(ShellControl sc);

    @Override
    public SecretRetrievalStrategy getPassword() {
        if (identity == null) {
            return new SecretNoneStrategy();
        }

        var s = identity.unwrap().getPassword();
        if (s != null) {
            return s;
        }

        return new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // Without gateway support the local store's reference is used as the gateway, whatever the
        // gateway field holds.
        return supportsGateway() ? gateway : DataStorage.get().local().ref();
    }

    @Override
    public void refreshHostAddressOrThrow() throws JsonProcessingException {
        refreshState(true);
    }

    @Override
    public HostAddress getHostAddress() {
        // When hasSelfEntry is false, the address is read from the state of the store in the
        // matching stored entry if one is found; otherwise this store's own state is used.
        if (!hasSelfEntry()) {
            var e = DataStorage.get().getStoreEntryIfPresent(this, false);
            if (e.isPresent()) {
                var s = (CloudHostSshStore<?, ?>) e.get().getStore();
                return s.getState().getAddress();
            }
        }

        var addr = getState().getAddress();
        if (addr != null) {
            return addr;
        }

        // Callers get an empty address rather than null when the state has none yet.
        return HostAddress.empty();
    }

    @Override
    @SneakyThrows
    public void startGatewayTunnelIfNeeded() {
        // Refreshes only when a gateway tunnel session is used; buildBaseCommand refreshes in the
        // other case, so exactly one of the two paths does it.
        if (usesGatewayTunnelSession()) {
            refreshState(true);
        }

        super.startGatewayTunnelIfNeeded();
    }

    @Override
    public UsernameStrategy getUser() {
        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        if (port != null) {
            return port;
        }

        return 22;
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() {
        if (!usesGatewayTunnelSession()) {
            refreshState(true);
        }

        var cmd = CommandBuilder.of()
                .add("-p", "" + getEffectivePort())
                .addQuoted(getUser().getFixedUsername().map(u -> u + "@").orElse("") + getEffectiveHostName());
        return cmd;
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        var g = identity != null ? identity.unwrap().getSshIdentity() : null;
        if (g != null) {
            return g;
        }

        return new NoIdentityStrategy();
    }

    @Override
    public boolean disableShellInitTimeout() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(disableShellInitTimeout);
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    public SshConfig getAdditionalOptions() {
        // Parsed again on every call, and null when no options text is set.
        return additionalOptions != null ? SshConfig.parse(additionalOptions) : null;
    }
}
