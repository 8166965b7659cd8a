/*
 * Models one SSH connection as an immutable store, built through its Lombok builder or read back
 * by Jackson under the type name "ssh". checkComplete validates the fields, and the remaining
 * overrides turn them into what the base SSH store consumes: an ssh_config host block, the base
 * command line, credentials and boolean switches. Nullable wrapper fields get defaults at read
 * time, and the raw option text is parsed again on every call. withAddress copies the store
 * through toBuilder instead of changing it.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.ArrayList;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("ssh")
@SuperBuilder(toBuilder = true)
@Getter
@Jacksonized
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshStore extends SshBaseStore<ShellStoreState> implements HostAddressSwitchStore {

    /**
     * Gateway the connection goes through; getGateway returns it, and checkComplete requires it to
     * hold a NetworkTunnelStore.
     */
    private final DataStoreEntryRef<NetworkTunnelStore> proxy;
    private final HostAddress host;
    /**
     * Nullable; getPort substitutes 22 when it is null, but toConfigHost and checkComplete use the
     * raw field.
     */
    private final Integer port;

    @Override
    public IdentityValue getIdentity() {
        return identity;
    }

    private final IdentityValue identity;
    /**
     * The three Boolean wrappers may be null, and each accessor below treats null the same as
     * false.
     */
    private final Boolean dontInteractWithSystem;
    private final Boolean forwardX11;
    private final Boolean jumpServer;
    /**
     * Raw ssh_config text that is kept unparsed; getAdditionalOptions parses it each time it is
     * called.
     */
    private final String additionalOptions;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // The null checks come before the identity calls, so a missing identity is reported by the
        // validator rather than failing while it is dereferenced.
        Validators.nonNull(proxy);
        Validators.isType(proxy, NetworkTunnelStore.class);
        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        proxy.checkComplete();
        // The parsed result is thrown away; the call is here only so that option text SshConfig
        // cannot parse fails validation.
        SshConfig.parse(additionalOptions);

        checkValidGatewayChain();
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @SneakyThrows
    @Override
    public SshConfig toConfigHost() {
        var entry = new ArrayList<KeyValue>();
        // The block starts with HostName, Port and User; for host "srv", port 2222 and user
        // "admin" it gets HostName=srv, Port=2222, User=admin, followed by any global entries from
        // the extra options.
        entry.add(new KeyValue("HostName", host.get()));
        entry.add(new KeyValue("Port", String.valueOf(port)));
        entry.add(new KeyValue("User", getUser().retrieveUsername()));

        var options = getAdditionalOptions();
        if (options != null) {
            entry.addAll(options.getGlobalEntry().getConfig());
        }

        // The block is keyed by distinctConfigHostName, not by the raw host, so it can be told
        // apart from other hosts in a shared config.
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), entry));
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
        // With no password in the identity, a SecretNoneStrategy is returned, so callers always
        // get a non-null strategy.
        var p = identity.unwrap().getPassword();
        return p != null ? p : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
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
        if (port != null) {
            return port;
        }

        return 22;
    }

    @SneakyThrows
    @Override
    public CommandBuilder buildBaseCommand() {
        // Produces "-p <port>" followed by a quoted "user@host"; it uses the inherited effective
        // port and host name, not the raw fields.
        return CommandBuilder.of()
                .add("-p", ""+getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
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
        // With no key identity configured, it falls back to NoIdentityStrategy rather than
        // returning null.
        var id = identity.unwrap().getSshIdentity();
        return id != null ? id : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    protected SshConfig getAdditionalOptions() {
        if (additionalOptions != null) {
            return SshConfig.parse(additionalOptions);
        }

        return null;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String newAddress) {
        // Only the host value changes; every other field is carried over by toBuilder.
        return Optional.of(toBuilder().host(getHost().withValue(newAddress)).build());
    }
}
