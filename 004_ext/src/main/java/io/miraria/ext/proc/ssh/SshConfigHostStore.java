/*
 * Represents one host from an SSH config file, as created by SshConfigFileStore.listChildren. It
 * builds the ssh target and connection details mainly from its HostEntry options and falls back to
 * the stored identity. Address, port, gateway, X11 and tunnel flags come only from host options.
 * User, password and key strategy prefer host options and otherwise use the identity. getFixedId
 * hashes the host name. merge keeps this store's non-null settings while taking the newer store's
 * host entry.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@JsonTypeName("sshConfigHost")
public class SshConfigHostStore extends SshBaseStore<ShellStoreState> implements FixedChildStore, InternalCacheDataStore {

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }
    
    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    DataStoreEntryRef<SshConfigFileStore> config;
    SshConfig.HostEntry hostEntry;

    IdentityValue identity;

    /**
     * Nullable; null means unset, which dontInteractWithSystem() reads as false and merge fills
     * from the newer store.
     */
    Boolean dontInteractWithSystem;

    Boolean forwardX11;

    /**
     * Nullable like the other flags; isJumpServer treats null as false.
     */
    Boolean jumpServer;

    @Override
    public void checkComplete() throws Throwable {
        // Identity checks run first, then the config reference must point at an
        // SshConfigFileStore, and the gateway chain is checked last.
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        Validators.nonNull(config);
        Validators.isType(config, SshConfigFileStore.class);
        config.checkComplete();
        Validators.nonNull(hostEntry);

        checkValidGatewayChain();
    }

    @Override
    public OptionalInt getFixedId() {
        // Depends only on the host name, since Objects.hash of one value is 31 plus its hashCode,
        // so the same name always yields the same id.
        return OptionalInt.of(Objects.hash(hostEntry.getName()));
    }

    @Override
    public FixedChildStore merge(FixedChildStore newer) {
        // Here this store is the older one. It keeps its config reference and takes the newer host
        // entry. Each nullable setting prefers this store's value, e.g. jumpServer null here and
        // true in newer gives true.
        var n = newer.<SshConfigHostStore>asNeeded();
        return builder()
                .config(config)
                .hostEntry(n.hostEntry)
                .identity(identity != null ? identity : n.identity)
                .dontInteractWithSystem(dontInteractWithSystem != null ? dontInteractWithSystem : n.dontInteractWithSystem)
                .forwardX11(forwardX11 != null ? forwardX11 : n.forwardX11)
                .jumpServer(jumpServer != null ? jumpServer : n.jumpServer)
                .build();
    }

    @Override
    public SshConfig toConfigHost() {
        // The host is represented by its name alone, with an empty option list.
        return new SshConfig(new SshConfig.HostEntry(hostEntry.getName(), List.of()));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null ? dontInteractWithSystem : false;
    }

    @Override
    protected boolean hasX11Forward() {
        if (hostEntry == null) {
            return false;
        }

        // Either option counts, e.g. ForwardX11 disabled but ForwardX11Trusted enabled still gives
        // true.
        return hostEntry.isOptionEnabled("ForwardX11") || hostEntry.isOptionEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // A null password from the identity becomes SecretNoneStrategy, so this method never
        // returns null.
        var pass = identity.unwrap().getPassword();
        if (pass != null) {
            return pass;
        }

        return new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        // Without a ProxyJump option the local machine is the gateway.
        var proxyJump = hostEntry.getOption("ProxyJump", null);
        if (proxyJump == null) {
            return DataStorage.get().local().ref();
        }

        // Searches usable sibling entries under the same config-file entry for a host whose name
        // equals the ProxyJump value exactly, e.g. "bastion". The first match wins, and with no
        // match the local machine is used.
        var found = DataStorage.get().getStoreChildren(config.get()).stream()
                .filter(entry -> entry.getValidity().isUsable())
                .filter(entry -> {
                    var config = entry.getStore().<SshConfigHostStore>asNeeded();
                    return config.getHostEntry().getName().equals(proxyJump);
                })
                .findFirst()
                .orElse(DataStorage.get().local());
        return found.ref();
    }

    @Override
    public HostAddress getHostAddress() {
        // Looks up Hostname, then HostName, then falls back to the host name, e.g. host web with
        // neither option gives address web.
        var hostname = hostEntry.getOption("Hostname", hostEntry.getOption("HostName", hostEntry.getName()));
        return HostAddress.of(hostname);
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the config wins over the identity's username; with neither,
        // UsernameStrategy.None is returned.
        var user = hostEntry.getOption("User", null);
        if (user != null) {
            return new UsernameStrategy.Fixed(user);
        }

        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        return new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // Defaults to "22"; an unparseable value also gives 22, e.g. "2222" yields 2222 and "abc"
        // yields 22.
        var portString = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        // The config-file argument is built per shell control, so the path is resolved on the
        // shell the command runs on, with a directory again mapped to its config file.
        var cmd = CommandBuilder.of().add(control -> {
            var p = config.getStore().getConfigFile() != null ?
                    config.getStore().getConfigFile().toAbsoluteFilePath(control) : null;
            if (p != null && control.view().directoryExists(p)) {
                p = p.join("config");
            }
            // A null path, or a path equal to the user or system default config file, counts as
            // standard; for those the callback returns null.
            var nonStandardConfig = p != null &&
                    !p.equals(SshConfig.getUserConfigFile(control)) &&
                    !p.equals(SshConfig.getSystemConfigFile(control));
            // Only a non-default config file has to be passed explicitly
            if (nonStandardConfig) {
                return CommandBuilder.of().add(SshConfig.buildConfigFileArgs(control, p)).buildFull(control);
            }

            return null;
        });
        var u = identity != null ? identity.unwrap() : null;
        // The target is user@host when the identity has a username, e.g. root@web, otherwise just
        // web. ssh then applies that Host block's options.
        cmd.addQuoted(
                (u != null && u.getUsername().hasUser() ? u.getUsername().retrieveUsername() + "@" : "")
                        + hostEntry.getName());
        return cmd;
    }

    @Override
    public boolean isJumpServer() {
        return jumpServer != null && jumpServer;
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity strategy derived from the host's own options takes priority over the
        // identity's SSH key, and NoIdentityStrategy is the last fallback.
        var str = SshConfig.toIdentityStrategy(getHostEntry());
        if (str.isPresent()) {
            return str.get();
        }

        var s = identity.unwrap().getSshIdentity();
        if (s != null) {
            return s;
        }

        return new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        if (hostEntry == null) {
            return false;
        }

        // Any one of the three forwarding options is enough to report tunnels.
        return hostEntry.hasOption("LocalForward") ||
                hostEntry.hasOption("RemoteForward") ||
                hostEntry.hasOption("DynamicForward");
    }

    @Override
    public String toString() {
        return "SshConfigFileHostStore(super=" + super.toString() + ", config=" + getConfig() + ", hostEntry="
                + getHostEntry() + ", identity=" + getIdentity() + ", dontInteractWithSystem="
                + getDontInteractWithSystem() + ", forwardX11=" + getForwardX11() + ", jumpServer=" + getJumpServer()
                + ")";
    }
}
