/*
 * Describes one SSH connection as a JSON-serializable store of type "ssh", built and copied with a
 * Lombok builder. It holds a gateway, host address, port, identity, optional flags and option
 * text. Its getters turn nulls into defaults: unset flags read as false, a null port as 22, and a
 * missing password or SSH identity as a none strategy. checkComplete validates the fields,
 * toConfigHost turns them into an ssh config host entry, and buildBaseCommand produces the
 * user@host and -p port arguments.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.HostAddressSwitchStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoneStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.ArrayList;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("ssh")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshStore extends SshBaseStore<ShellStoreState> implements HostAddressSwitchStore {

    /**
     * This is the gateway the connection runs through; checkComplete requires it to be set and to
     * be of ShellStore type.
     */
    private final DataStoreEntryRef<ShellStore> proxy;

    private final HostAddress host;

    private final Integer port;

    private final IdentityValue identity;
    private final Boolean dontInteractWithSystem;
    private final Boolean forwardX11;

    private final Boolean jumpServer;
    private final String additionalOptions;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(proxy);
        Validators.isType(proxy, ShellStore.class);
        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        proxy.checkComplete();
        // The parsed result is discarded and only the call itself matters here: any exception it
        // throws on the option text propagates out of checkComplete.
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
        var values = new ArrayList<KeyValue>();
        // The base keys come first and the parsed additionalOptions are appended after them. So a
        // store with option text yields HostName, Port and User, followed by the option's
        // key-value pairs.
        values.add(new KeyValue("HostName", host.get()));
        values.add(new KeyValue("Port", String.valueOf(port)));
        values.add(new KeyValue("User", getUser().retrieveUsername()));
        var add = getAdditionalOptions();
        if (add != null) {
            values.addAll(add.getConfig().getKeyValues());
        }
        return new SshConfigHost(new SshConfigHost.ConfigOption(distinctConfigHostName(), values));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // A null value means the flag was never set, which reads as false.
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
        // Falling back to a None strategy means callers never receive null for the password.
        var pw = identity.unwrap().getPassword();
        if (pw != null) {
            return pw;
        }

        return new SecretRetrievalStrategy.None();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getGateway() {
        return proxy;
    }

    @Override
    public HostAddress getHostAddress() {
        return host;
    }

    @Override
    public UsernameStrategy getUser() {
        return identity.unwrap().getUsername();
    }

    @Override
    public int getPort() {
        // A store deserialized without a port connects on 22, the standard SSH port.
        if (port != null) {
            return port;
        } else {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() {
        return CommandBuilder.of()
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName())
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
        var strat = identity.unwrap().getSshIdentity();
        if (strat != null) {
            return strat;
        }

        return new NoneStrategy();
    }

    @Override
    protected SshConfigHost getAdditionalOptions() {
        // The option text is parsed again on every call, and null is returned when none was given.
        if (additionalOptions != null) {
            return SshConfigHost.parse(additionalOptions);
        }

        return null;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // toBuilder copies every field, so the result differs only in its host value; the Optional
        // is never empty.
        return Optional.of(toBuilder().host(getHost().withValue(address)).build());
    }
}
