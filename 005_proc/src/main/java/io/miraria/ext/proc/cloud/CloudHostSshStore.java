/*
 * An immutable SSH store for a host inside a cloud store. Its address lives in the mutable state
 * S, which subclasses refresh in refreshState. The fields hold user settings and the getters add
 * defaults: port 22, false flags, and none strategies for a missing password or key.
 * buildBaseCommand refreshes the state first so the user@host target is current. toConfigHost
 * turns the same data into an SSH config entry.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoneStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ssh.SshBaseStore;
import io.miraria.ext.proc.ssh.SshConfigHost;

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
public abstract class CloudHostSshStore<T extends CloudHostStore, S extends CloudHostState> extends SshBaseStore<S>
        implements CloudChildStore<T, S> {

    protected final DataStoreEntryRef<T> parent;

    protected final DataStoreEntryRef<ShellStore> gateway;

    protected final Integer port;

    protected final IdentityValue identity;

    protected final Boolean dontInteractWithSystem;

    protected final Boolean forwardX11;

    protected final Boolean jumpServer;

    protected final String additionalOptions;

    @Override
    public Class<S> getStateClass() {
        // Always returns the base CloudHostState class whatever S is; the cast is unchecked.
        return (Class<S>) CloudHostState.class;
    }

    /**
     * Abstract so each subclass hands back its own builder, which the provider's dialog uses for
     * rebuilding.
     */
    public abstract CloudHostSshStoreBuilder<?, ?, ?, ?> toBuilder();

    protected abstract void refreshState(boolean create);

    @Override
    @SneakyThrows
    public void checkComplete() throws ValidationException {
        // Null checks come before the calls that dereference gateway and identity.
        Validators.nonNull(gateway);
        Validators.isType(gateway, ShellStore.class);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        gateway.checkComplete();
        // Parsing here makes malformed option text fail validation; @SneakyThrows passes on any
        // checked exception it raises.
        SshConfigHost.parse(additionalOptions);
        checkValidGatewayChain();
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    @SneakyThrows
    public SshConfigHost toConfigHost() {
        var list = new ArrayList<KeyValue>();
        list.add(new KeyValue("HostName", getHostAddress().get()));
        // Uses the raw field; checkComplete requires it to be non-null.
        list.add(new KeyValue("Port", String.valueOf(port)));
        list.add(new KeyValue("User", getUser().retrieveUsername()));

        var o = getAdditionalOptions();
        if (o != null) {
            // Custom options are appended after HostName, Port and User.
            list.addAll(o.getConfig().getValues());
        }

        var config = new SshConfigHost.ConfigOption(distinctConfigHostName(), list);
        return new SshConfigHost(config);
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
    public SecretRetrievalStrategy getPassword() {
        var pw = identity.unwrap().getPassword();
        return pw != null ? pw : new SecretRetrievalStrategy.None();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        // A state without an address yields HostAddress.empty() instead of null.
        var add = getState().getAddress();
        return add != null ? add : HostAddress.empty();
    }

    @Override
    public UsernameStrategy getUser() {
        return identity.unwrap().getUsername();
    }

    @Override
    public int getPort() {
        return port != null ? port : 22;
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() {
        refreshState(true);
        return CommandBuilder.of().addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName())
                .add("-p", "" + getEffectivePort());
    }

    @Override
    public boolean isJumpServer() {
        if (jumpServer != null && jumpServer) {
            return true;
        }

        return false;
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        var id = identity.unwrap().getSshIdentity();
        return id != null ? id : new NoneStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    @SneakyThrows
    public SshConfigHost getAdditionalOptions() {
        // Parsed on every call from the stored text; null text gives null.
        return additionalOptions != null ? SshConfigHost.parse(this.additionalOptions) : null;
    }
}
