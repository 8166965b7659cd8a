/*
 * Holds the settings of one SSH connection and turns them into what the SSH base store needs:
 * validation, an ssh_config host entry, the base command line, credentials and the gateway. Boxed
 * Boolean and Integer fields may be null, and each getter maps null to a default: false, or port
 * 22. The free-form additional options are kept as raw text and parsed on each use. Copies with
 * another host or identity are made through the Lombok builder as new instances.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.ArrayList;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@JsonTypeName("ssh")
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshStore extends SshBaseStore<ShellStoreState> implements HostAddressSwitchStore {

    /**
     * Gateway the connection goes through; checkComplete requires it and checks that it is a
     * NetworkTunnelStore.
     */
    DataStoreEntryRef<NetworkTunnelStore> proxy;

    Boolean useGatewayWithProxyJump;

    HostAddress host;

    Integer port;

    IdentityValue identity;

    Boolean dontInteractWithSystem;

    Boolean forwardX11;

    /**
     * Raw ssh_config option text as typed in the dialog; getAdditionalOptions parses it.
     */
    String additionalOptions;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order and stop at the first failure: gateway, host, port, each part of the
        // identity, then the gateway's own completeness.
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

        // The options may contain at most one host entry, since the dialog and toConfigHost each
        // read only one entry from them.
        var parsed = SshConfig.parse(additionalOptions);
        if (parsed.getHostEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }

        checkValidGatewayChain();
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @SneakyThrows
    @Override
    public SshConfig toConfigHost() {
        var opts = new ArrayList<KeyValue>();
        opts.add(new KeyValue("HostName", host.get()));
        opts.add(new KeyValue("Port", String.valueOf(port)));
        opts.add(new KeyValue("User", getUser().retrieveUsername()));
        var additional = getAdditionalOptions();
        if (additional != null) {
            opts.addAll(additional.getDefaultEntry().getConfig());
        }
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), opts));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null ? forwardX11 : false;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // Without a password in the identity, a SecretNoneStrategy is returned, so callers never
        // get null.
        var password = identity.unwrap().getPassword();
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return proxy;
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        return useGatewayWithProxyJump != null ? useGatewayWithProxyJump : false;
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
        // A null port falls back to 22, the same value defaultStore sets.
        return port != null ? port : 22;
    }

    @SneakyThrows
    @Override
    public CommandBuilder buildBaseCommand() {
        // Produces -p with the effective port, followed by one quoted user@host argument; for
        // example, port 2222, user admin and host h give -p 2222 "admin@h".
        return CommandBuilder.of().add("-p", "" + getEffectivePort()).addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        var sshIdentity = identity.unwrap().getSshIdentity();
        // Without an SSH identity, a NoIdentityStrategy is returned instead of null.
        return sshIdentity != null ? sshIdentity : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return false;
    }

    @Override
    protected SshConfig getAdditionalOptions() {
        // Parsed fresh on every call; null when no options were entered.
        return additionalOptions != null ? SshConfig.parse(additionalOptions) : null;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String host) {
        // The new host address is derived from the current one through withValue, and the Optional
        // is always present.
        return Optional.of(toBuilder().host(getHost().withValue(host)).build());
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        return toBuilder().identity(identity).build();
    }
}
