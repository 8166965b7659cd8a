/*
 * Holds an SSH connection defined by raw config text plus a gateway, identity and two flags, and
 * turns it into the values the base SSH store needs. Each query parses the text again through
 * getConfig; a parse error is reported and an empty config used instead. Values written in the
 * text take priority over the identity: User and the identity file win when present. toConfigHost
 * builds the config passed to SSH, rewriting HostName and Port when a gateway tunnel session is
 * active. checkComplete, unlike getConfig, lets a parse error propagate.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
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

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("sshConfigString")
@Value
@Jacksonized
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SshConfigStringStore extends SshBaseStore<ShellStoreState> implements SelfReferentialStore {

    DataStoreEntryRef<ShellStore> gateway;
    String content;
    IdentityValue identity;
    Boolean dontInteractWithSystem;
    Boolean jumpServer;

    @Override
    public Class<ShellStoreState> getStateClass() {
        return ShellStoreState.class;
    }

    @Override
    public SshConfigHost toConfigHost() {
        // With more than one host entry the first one is edited; with one or none the global
        // host's options are, and those become the single entry built below.
        var h = getConfig().copy();
        var opts = h.getGlobalHost().getOptions();
        SshConfigHost.ConfigOption good =
                h.getHosts().size() > 1 ? h.getHosts().getFirst() : h.getGlobalHost();

        // Port and HostName are removed before being added so each appears once, pointing at the
        // tunnel's effective endpoint.
        if (isGatewayTunnelSessionActive()) {
            // Override config
            var goodOpts = good.getOptions();
            goodOpts.removeIf(keyValue -> keyValue.getKey().equals("Port"));
            goodOpts.add(new KeyValue("Port", getEffectivePort() + ""));
            goodOpts.removeIf(keyValue -> keyValue.getKey().equals("HostName"));
            goodOpts.add(new KeyValue("HostName", getEffectiveHostName()));
        }

        if (h.getHosts().size() > 1) {
            return h;
        }

        // With one host entry or fewer, the global options are emitted under a generated distinct
        // name, matching what getConfigEntryName returns.
        var name = distinctConfigHostName();
        return new SshConfigHost(new SshConfigHost.ConfigOption(name, opts));
    }

    @Override
    protected boolean dontInteractWithSystem() {
        return dontInteractWithSystem != null && dontInteractWithSystem;
    }

    @Override
    protected boolean hasX11Forward() {
        // X11 counts as forwarded when either the plain or trusted option is enabled in the first
        // host entry.
        return getHostEntry().isEnabled("ForwardX11") || getHostEntry().isEnabled("ForwardX11Trusted");
    }

    @Override
    public SecretRetrievalStrategy getPassword() {
        var s = getIdentity().unwrap().getPassword();
        // A missing identity password becomes an explicit None strategy.
        return s != null ? s : new SecretRetrievalStrategy.None();
    }

    @Override
    public DataStoreEntryRef<ShellStore> getGateway() {
        return gateway;
    }

    @Override
    public HostAddress getHostAddress() {
        // "Hostname" is looked up first and "HostName" is the fallback, with localhost if both are
        // absent.
        return HostAddress.of(getHostEntry().getOption("Hostname", getHostEntry().getOption("HostName", "localhost")));
    }

    @Override
    public UsernameStrategy getUser() {
        // A User option in the text overrides the identity's username; with no identity set the
        // result is None.
        var fromConf = getHostEntry().getOption("User", (String) null);
        if (fromConf != null) {
            return new UsernameStrategy.Fixed(fromConf);
        }

        return identity != null
                ? identity.unwrap().getUsername()
                : new UsernameStrategy.None();
    }

    @Override
    public int getPort() {
        // A missing Port gives 22, and an unparsable one such as "abc" also gives 22.
        var tt = getHostEntry().getOption("Port", "22");
        try {
            return Integer.parseInt(tt);
        } catch (NumberFormatException exception) {
            return 22;
        }
    }

    @Override
    @SneakyThrows
    protected CommandBuilder buildBaseCommand() {
        // With user "alice" and entry name "myhost" the argument is alice@myhost; without a user
        // it is just myhost, added as one quoted word.
        var name = getConfigEntryName();
        var withLogin = (identity.unwrap().getUsername().hasUser()
                        ? identity.unwrap().getUsername().retrieveUsername() + "@"
                        : "")
                + name;
        return CommandBuilder.of().addQuoted(withLogin);
    }

    @Override
    public boolean isJumpServer() {
        return jumpServer != null && jumpServer;
    }

    @Override
    protected Optional<SshConfigHost> buildBaseConfig() {
        return Optional.of(toConfigHost());
    }

    @Override
    protected SshIdentityStrategy getIdentityStrategy() {
        // An identity strategy written in the first host entry wins; otherwise the identity's SSH
        // identity, or NoneStrategy when that is null.
        var c = SshConfigHost.parseIdentityStrategy(getHostEntry());
        if (c.isPresent()) {
            return c.get();
        }

        var strat = identity.unwrap().getSshIdentity();
        return strat != null ? strat : new NoneStrategy();
    }

    @Override
    protected boolean hasTunnels() {
        // Any LocalForward, RemoteForward or DynamicForward option counts as a tunnel.
        return getHostEntry().hasOption("LocalForward")
                || getHostEntry().hasOption("RemoteForward")
                || getHostEntry().hasOption("DynamicForward");
    }

    @Override
    public boolean isPerUser() {
        return identity.isPerUser();
    }

    private SshConfigHost getConfig() {
        var cont = content;
        SshConfigHost h;
        try {
            // The content is parsed on every call; nothing is cached, so changes to this value are
            // always seen.
            h = SshConfigHost.parse(cont);
        } catch (Exception e) {
            // Parse errors are reported and replaced with an empty config, so callers keep running
            // instead of throwing.
            ErrorEventFactory.fromThrowable(e).handle();
            h = new SshConfigHost(List.of(), List.of());
        }
        return h;
    }

    private SshConfigHost.ConfigOption getHostEntry() {
        return getConfig().getHosts().getFirst();
    }

    public String getConfigEntryName() {
        var h = getConfig();
        // Uses the same choice as toConfigHost: the first entry's name when there are several,
        // else the generated distinct name.
        var entry = h.getHosts().size() > 1
                ? getConfig().getHosts().getFirst().getName()
                : distinctConfigHostName();
        return entry;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Checks run in order: gateway present and a shell store, identity with its password and
        // SSH identity complete, content present and parseable, then the gateway chain.
        Validators.nonNull(gateway);
        Validators.isType(gateway, ShellStore.class);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
        identity.checkCompleteSshIdentity();

        Validators.nonNull(content);
        // Parsing here lets a syntax error surface as a validation failure, where getConfig would
        // only report it.
        SshConfigHost.parse(content);
        checkValidGatewayChain();
    }
}
