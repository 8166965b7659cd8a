/*
 * Stores an SSH connection whose settings come from config text typed into the store itself. The
 * content is parsed again on each access. Host name, user, port, X11, forwarding and identity file
 * are read from the first config entry, and the identity value fills in whatever the text leaves
 * out. toConfigHost builds the config given to ssh; buildBaseCommand connects using the same host
 * name as that config. The gateway, jump-server and limited-system settings are kept as plain
 * fields.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.identity.UsernameStrategy;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("sshConfigString")
public class SshConfigStringStore extends SshBaseStore<ShellStoreState> implements SelfReferentialStore {

    DataStoreEntryRef<NetworkTunnelStore> gateway;

    String content;

    @Getter
    IdentityValue identity;

    /**
     * A nullable Boolean; both null and false count as off.
     */
    Boolean dontInteractWithSystem;

    Boolean jumpServer;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public SshConfig toConfigHost() {
        var config = getConfig().copy();
        var originalGlobal = config.getGlobalEntry().getConfig();
        // With more than one entry the first one is the host; otherwise the global entry is.
        var host = config.getConfigEntries().size() > 1
                ? config.getConfigEntries().getFirst()
                : config.getGlobalEntry();
        // When a gateway tunnel session is active, any existing Port and HostName are removed
        // before the effective values are added, so each key appears only once.
        if (isGatewayTunnelSessionActive()) {
            // Override config for tunnel
            var entryConfig = host.getConfig();
            entryConfig.removeIf(keyValue -> keyValue.getKey().equals("Port"));
            entryConfig.add(new KeyValue("Port", "" + getEffectivePort()));
            entryConfig.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
            entryConfig.add(new KeyValue("HostName", getEffectiveHostName()));
        }

        // Several entries are returned as they are. Otherwise the global options become a host
        // entry under a distinct generated name, so ssh can be addressed by that name.
        if (config.getConfigEntries().size() > 1) {
            return config;
        } else {
            var name = distinctConfigHostName();
            var hostEntry = new SshConfig.HostEntry(name, originalGlobal);
            return new SshConfig(hostEntry);
        }
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return Boolean.TRUE.equals(dontInteractWithSystem);
    }

    @Override
    protected boolean hasX11Forward() {
        // Either ForwardX11 or ForwardX11Trusted on the first entry enables X11.
        return getHostEntry().isOptionEnabled("ForwardX11") || getHostEntry().isOptionEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var password = getIdentity().unwrap().getPassword();
        // Falls back to a no-password strategy when the identity gives none.
        return password != null ? password : new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        // Hostname is checked first, then HostName, then "localhost".
        return HostAddress.of(getHostEntry().getOption("Hostname", getHostEntry().getOption("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the text wins over the identity; with neither, the result is None.
        var user = getHostEntry().getOption("User", null);
        if (user != null) {
            return new UsernameStrategy.Fixed(user);
        }

        return identity != null
                ? identity.unwrap().getUsername()
                : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // Defaults to 22 when Port is absent or not an integer, so "Port abc" gives 22.
        var portValue = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(portValue);
        } catch (NumberFormatException e) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        var name = getConfigEntryName();
        // With user "bob" and entry name "web" the quoted target is "bob@web"; without a user it
        // is just "web".
        var remoteName = (identity.unwrap().getUsername().hasUser()
                        ? identity.unwrap().getUsername().retrieveUsername() + "@"
                        : "")
                + name;
        return CommandBuilder.of().addQuoted(remoteName);
    }

    @Override
    public boolean isJumpServer() {
        return jumpServer != null && jumpServer == true;
    }

    @Override
    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.of(toConfigHost());
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity strategy parsed from the host entry takes precedence over the identity's SSH
        // identity; with neither, no identity is used.
        var parsed = SshConfig.toIdentityStrategy(getHostEntry());
        if (parsed.isPresent()) {
            return parsed.get();
        }

        var cmds = identity.unwrap().getSshIdentity();
        return cmds != null ? cmds : new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        // Any local, remote or dynamic forward counts as a tunnel.
        return getHostEntry().hasOption("LocalForward")
                || getHostEntry().hasOption("RemoteForward")
                || getHostEntry().hasOption("DynamicForward");
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    // Falls back to an empty config when the content can't be parsed
    private SshConfig getConfig() {
        try {
            // Parses the content fresh on each call; on failure the error is reported and an empty
            // config with no entries is returned.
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
        var config = getConfig();
        // Uses the same rule as toConfigHost, so the name in the command matches the host name in
        // the generated config.
        if (config.getConfigEntries().size() > 1) {
            return getConfig().getConfigEntries().getFirst().getName();
        } else {
            return distinctConfigHostName();
        }
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: gateway set and a tunnel store, identity complete, content present,
        // then the content parsed. Unlike getConfig, the parse here throws on invalid text. The
        // gateway chain is checked last.
        Validators.nonNull(gateway);
        Validators.isType(gateway, NetworkTunnelStore.class);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();
        Validators.nonNull(content);
        SshConfig.parse(content);
        checkValidGatewayChain();
    }
}
