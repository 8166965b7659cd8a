/*
 * Represents one Host entry parsed from an SSH config file, linked to the config store it was read
 * from, and turns that entry into ssh connection settings. Whether the config's host is the local
 * entry (isLocal) decides most behaviour: for a local config, tunnels, X11 forwarding, ProxyJump
 * gateways and config-file identities come from the entry's options, while for a config on another
 * host the shell control of that host is used and those features are turned off. merge combines a
 * freshly parsed entry with the values already held. buildBaseCommand yields the ssh target, plus
 * a config file option when the file is not a default one.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("sshConfigHost")
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SshConfigFileHostStore extends SshBaseStore<ShellStoreState>
        implements FixedChildStore, InternalCacheDataStore {

    /**
     * Parent config store; its optional host decides where ssh runs and how identities and
     * gateways are resolved.
     */
    DataStoreEntryRef<SshConfigStore> config;
    SshConfig.HostEntry hostEntry;

    IdentityValue identity;
    /**
     * Nullable: read as false by dontInteractWithSystem(), and in merge a null here means the
     * newer store's value is taken.
     */
    Boolean dontInteractWithSystem;
    Boolean forwardX11;

    @Override
    public boolean isLocalClient() {
        // True when the config has no host or its host store is a LocalStore; any other host store
        // gives false.
        var parent = config.getStore().getHost();
        if (parent != null && !(parent.getStore() instanceof LocalStore)) {
            return false;
        }

        return true;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue value) {
        return toBuilder().identity(value).build();
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public void checkComplete() throws Throwable {
        // Identity is checked for null first, because the following calls dereference it.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        Validators.nonNull(config);
        Validators.isType(config, SshConfigStore.class);
        config.checkComplete();
        Validators.nonNull(hostEntry);
        checkValidGatewayChain();
    }

    @Override
    public OptionalInt getFixedId() {
        // The id comes only from the hash of the Host name, so re-reading the same config maps an
        // entry named the same way to the same child.
        return OptionalInt.of(Objects.hash(hostEntry.getName()));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var n = (SshConfigFileHostStore) newer.asNeeded();
        // nu is true only for a non-null identity other than none that passes every completeness
        // check; if any check throws, the newer store's identity is used instead.
        var nu = identity != null && !IdentityValue.none().equals(identity);
        if (nu) {
            try {
                identity.checkComplete();
                identity.checkCompleteUser();
                identity.checkCompletePassword();
                identity.checkCompleteSshIdentity();
            } catch (Exception e) {
                nu = false;
            }
        }
        // The host entry always comes from the newer store and the config from this one; each
        // Boolean keeps this store's value unless it is null.
        return builder().config(config)
                .hostEntry(n.hostEntry)
                .identity(nu ? identity : n.identity)
                .dontInteractWithSystem(dontInteractWithSystem != null ? dontInteractWithSystem : n.dontInteractWithSystem)
                .forwardX11(forwardX11 != null ? forwardX11 : n.forwardX11)
                .build();
    }

    public boolean isLocal() {
        // A missing config or a config without a host counts as local; otherwise the host must
        // equal the local entry.
        if (getConfig() != null && getConfig().getStore().getHost() != null) {
            if (!DataStorage.get().local().equals(getConfig().getStore().getHost().get())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public SshConfig toConfigHost() {
        if (!isLocal()) {
            return null;
        }

        // The returned entry carries only the name and no options; a remote config returns null.
        return new SshConfig(new SshConfig.HostEntry(hostEntry.getName(), List.of()));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        if (!isLocal()) {
            return false;
        }

        if (hostEntry == null) {
            return false;
        }

        // Either ForwardX11 or ForwardX11Trusted being enabled is enough.
        return hostEntry.isOptionEnabled("ForwardX11") || hostEntry.isOptionEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var pass = identity.unwrap().getPassword();
        return pass != null ? pass : new SecretNoneStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        if (!isLocal()) {
            return false;
        }

        if (hostEntry == null) {
            return false;
        }

        // Any LocalForward, RemoteForward or DynamicForward option counts as a tunnel.
        return hostEntry.hasOption("LocalForward")
                || hostEntry.hasOption("RemoteForward")
                || hostEntry.hasOption("DynamicForward");
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        if (!isLocal()) {
            return DataStorage.get().local().ref();
        }

        // With no ProxyJump option the local entry is the gateway.
        var proxy = hostEntry.getOption("ProxyJump", null);
        if (proxy == null) {
            return DataStorage.get().local().ref();
        }

        // A sibling under the same config is matched by Host name; for example, "ProxyJump
        // bastion" picks the first usable child named bastion, and with no match the local entry
        // is used.
        var found = DataStorage.get().getStoreChildren(config.get()).stream()
                .filter(entry -> entry.getValidity().isUsable())
                .filter(entry -> {
                    SshConfigFileHostStore s = entry.getStore().asNeeded();
                    return s.getHostEntry().getName().equals(proxy);
                })
                .findFirst()
                .orElse(DataStorage.get().local());
        return found.ref();
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        if (!isLocal()) {
            return false;
        }

        return true;
    }

    @Override
    public HostAddress getHostAddress() {
        return HostAddress.of(hostEntry.getOption("Hostname", hostEntry.getOption("HostName", hostEntry.getName())));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the config wins over the identity's username.
        var user = hostEntry.getOption("User", null);
        if (user != null) {
            return new UsernameStrategy.Fixed(user);
        }

        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port gives "22", and an unparseable value such as "abc" also falls back to 22.
        var portString = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException ex) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected ShellControl createBaseShellControl() {
        if (!isLocal()) {
            // For a remote config, the ssh command runs inside the shell of the host holding the
            // config.
            var shellStore = (ShellStore) getConfig().getStore().getHost().getStore();
            return shellStore.shellFunction().control();
        }

        return super.createBaseShellControl();
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        var builder = CommandBuilder.of();
        // Only pass the config file explicitly if it is not one of the default locations
        builder.add(cc -> {
            var resolvedConfig = config.getStore().getConfigFile() != null ? config.getStore().getConfigFile().toAbsoluteFilePath(cc) : null;
            // A directory path is treated as holding a file named config.
            if (resolvedConfig != null && cc.view().directoryExists(resolvedConfig)) {
                resolvedConfig = resolvedConfig.join("config");
            }
            return resolvedConfig != null
                            && !resolvedConfig.equals(SshConfig.defaultConfigFile(cc))
                            && !resolvedConfig.equals(SshConfig.systemConfigFile(cc))
                    ? CommandBuilder.of().add(SshConfig.configFileOption(cc, resolvedConfig)).buildFull(cc) : null;
        });
        // The target is the Host name rather than the resolved address, so ssh applies the entry's
        // own options; with a username it becomes, for example, "alice@web".
        builder.addQuoted((identity != null && identity.unwrap().getUsername().hasUser()
                        ? identity.unwrap().getUsername().retrieveUsername() + "@"
                        : "")
                + hostEntry.getName());
        return builder;
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An explicit identity strategy is used only when it is set, is not NoIdentityStrategy and
        // passes checkComplete; otherwise one is derived from the entry's options.
        var strat = identity.unwrap().getSshIdentity();
        if (strat != null && !(strat instanceof NoIdentityStrategy)) {
            try {
                strat.checkComplete();
                return strat;
            } catch (Exception ignored) {
            }
        }

        // Unlike isLocal, a missing config is not handled here, so getConfig() must be non-null.
        var isFromLocalStore = getConfig().getStore().getHost() == null
                || DataStorage.get()
                        .local()
                        .equals(getConfig().getStore().getHost().get());
        return SshConfig.toIdentityStrategy(getHostEntry(), isFromLocalStore).orElse(new NoIdentityStrategy());
    }
}
