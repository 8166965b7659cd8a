/*
 * Represents one Host block of an SSH config file owned by a SshConnectionStore reference, and
 * turns it into an SSH connection. Address, port, user, jump host and forwards are read from the
 * host entry's keys, and a complete identity on the store takes priority where it applies. Many
 * answers depend on isLocal: when the config file sits on a remote host, the shell is that host's
 * shell, and X11, tunnels and jump gateways are all switched off. getFixedId and merge let a fresh
 * listing of the config replace an old entry while keeping the user's identity and flags.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.ext.DataStore;
import io.miraria.app.store.DataStoreDependencies;
import io.miraria.app.store.EncryptionStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.LocalStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentitySwitchStore;
import io.miraria.ext.base.identity.IdentityValue;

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
public class WebtopMobileConnect extends SshBaseStore<ShellStoreState>
        implements EncryptionStore, FixedChildStore, InternalCacheDataStore {

    /**
     * The connection store whose config file listed this host; its host decides whether the config
     * is local.
     */
    DataStoreEntryRef<SshConnectionStore> config;
    SshConfig.HostEntry hostEntry;
    IdentityValue identity;
    /**
     * These Boolean flags are nullable. The accessors treat null as false, and merge treats null
     * as "take the newer value".
     */
    Boolean dontInteractWithSystem;
    Boolean forwardX11;
    Boolean disableShellInitTimeout;

    @Override
    public DataStore withUpdatedPrincipals() {
        return toBuilder()
                .identity(identity != null ? identity.withUpdatedPrincipals() : null)
                .build();
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(config, identity != null ? identity.getDependencies() : null);
    }

    @Override
    public boolean isLocalClient() {
        // Unlike isLocal, a host of any LocalStore type counts as local here.
        var host = config.getStore().getHost();
        if (host != null && !(host.getStore() instanceof LocalStore)) {
            return false;
        }

        return true;
    }

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue val) {
        return toBuilder().identity(val).build();
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: identity parts, then config presence and type, then host entry,
        // then the gateway chain. The first failure is thrown.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        Validators.nonNull(config);
        Validators.isType(config, SshConnectionStore.class);
        config.checkComplete();

        Validators.nonNull(hostEntry);

        checkValidGatewayChain();
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the Host name, so relisting the same block gives the same id. For
        // example, Objects.hash("a") is 31 + 97 = 128.
        return OptionalInt.of(Objects.hash(hostEntry.getName()));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        var o = (WebtopMobileConnect) newer.asNeeded();
        // This store's identity is kept only if it is set, is not the none value, and passes every
        // completeness check; otherwise the newer one is used.
        var newIdentity = identity != null && !IdentityValue.none().equals(identity);
        if (newIdentity) {
            try {
                identity.checkComplete();
                identity.checkCompleteUser();
                identity.checkCompletePassword();
                identity.checkCompleteSshIdentity();
            } catch (Exception e) {
                newIdentity = false;
            }
        }

        // Config stays from this store while the host entry comes from the newer listing. For each
        // flag, a non-null value on this store wins.
        return WebtopMobileConnect.builder()
            .config(config)
            .hostEntry(o.hostEntry)
            .identity(newIdentity ? identity : o.identity)
            .dontInteractWithSystem(dontInteractWithSystem != null ? dontInteractWithSystem : o.dontInteractWithSystem)
            .forwardX11(forwardX11 != null ? forwardX11 : o.forwardX11)
            .disableShellInitTimeout(disableShellInitTimeout != null ? disableShellInitTimeout : o.disableShellInitTimeout)
            .build();
    }

    public boolean isLocal() {
        // The config counts as local when there is no config, no host on it, or the host is the
        // local entry.
        return getConfig() == null
                || getConfig().getStore().getHost() == null
                || DataStorage.get()
                .local()
                .equals(getConfig().getStore().getHost().get());
    }

    @Override
    public SshConfig toConfigHost() {
        if (!isLocal()) {
            return null;
        }

        // For a local config only the host name is emitted, with an empty option list.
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

        // X11 is reported when either ForwardX11 or ForwardX11Trusted is enabled in the entry.
        if (!hostEntry.isEnabled("ForwardX11") && !hostEntry.isEnabled("ForwardX11Trusted")) {
            return false;
        }

        return true;
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var password = identity != null ? identity.unwrap().getPassword() : null;
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<?> getGateway() {
        return getTunnelGateway();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // With a remote config no jump gateway is used, and the local entry is returned.
        if (!isLocal()) {
            return DataStorage.get().local().ref();
        }

        // The ProxyJump value is matched against the Host names of usable sibling entries under
        // the same config. For example, "bastion" selects the sibling named bastion, and with no
        // match the local entry is used.
        var jump = hostEntry.getOrDefault("ProxyJump", null);
        if (jump == null) {
            return DataStorage.get().local().ref();
        }

        var proxy = DataStorage.get().getStoreChildren(config.get()).stream()
                .filter(e -> e.getValidity().isUsable())
                .filter(e -> {
                    var store = (WebtopMobileConnect) e.getStore().asNeeded();
                    return store.getHostEntry().getName().equals(jump);
                })
                .findFirst()
                .orElse(DataStorage.get().local());
        return proxy.ref();
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        if (!isLocal()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean disableShellInitTimeout() {
        if (disableShellInitTimeout != null && disableShellInitTimeout) {
            return true;
        }

        return false;
    }

    @Override
    public HostAddress getHostAddress() {
        // Hostname is tried first, then HostName, then the Host name itself. A bare "Host web"
        // block resolves to the address "web".
        var host = hostEntry.getOrDefault("Hostname", hostEntry.getOrDefault("HostName", hostEntry.getName()));
        return HostAddress.of(host);
    }

    @Override
    public UsernameStrategy getUser() {
        // A User key in the entry overrides the username from the identity.
        var user = hostEntry.getOrDefault("User", null);
        if (user != null) {
            return new UsernameStrategy.Fixed(user);
        }

        return identity != null ? identity.unwrap().getUsername() : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port gives "22"; a non-numeric value such as "abc" also ends up as 22.
        var given = getHostEntry().getOrDefault("Port", "22");
        try {
            return Integer.parseInt(given);
        } catch (NumberFormatException e) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected ShellControl createBaseShellControl() {
        if (!isLocal()) {
            // For a remote config, ssh runs from the shell of the host where the config file
            // lives.
            var config = getConfig().getStore();
            var ref = config.getHost();
            var store = ref.getStore();
            return store.shellFunction().control();
        }

        return super.createBaseShellControl();
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        var builder = CommandBuilder.of();
        // The function resolves the config file against the target shell. A directory is treated
        // as holding a file named config. It yields null when there is no file or the file is a
        // default one.
        builder.add(sc -> {
            var cf = config.getStore().getConfigFile() != null
                    ? config.getStore().getConfigFile().toAbsoluteFilePath(sc)
                    : null;
            if (cf != null && sc.view().directoryExists(cf)) {
                cf = cf.join("config");
            }
            // Only a config file other than the default user and system ones has to be passed explicitly
            var notEssential =
                    cf != null && !cf.equals(SshConfig.getUserConfigFile(sc)) && !cf.equals(SshConfig.getSystemConfigFile(sc));
            if (!notEssential) {
                return null;
            }

            var cfg = CommandBuilder.of().add(SshConfig.configFileOption(sc, cf));
            return cfg.buildFull(sc);
        });
        // The target is the Host name, optionally prefixed by the identity's user, for example
        // "alice@web" or just "web". Using the name lets ssh apply that block of the config.
        builder.addQuoted((identity != null && identity.unwrap().getUsername().hasUser()
                        ? identity.unwrap().getUsername().retrieveUsername() + "@"
                        : "")
                + hostEntry.getName());
        return builder;
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // First try the identity specified for this store, if it is complete
        var self = identity != null ? identity.unwrap().getSshIdentity() : null;
        // A self identity that fails its completeness check is silently skipped.
        if (self != null && !(self instanceof NoIdentityStrategy)) {
            try {
                self.checkComplete();
                return self;
            } catch (Exception ignored) {

            }
        }

        // Fall back to the identity options of the host entry
        var localHost = getConfig().getStore().getHost() == null || DataStorage.get()
                .local()
                .equals(getConfig().getStore().getHost().get());
        var s = SshConfig.toIdentityStrategy(getHostEntry(), localHost);
        return s.orElse(new NoIdentityStrategy());
    }

    @Override
    protected boolean hasTunnels() {
        if (!isLocal()) {
            return false;
        }

        if (hostEntry == null) {
            return false;
        }

        // Tunnels are reported when any of the three forward keys exists, and only for a local
        // config.
        if (!hostEntry.containsKey("LocalForward")
                && !hostEntry.containsKey("RemoteForward")
                && !hostEntry.containsKey("DynamicForward")) {
            return false;
        }

        return true;
    }
}
