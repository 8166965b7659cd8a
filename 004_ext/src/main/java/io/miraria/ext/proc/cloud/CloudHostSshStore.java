/*
 * Base type for SSH connections to cloud-hosted machines whose address is known only from
 * refreshed state. It holds the parent cloud store, a gateway, port, identity and SSH flags as
 * final fields, while subclasses supply the builder and refreshState. The host address comes from
 * the state object and falls back to an empty address, so toConfigHost and buildBaseCommand depend
 * on the state being current, and buildBaseCommand refreshes it first. Password, key and user are
 * unwrapped from the identity, with no-secret and no-identity fallbacks.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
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
public abstract class CloudHostSshStore<T extends CloudParentStore, S extends CloudHostSshState> extends SshBaseStore<S>
        implements CloudHostTarget<T, S> {

    protected final DataStoreEntryRef<T> parent;

    protected final DataStoreEntryRef<NetworkTunnelStore> gateway;
    protected final Integer port;
    protected final IdentityValue identity;
    protected final Boolean dontInteractWithSystem;
    protected final Boolean forwardX11;
    protected final Boolean jumpServer;
    protected final String additionalOptions;

    @Override
    @SuppressWarnings("unchecked")
    public Class<S> getStateClass() {
        // The cast goes through the raw Class type because CloudHostSshState.class is not typed as
        // Class<S>. The value returned is the base state class whatever S is.
        return (Class<S>) (Class) CloudHostSshState.class;
    }

    public abstract CloudHostSshStoreBuilder<?, ?, ?, ?> toBuilder();

    protected abstract void refreshState(boolean alreadyStarted);

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Null checks run before identity and gateway methods are called on these fields. Parsing
        // additionalOptions surfaces a malformed options string as an exception, which
        // @SneakyThrows lets escape, before the gateway chain is checked.
        Validators.nonNull(gateway);
        Validators.isType(gateway, NetworkTunnelStore.class);
        Validators.nonNull(port);
        Validators.nonNull(identity);

        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        gateway.checkComplete();
        SshConfig.parse(additionalOptions);

        checkValidGatewayChain();
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    @SneakyThrows
    public SshConfig toConfigHost() {
        var list = new ArrayList<KeyValue>();
        // HostName, Port and User are written first, and the global entries of the extra options
        // are appended after them.
        list.add(new KeyValue("HostName", getHostAddress().get()));
        list.add(new KeyValue("Port", String.valueOf(port)));
        list.add(new KeyValue("User", getUser().retrieveUsername()));
        var o = getAdditionalOptions();
        if (o != null) {
            list.addAll(o.getGlobalEntry().getConfig());
        }
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), list));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // A null flag counts as false, the same as for forwardX11 and jumpServer.
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null && forwardX11;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // A null password in the identity becomes a SecretNoneStrategy, so callers never receive
        // null.
        var password = identity.unwrap().getPassword();
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        var value = ((CloudHostSshState) getState()).getAddress();
        return value != null ? value : HostAddress.empty();
    }

    @Override
    public UsernameStrategy getUser() {
        return identity.unwrap().getUsername();
    }

    @Override
    public int getPort() {
        // A null port falls back to 22, the standard SSH port.
        return port != null ? port : 22;
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() {
        // The state is refreshed first so that the effective host name reflects the machine's
        // current address. The result is "-p", the effective port, and then one quoted "user@host"
        // argument.
        refreshState(true);
        return CommandBuilder.of()
                .add("-p", "" + getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public boolean isJumpServer() {
        return jumpServer != null && jumpServer;
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        SshIdentityStrategy sshIdentity = identity.unwrap().getSshIdentity();
        return sshIdentity != null ? sshIdentity : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    public SshConfig getAdditionalOptions() {
        // The options are parsed again on every call. A null string gives null, which toConfigHost
        // checks before appending entries.
        return additionalOptions != null ? SshConfig.parse(additionalOptions) : null;
    }
}
