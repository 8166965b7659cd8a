/*
 * Represents an SSH connection whose target and options come from user-written ssh config text,
 * with an identity and a gateway to reach the host through. The content is parsed again on every
 * access. Most SSH-facing methods read options from the first parsed host entry and fall back to
 * the identity when the config gives no user, password or key. toConfigHost and getConfigEntryName
 * choose the alias the same way, so the host named by buildBaseCommand is defined in the config
 * from buildBaseConfig.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentitySwitchStore;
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
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonTypeName("sshConfigString")
public final class SshConfigStringStore extends SshBaseStore<ShellStoreState> implements SelfReferentialStore {

    private final DataStoreEntryRef<NetworkTunnelStore> gateway;
    /**
     * Both Boolean flags may be null; the accessors below treat null as false.
     */
    private final Boolean useGatewayWithProxyJump;
    private final String content;
    private final IdentityValue identity;
    private final Boolean dontInteractWithSystem;

    @Override
    public IdentitySwitchStore withIdentity(IdentityValue identity) {
        return toBuilder().identity(identity).build();
    }

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public SshConfig toConfigHost() {
        var copy = getConfig().copy();
        var global = copy.getDefaultEntry().getConfig();
        // With more than one host entry the first one is the target; otherwise the target options
        // are those of the default entry.
        var entry = copy.getHostEntries().size() > 1
                ? copy.getHostEntries().getFirst()
                : copy.getDefaultEntry();
        // While a gateway tunnel session is active, the target's Port and HostName are replaced by
        // the effective values. Removing each key before adding it keeps a single value per key.
        if (isGatewayTunnelSessionActive()) {
            // Point the entry at the local end of the active gateway tunnel session
            var options = entry.getConfig();
            options.removeIf(keyValue -> {
                return keyValue.getKey().equals("Port");
            });
            options.add(new KeyValue("Port", getEffectivePort() + ""));
            options.removeIf(keyValue -> {
                return keyValue.getKey().equals("HostName");
            });
            options.add(new KeyValue("HostName", getEffectiveHostName()));
        }

        if (copy.getHostEntries().size() > 1) {
            return copy;
        } else {

            // A single-entry config is wrapped in a new host entry named by
            // distinctConfigHostName, so it can be addressed by alias just like the multi-entry
            // case.
            var hostName = distinctConfigHostName();
            var newHost = new SshConfig.HostEntry(hostName, global);
            return new SshConfig(newHost);
        }
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null && dontInteractWithSystem;
    }

    @Override
    protected boolean hasX11Forward() {
        return getHostEntry().isOptionEnabled("ForwardX11") || getHostEntry().isOptionEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        // The identity's password strategy is used when it has one; otherwise no password is
        // supplied.
        SecretRetrievalStrategy fromIdentity = getIdentity().unwrap().getPassword();
        if (fromIdentity != null) {
            return fromIdentity;
        }

        return new SecretNoneStrategy();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        return gateway;
    }

    @Override
    public boolean useGatewayWithProxyJump() {
        return useGatewayWithProxyJump != null && useGatewayWithProxyJump;
    }

    @Override
    public HostAddress getHostAddress() {
        // Looks up Hostname first, then HostName, and uses localhost when neither is present.
        return HostAddress.of(getHostEntry().getOption("Hostname", getHostEntry().getOption("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the config wins over the identity's username; with neither, no user is
        // set.
        var fromConfig = getHostEntry().getOption("User", null);
        if (fromConfig != null) {
            return new UsernameStrategy.Fixed(fromConfig);
        }

        if (identity != null) {
            return identity.unwrap().getUsername();
        }

        return new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port means 22, and a non-integer value such as "Port abc" also yields 22
        // instead of failing.
        var value = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        // The target is the config alias, prefixed with user@ when the identity supplies a
        // username, for example alice@web_01. SneakyThrows lets checked exceptions from retrieving
        // the username pass without being declared.
        var host = getConfigEntryName();
        var hostString = (identity.unwrap().getUsername().hasUser() ?
                identity.unwrap().getUsername().retrieveUsername() + "@" : "") + host;
        return CommandBuilder.of().addQuoted(hostString);
    }

    @Override
    protected Optional<SshConfig> buildBaseConfig() {
        return Optional.of(toConfigHost());
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // Key settings found in the host entry take precedence over the identity's ssh key;
        // NoIdentityStrategy is used when neither provides one.
        var fromConfig = SshConfig.toIdentityStrategy(getHostEntry(), true);
        if (fromConfig.isPresent()) {
            return fromConfig.get();
        }

        var fromIdentity = identity.unwrap().getSshIdentity();
        if (fromIdentity != null) {
            return fromIdentity;
        }

        return new NoIdentityStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        return getHostEntry().hasOption("LocalForward")
                || getHostEntry().hasOption("RemoteForward")
                || getHostEntry().hasOption("DynamicForward");
    }

    private SshConfig getConfig() {
        // A parse error is reported through the error handler and turned into an empty config
        // instead of being thrown to the caller.
        try {
            return SshConfig.parse(content);
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return new SshConfig(List.of(), List.of());
        }
    }

    private SshConfig.HostEntry getHostEntry() {
        return getConfig().getHostEntries().getFirst();
    }

    public String getConfigEntryName() {
        var config = getConfig();
        // Mirrors the alias choice in toConfigHost: the first entry's name when there are several
        // entries, otherwise the generated distinct name.
        if (config.getHostEntries().size() > 1) {
            return getConfig().getHostEntries().getFirst().getName();
        } else {
            return distinctConfigHostName();
        }
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    @Override
    public void checkComplete() throws ValidationException {
        // Checks run in order: gateway present and of tunnel type; identity complete, including
        // password and ssh key; content present and parseable, since parse fails here on malformed
        // text; and finally the gateway chain.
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
