/*
 * Holds an SSH connection target as an immutable value: host, port, identity, an optional gateway
 * and several flags. It is serialized under the type name "ssh", and the builder copies it when a
 * field changes. checkComplete validates the fields before use. toConfigHost and buildBaseCommand
 * turn those fields into an SSH config host entry and into the port and user@host command
 * arguments. A gateway is either a network tunnel, handed out through getTunnelGateway, or a proxy
 * command store, written as a ProxyCommand option. The with* methods return changed copies instead
 * of mutating this value.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreAccessScope;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.KeyValue;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@JsonTypeName("ssh")
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshStore extends SshBaseStore<ShellStoreState> implements EncryptionStore, HostAddressSwitchStore, HostAddressGatewayStore, JumpServerConfig {

    /**
     * Optional route to the host; checkComplete accepts only a network tunnel store or a proxy
     * command store here.
     */
    DataStoreEntryRef<DataStore> gateway;
    /**
     * The Boolean fields may be null, and their accessors below treat null as false.
     */
    Boolean useGatewayWithProxyJump;

    HostAddress host;
    /**
     * May be null; getPort then falls back to 22, but checkComplete requires it to be set.
     */
    Integer port;
    IdentityValue identity;
    Boolean dontInteractWithSystem;
    Boolean forwardX11;
    Boolean disableShellInitTimeout;
    /**
     * Raw option text in SSH config syntax, parsed again on each use by getAdditionalOptions.
     */
    String additionalOptions;

    @Override
    public DataStore withUpdatedPrincipals() {
        // A missing identity stays null; otherwise only the identity is swapped for its updated
        // copy, and toBuilder carries every other field over.
        return toBuilder().identity(identity != null ? identity.withUpdatedPrincipals() : null).build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Collects the gateway entry plus whatever the identity depends on, passing null for the
        // identity part when there is none.
        return DataStoreDependencies.of(gateway, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        if (gateway != null) {
            Validators.nonNull(gateway);
            gateway.checkComplete();

            // Any other gateway kind is rejected, because toConfigHost and getTunnelGateway only
            // know how to use these two.
            if (!(gateway.getStore() instanceof NetworkTunnelStore)
                    && !(gateway.getStore() instanceof ProxyCommandStore)) {
                throw new ValidationException("Unsupported gateway");
            }
        }

        Validators.nonNull(host);
        Validators.nonNull(port);
        Validators.nonNull(identity);

        // The identity as a whole is checked first, then its user, password and SSH key parts in
        // turn.
        identity.checkComplete();
        identity.checkCompleteUser();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        var config = SshConfig.parse(additionalOptions);
        // Only the global entry is merged into toConfigHost, so text that parses into a second
        // host entry is refused rather than silently dropped.
        if (config.getConfigEntries().size() > 1) {
            throw new ValidationException("Additional option config contains multiple host entries");
        }

        // Runs last, after the gateway itself has been checked complete.
        checkValidGatewayChain();
    }

    @Override
    public DataStoreAccessScope getAccessScope() {
        if (identity != null) {
            // An identity decides the scope; without one the store falls back to the encryption
            // scope.
            return identity.getScope();
        }

        return DataStoreAccessScope.encryption();
    }

    @Override
    @SneakyThrows
    public SshConfig toConfigHost() {
        var list = new ArrayList<KeyValue>();
        // Entries go in a fixed order: HostName, Port and User first, then the global entries from
        // the additional options, then ProxyCommand if a proxy gateway is set.
        list.add(KeyValue.raw("HostName", host.get()));
        list.add(KeyValue.raw("Port", String.valueOf(port)));
        list.add(KeyValue.raw("User", getUser().retrieveUsername()));

        var additionalConfig = getAdditionalOptions();
        if (additionalConfig != null) {
            // Only the global entry of the parsed options is appended; any named host blocks are
            // not.
            list.addAll(additionalConfig.getGlobalEntry().getConfig());
        }

        // Gateways that are not tunnels are reached through a proxy command
        if (getGateway() != null && getGateway().getStore() instanceof ProxyCommandStore wrapperProxy) {
            // The proxy store builds a command aimed at this host and port, and its simple string
            // form becomes the ProxyCommand value.
            list.add(KeyValue.raw(
                    "ProxyCommand",
                    wrapperProxy.getProxyCommand(host.get(), port).buildSimple()));
        }

        // All entries end up under one host entry whose name comes from distinctConfigHostName.
        return new SshConfig(new SshConfig.HostEntry(distinctConfigHostName(), list));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        // Null counts as false.
        return Boolean.TRUE.equals(dontInteractWithSystem);
    }

    @Override
    protected boolean hasX11Forward() {
        return forwardX11 != null && forwardX11;
    }

    @Override
    protected boolean hasTunnels() {
        // This store never reports tunnels of its own.
        return false;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // Relies on identity being set, as checkComplete requires; a missing password becomes
        // SecretNoneStrategy.
        var p = identity.unwrap().getPassword();
        return p != null ? p : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // Returns null both when no gateway is set and when the gateway is a proxy command store;
        // asNeeded retypes the reference.
        if (gateway == null || !(gateway.getStore() instanceof NetworkTunnelStore)) {
            return null;
        }

        return gateway.asNeeded();
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        return useGatewayWithProxyJump != null && useGatewayWithProxyJump;
    }

    @Override
    public boolean disableShellInitTimeout() {
        return Boolean.TRUE.equals(disableShellInitTimeout);
    }

    @Override
    public HostAddress getHostAddress() {
        return host;
    }

    @Override
    public UsernameStrategy getUser() {
        // Without an identity, a None username strategy is returned instead of null.
        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // SSH's default port 22 is used when none is set.
        return port != null ? port : 22;
    }

    @Override
    @SneakyThrows
    public CommandBuilder buildBaseCommand() {
        // Uses the effective port and host name rather than the raw fields, giving "-p <port>"
        // followed by user@host as a single quoted argument.
        return CommandBuilder.of()
                .add("-p", "" + getEffectivePort())
                .addQuoted(getUser().retrieveUsername() + "@" + getEffectiveHostName());
    }

    @Override
    public SshIdentityStrategy getIdentityStrategy() {
        // A missing SSH identity becomes NoIdentityStrategy.
        var strategy = identity.unwrap().getSshIdentity();
        return strategy != null ? strategy : new NoIdentityStrategy();
    }

    // Parses the raw option text into an SSH config on each call
    @Override
    protected SshConfig getAdditionalOptions() {
        // Null when no option text is set; otherwise a fresh parse each time, so edits are not
        // cached.
        return additionalOptions != null ? SshConfig.parse(additionalOptions) : null;
    }

    @Override
    public Optional<HostAddressSwitchStore> withAddress(String address) {
        // Only the host value is replaced, with port, identity and gateway kept; the result is
        // always present.
        return Optional.of(toBuilder()
                .host(getHost().withValue(address))
                .build());
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        // A copy with only the identity replaced.
        return toBuilder().identity(identity).build();
    }

}
