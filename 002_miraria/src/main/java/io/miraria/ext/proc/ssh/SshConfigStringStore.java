/*
 * Implements an immutable SSH connection store whose host, port, user, identity and forwarding
 * settings are read from user-supplied SSH config text. Most accessors re-parse content through
 * getConfig and consult the first host entry. Values the text leaves unset fall back to the
 * IdentityValue or to fixed defaults. toConfigHost supplies the config handed over by
 * buildBaseConfig, and buildBaseCommand addresses it by the name from getConfigEntryName, so both
 * must pick the entry the same way. Changes produce new instances through toBuilder, and
 * checkComplete is the strict validation path.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.core.KeyValue;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("sshConfigString")
public final class SshConfigStringStore extends SshBaseStore<ShellStoreState>
        implements EncryptionStore, SelfReferentialStore {

    /**
     * This is optional. checkComplete validates it only when set, and getTunnelGateway exposes it
     * only when it is a NetworkTunnelStore.
     */
    private final DataStoreEntryRef<DataStore> gateway;

    /**
     * The nullable Boolean flags here and below read as false when null, through the accessor
     * methods.
     */
    private final Boolean useGatewayWithProxyJump;

    /**
     * This raw config text is parsed again on every access rather than being cached.
     */
    private final String content;

    private final IdentityValue identity;

    private final Boolean dontInteractWithSystem;

    private final Boolean disableShellInitTimeout;

    @Override
    public DataStore withUpdatedPrincipals() {
        // A null identity stays null instead of being updated.
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(gateway, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identityValue) {
        return toBuilder().identity(identityValue).build();
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public SshConfig toConfigHost() {
        var existing = getConfig().copy();
        var global = existing.getGlobalEntry();
        var globalConfig = global.getConfig();
        // With more than one parsed entry, the first entry is the target. Otherwise the global
        // settings are the target.
        var host = existing.getConfigEntries().size() > 1 ? existing.getConfigEntries().getFirst() : existing.getGlobalEntry();
        var config = host.getConfig();

        // Point the entry at the local tunnel endpoint
        if (isGatewayTunnelSessionActive()) {
            // The remove is done before the add so the entry ends up with exactly one Port and one
            // HostName, both taken from the effective values of the tunnel.
            config.removeIf(keyValue -> keyValue.getKey().equals("Port"));
            config.add(KeyValue.raw("Port", getEffectivePort() + ""));
            config.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
            config.add(KeyValue.raw("HostName", getEffectiveHostName()));
        }

        // A multi-entry config is returned whole. A single-entry config is wrapped as a host named
        // by distinctConfigHostName, which is the same name getConfigEntryName gives
        // buildBaseCommand.
        if (existing.getConfigEntries().size() > 1) {
            return existing;
        }

        var name = distinctConfigHostName();
        var newEntry = new SshConfig.HostEntry(name, globalConfig);
        return new SshConfig(newEntry);
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        return getHostEntry().isEnabled("ForwardX11") || getHostEntry().isEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // This calls unwrap on the identity directly, so it requires a non-null identity, as
        // checkComplete enforces.
        var fromIdentity = getIdentity().unwrap().getPassword();
        return fromIdentity != null ? fromIdentity : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // A ProxyCommandStore gateway yields null here, because only tunnel gateways are returned.
        return gateway != null && gateway.getStore() instanceof NetworkTunnelStore ? gateway.asNeeded() : null;
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        return this.useGatewayWithProxyJump != null && this.useGatewayWithProxyJump;
    }

    @Override
    public boolean disableShellInitTimeout() {
        return this.disableShellInitTimeout != null && this.disableShellInitTimeout;
    }

    @Override
    public HostAddress getHostAddress() {
        // Both spellings are checked, "Hostname" first. If neither key is set, the address is
        // localhost.
        return HostAddress.of(getHostEntry().getOrDefault("Hostname", getHostEntry().getOrDefault("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User line in the config wins over the identity's username.
        var usernameConfigured = getHostEntry().getOrDefault("User", null);
        if (usernameConfigured != null) {
            return new UsernameStrategy.Fixed(usernameConfigured);
        }

        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port gives 22, and so does a non-numeric value such as "abc".
        var portString = getHostEntry().getOrDefault("Port", "22");
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException ex) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
            var entry = getConfigEntryName();
            // With an identity username of "root", the argument becomes "root@" followed by the
            // entry name. It is passed as one quoted argument.
            var user = identity.unwrap().getUsername().hasUser() ? identity.unwrap().getUsername().retrieveUsername() + "@" : "";
            entry = user + entry;

        return CommandBuilder.of().addQuoted(entry);
    }

    @Override
    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.of(toConfigHost());
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // Identity settings written in the config text take precedence over the identity chooser.
        var configConfigured = SshConfig.toIdentityStrategy(getHostEntry(), true);
        if (configConfigured.isPresent()) {
            return configConfigured.get();
        }

        var id = identity.unwrap().getSshIdentity();
        return id != null ? id : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        // Any one of the three forwarding keys is enough.
        return getHostEntry().containsKey("LocalForward")
                || getHostEntry().containsKey("RemoteForward")
                || getHostEntry().containsKey("DynamicForward");
    }

    private SshConfig getConfig() {
        try {
            // A parse failure is reported through the error handler and replaced by an empty
            // config, so the accessors do not throw the parse exception.
            return SshConfig.parse(content);
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return new SshConfig(List.of(), List.of());
        }
    }

    private SshConfig.HostEntry getHostEntry() {
        return getConfig().getConfigEntries().getFirst();
    }

    public String getConfigEntryName() {
        var existing = getConfig();
        // This must match the entry choice in toConfigHost, or the command would name a host the
        // generated config does not contain.
        if (existing.getConfigEntries().size() > 1) {
            return getConfig().getConfigEntries().getFirst().getName();
        }

        return distinctConfigHostName();
    }

    @Override
    public void checkComplete() throws Throwable {
        // The gateway is optional. When one is set, it must be complete and of one of the two
        // gateway types the dialog offers.
        if (gateway != null) {
            Validators.nonNull(gateway);
            gateway.checkComplete();
            if (!(gateway.getStore() instanceof NetworkTunnelStore)
                    && !(gateway.getStore() instanceof ProxyCommandStore)) {
                throw new ValidationException("Unsupported gateway");
            }
        }

        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        Validators.nonNull(content);
        // Unlike getConfig, this lets parse errors propagate, so invalid text fails validation.
        SshConfig.parse(content);
        checkValidGatewayChain();
    }
}
