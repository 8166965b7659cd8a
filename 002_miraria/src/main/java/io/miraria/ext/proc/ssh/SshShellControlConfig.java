/*
 * Holds the settings for one SSH-style connection and turns them into a CommandBuilder that
 * launches the client named by baseExecutable. The buildCommand method chains several steps into
 * one invocation: tty flags, -o options from buildSshOptions, an optional temporary config file
 * with extra and jump-host entries, ProxyJump, the base command, identity arguments, DISPLAY and
 * askpass environment. Jump servers are handled recursively: each builds its own config with
 * buildShellControlConfig("ssh") and feeds its buildSshOptions into the generated file. Most steps
 * are deferred into setup callbacks or lambdas that get a ShellControl later, so the final text
 * depends on the target shell. A final wrapper then renders the command and, for sftp, rewrites
 * the port flag.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.ext.DataStore;
import io.miraria.core.FailableSupplier;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.proc.util.AskpassScripts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

/**
 * Instances come from the Lombok builder, and toBuilder lets a caller copy a config with single
 * fields changed.
 */
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
public final class SshShellControlConfig {

    @Getter
    private final String baseExecutable;

    /**
     * Evaluated once per buildCommand call, before any setup callback runs; a failure is rethrown
     * unchecked through SneakyThrows.
     */
    @Getter
    private final FailableSupplier<CommandBuilder> baseCommand;

    /**
     * Only read to choose a default MAC algorithm; may be null, in which case that step is
     * skipped.
     */
    @Getter
    final String displayHostName;

    /**
     * SecretNoneStrategy turns password authentication off; a strategy that expects a query adds
     * its query after those of the jump servers.
     */
    @Getter
    private final SecretRetrievalStrategy password;

    @Getter
    private final SshIdentityStrategy identity;

    @Getter
    private final boolean checkLocalhostKey;

    @Getter
    private final boolean forwardX11;

    @Getter
    private final boolean noInteraction;

    /**
     * Only the global entry's options are appended to the -o list; its ProxyJump or ProxyCommand
     * options also change how ProxyJump is set.
     */
    @Getter
    private final SshConfig additionalOptions;

    /**
     * Read again each time a secret is registered or looked up, so it should return the same id on
     * every call.
     */
    @Getter
    private final Supplier<UUID> secretId;

    @Getter
    private final DataStore sourceStore;

    @Getter
    private final String tunnelArguments;

    @Getter
    final boolean isForwardedToLocalhost;

    /**
     * Has no getter; callers use isDisableInitTimeout, which also takes the jump servers into
     * account.
     */
    private final boolean disableInitTimeout;

    /**
     * Its host entries are written into the generated temporary config file, and a ProxyJump
     * option in it suppresses the automatic ProxyJump argument.
     */
    @Getter
    private final SshConfig additionalConfig;

    @Getter
    private final List<SshBaseStore<?>> jumpServers;

    /**
     * Rendered with the same shell control into one ProxyCommand value; when set, it also prevents
     * ProxyJump=none from being added.
     */
    @Getter
    private final CommandBuilder proxyCommand;

    /**
     * True when this config's flag is set or any jump server asks for it; with no jump servers
     * only the flag counts.
     */
    boolean isDisableInitTimeout() {
        return disableInitTimeout || resolveJumpServers().stream().anyMatch(jumpServer -> jumpServer.disableShellInitTimeout());
    }

    /**
     * Null-safe view: returns the stored list itself when present, otherwise an empty immutable
     * list.
     */
    List<SshBaseStore<?>> resolveJumpServers() {
        if (jumpServers != null) {
            return jumpServers;
        }

        return List.of();
    }

    /**
     * Needs the shell control for the OS type, the identity's options and the proxy command; a new
     * list is built on every call, so callers may change it.
     */
    @SneakyThrows
    List<KeyValue> buildSshOptions(ShellControl sc) {
        var options = new ArrayList<KeyValue>();

        // Avoid connection loss
        options.add(KeyValue.raw("ServerAliveInterval", "15"));
        // Timeout after 30 seconds
        options.add(KeyValue.raw("ServerAliveCountMax", "2"));

        // With no password strategy, ssh is told not to try password authentication at all.
        if (password instanceof SecretNoneStrategy) {
            options.add(KeyValue.raw("PasswordAuthentication", "no"));
        }

        // Keeps this connection from acting as a multiplexing master for other sessions.
        options.add(KeyValue.raw("ControlMaster", "no"));

        // AppPrefs.get() may be null, in which case no preference-driven option is added.
        if (AppPrefs.get() != null && AppPrefs.get().sshVerboseOutput().get()) {
            options.add(KeyValue.raw("LogLevel", "DEBUG1"));
        }

        // Host key policy: "no" in built-in config mode, otherwise "ask" or "accept-new" depending
        // on the preference.
        if (SshCommands.isConfigEnabled()) {
            options.add(KeyValue.raw("StrictHostKeyChecking", "no"));
        } else {
            if (AppPrefs.get() != null && AppPrefs.get().dontAcceptNewHostKeys().get()) {
                options.add(KeyValue.raw("StrictHostKeyChecking", "ask"));
            } else {
                options.add(KeyValue.raw("StrictHostKeyChecking", "accept-new"));
            }
        }

        if (forwardX11) {
            options.add(KeyValue.raw("ForwardX11", "yes"));
            // Trusted forwarding is requested only when the shell is not Linux.
            if (sc.getOsType() != OsType.LINUX) {
                options.add(KeyValue.raw("ForwardX11Trusted", "yes"));
            }
        }

        if (!checkLocalhostKey) {
            options.add(KeyValue.raw("NoHostAuthenticationForLocalhost", "yes"));
        }

        options.add(KeyValue.raw("ExitOnForwardFailure", "yes"));

        // Identity options come after the fixed ones, so the MAC check below sees them.
        options.addAll(identity.configOptions(sc));

        // Builtin SSH does not know the PKCS11Provider option
        options.removeIf(value -> {
            if (SshCommands.isConfigEnabled()
                    && value.getKey().equals("PKCS11Provider")
                    && value.getValue().equals("none")) {
                return true;
            }

            return false;
        });

        // Home Assistant needs a different MAC algorithm
        if (displayHostName != null
                && (displayHostName.contains("homeassistant")
                        || displayHostName.toLowerCase().contains("hassio")
                        || displayHostName.toLowerCase().contains("haos"))) {
            var customMacConfig = options.stream()
                    .filter(value -> value.getKey().equalsIgnoreCase("macs"))
                    .findAny();
            // The default MAC is added only when no earlier entry has a key equal to "macs"
            // ignoring case; additionalOptions are appended later, so a MACs entry there does not
            // stop this default.
            if (customMacConfig.isEmpty()) {
                options.add(KeyValue.raw("MACs", "hmac-sha2-256-etm@openssh.com"));
            }
        }

        if (additionalOptions != null) {
            options.addAll(additionalOptions.getGlobalEntry().getConfig());
        }

        if (proxyCommand != null) {
            options.add(KeyValue.raw("ProxyCommand", proxyCommand.buildFull(sc)));
        }

        return options;
    }

    SshPasswordPromptFilter createPasswordPromptProvider() {
        return new SshPasswordPromptFilter(this);
    }

    SshPassphrasePromptFormatter createPassphrasePromptProvider() {
        return new SshPassphrasePromptFormatter(this);
    }

    /**
     * Looks for a registered entry first, then one still being created; an entry named "web" gives
     * "[web] [ssh]", and no storage or no entry gives "[ssh]".
     */
    private String getStoreLabel() {
        var storage = DataStorage.get();
        if (storage == null) {
            return "[ssh]";
        }

        var entry = storage.getStoreEntryIfPresent(getSourceStore(), true)
                .or(() -> storage.getStoreEntryInProgressIfPresent(getSourceStore()));
        return entry.isEmpty() ? "[ssh]" : "[" + entry.get().getName() + "] [ssh]";
    }

    /**
     * pipe selects the tty flag and the askpass route; commandFinal is an optional remote command
     * appended last.
     */
    @SneakyThrows
    CommandBuilder buildCommand(String commandFinal, boolean pipe) {
        // Shorten a quoted path inside a Windows user directory whose name contains spaces
        if (commandFinal != null) {
            // For "\"C:\\Users\\a b\\docs\\x.txt\"", group 1 is "a b", which contains a space, so
            // the text becomes "\"docs\\x.txt\""; names without spaces are left unchanged, and
            // only the first match is replaced.
            var pat = Pattern.compile("\".+?\\\\Users\\\\([^\\\\]+)\\\\(.+)\"");
            Matcher matcher = pat.matcher(commandFinal);
            if (matcher.find() && matcher.group(1).contains(" ")) {
                commandFinal = matcher.replaceFirst("\"$2\"");
            }
        }

        var actualBaseCommand = baseCommand.get();

        var sshBuilder = SshCommands.createSshCommand(baseExecutable, pipe);
        // Ignore options that the local ssh client does not know
        sshBuilder.add("-oIgnoreUnknown=\"" + String.join(",", SshCommands.getSupportedOptions()) + "\"");
        sshBuilder.setup(sc -> {
            // The options need a shell control, so they are computed at setup time and inserted at
            // position 2 of the builder's elements.
            sshBuilder.add(2, SshConfig.toCommandArguments(buildSshOptions(sc)));
        });

        // Disable any configured remote command unless piping without a command
        if (!pipe || commandFinal != null) {
            sshBuilder.add("-oRemoteCommand=none");
        }

        sshBuilder.add("-oWarnWeakCrypto=no");

        // Tty flags apply only to the plain "ssh" executable: piping forces -tt, otherwise -T
        // unless developer mode and the force-tty preference are both on.
        if (baseExecutable.equals("ssh")) {
            if (pipe) {
                sshBuilder.add("-tt");
            } else {
                var forceTty = AppPrefs.get() != null
                        && AppPrefs.get().developerMode().getValue()
                        && AppPrefs.get().developerForceSshTty().get();
                sshBuilder.add(forceTty ? "-tt" : "-T");
            }
        }

        // Insertion order is kept so the ProxyJump list below names jump hosts in the order they
        // were given.
        LinkedHashMap<SshBaseStore<?>, SshConfig> jumpConfigs = new LinkedHashMap<>();
        for (var jump : resolveJumpServers()) {
            jumpConfigs.put(jump, jump.toConfigHost().copy());
        }

        // Add config file from ssh config
        if (additionalConfig != null || jumpConfigs.size() > 0) {
            // With no shell control the lambda returns a placeholder for display; returning null
            // means no config-file argument is produced.
            sshBuilder.add(sc -> {
                if (sc == null) {
                    return "< file>";
                }

                // Starts with no host entries but includes the quoted user and system config
                // files.
                var finalConfig = new SshConfig(
                        new ArrayList<>(),
                        List.of(
                                "\"" + SshConfig.getUserConfigFile(sc) + "\"",
                                "\"" + SshConfig.getSystemConfigFile(sc) + "\""));
                if (additionalConfig != null) {
                    finalConfig.getConfigEntries().addAll(additionalConfig.getConfigEntries());
                }

                if (jumpConfigs.size() > 0) {
                    var generatedEntries = new ArrayList<SshConfig.HostEntry>();
                    for (var jump : jumpConfigs.keySet()) {
                        var shellConfig = jump.buildShellControlConfig("ssh");
                        var config = jumpConfigs.get(jump);
                        // Jumps whose first host entry has no options add nothing to the file, yet
                        // their names still appear in ProxyJump; "*" entries are removed so a jump
                        // cannot add catch-all defaults.
                        if (!config.getFirstHostEntry().getConfig().isEmpty()) {
                            config.getFirstHostEntry()
                                    .getConfig()
                                    .addAll(shellConfig.buildSshOptions(sc));

                            config.getConfigEntries().removeIf(entry -> entry.getName().equals("*"));
                            generatedEntries.addAll(config.getConfigEntries());
                        }
                    }

                    var generatedConfig = new SshConfig(generatedEntries, List.of());
                    finalConfig.getConfigEntries().addAll(generatedConfig.getConfigEntries());
                }

                if (finalConfig.getConfigEntries().isEmpty()) {
                    return null;
                }

                // Appends an empty catch-all "*" entry when the merged entries have none.
                if (finalConfig.getConfigEntries().stream()
                        .noneMatch(hostEntry -> hostEntry.getName().equals("*"))) {
                    finalConfig.getConfigEntries().add(new SshConfig.HostEntry("*", new ArrayList<>()));
                }
                return SshConfig.configFileOption(sc, SshConfigWriter.writeTempConfig(sc, finalConfig))
                        .buildFull(sc);
            });
        }

        // Add jump host option manually if needed
        var proxyJumpOptions = new ArrayList<KeyValue>();
        // Without jump servers and with no explicit ProxyJump, ProxyJump=none is added unless a
        // proxy command is set or built-in mode is on; when the else branch is taken only because
        // additionalConfig or additionalOptions set ProxyJump, names is empty and nothing is
        // added.
        if (jumpConfigs.size() == 0
                && (additionalConfig == null || !additionalConfig.hasOption("ProxyJump"))
                && (additionalOptions == null || !additionalOptions.hasOption("ProxyJump"))) {
            boolean proxyCommandSet = (additionalConfig != null && additionalConfig.hasOption("ProxyCommand"))
                    || (additionalOptions != null && additionalOptions.hasOption("ProxyCommand"))
                    || (proxyCommand != null);
            // Builtin SSH does not support the ProxyJump option
            if (!proxyCommandSet && !SshCommands.isConfigEnabled()) {
                proxyJumpOptions.add(KeyValue.raw("ProxyJump", "none"));
            }
        } else {
            var names = jumpConfigs.values().stream()
                    .map(sshConfig -> sshConfig.getFirstHostEntry().getName())
                    .toList();
            if (!names.isEmpty()) {
                // Jump hosts named a and b produce a single escaped ProxyJump option with the
                // value "a,b".
                proxyJumpOptions.add(KeyValue.escape("ProxyJump", String.join(",", names)));
            }
        }
        sshBuilder.add(SshConfig.toCommandArguments(proxyJumpOptions));

        sshBuilder.add(actualBaseCommand);
        var sshCommand = sshBuilder;
        // The returned wrapper reuses this CountDown, so the askpass registration and the caller
        // share one instance.
        sshBuilder.setCountDown(CountDown.of());

        // Jump server queries are collected first, in jump order, then this connection's own
        // password query.
        var passwordFormatters = new ArrayList<SecretQuery>();
        for (var jump : resolveJumpServers()) {
            if (jump.getPassword().expectsQuery()) {
                passwordFormatters.add(jump.getPassword().query());
            }
        }

        if (getPassword().expectsQuery()) {
            passwordFormatters.add(getPassword().query());
        }

        // Every jump server's identity prepares the parent shell before this connection's identity
        // does.
        sshCommand.setup(sc -> {
            for (var jump : resolveJumpServers()) {
                jump.getIdentityStrategy().prepareParent(sc);
            }
            identity.prepareParent(sc);
        });

        if (this.tunnelArguments != null) {
            sshCommand.add(tunnelArguments);
        }

        identity.buildCommand(sshCommand);

        // Without X11 forwarding DISPLAY is always localhost:0.0; with it, the shell's own DISPLAY
        // is used when present.
        sshCommand.environment("DISPLAY", sc -> {
            var def = "localhost:0.0";
            if (!forwardX11) {
                return def;
            }

            var display = sc.view().getEnvironmentVariable("DISPLAY");
            if (display.isEmpty()) {
                return def;
            }

            return display.get();
        });

        if (forwardX11) {
            X11Support.setupX11Forwarding();
        }

        // Three askpass routes: local executables supported, piping without them, or interactive
        // without them. The first two register with SecretManager and force SSH_ASKPASS.
        sshCommand.setup(sc -> {
            if (sc.getLocalSystemAccess().supportsExecutables()) {
                SecretManager.expectAskpass(
                        sshCommand.getUuid(),
                        secretId.get(),
                        passwordFormatters,
                        SecretQuery.prompt(false),
                        List.of(createPasswordPromptProvider()),
                        List.of(createPassphrasePromptProvider()),
                        sshCommand.getCountDown(),
                        sc.isInteractive(),
                        true);

                var uuid = sshCommand.getUuid();
                var id = secretId.get();
                sshCommand.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
                sshCommand.add(2, "-oNumberOfPasswordPrompts=3");
                if (sc.getLocalSystemAccess().supportsExecutableEnvironment()) {
                    AskpassScripts.addAskpassEnvironment(sshCommand, getStoreLabel(), uuid, id, "SSH_ASKPASS");
                } else {
                    sshCommand.environment("SSH_ASKPASS", shellControl -> {
                        return AskpassScripts.createAskpassScript(shellControl, uuid, id, getStoreLabel())
                                .toString();
                    });
                }
                sshCommand.environment(
                        "SSH_ASKPASS", shellControl -> SshPasswordUtil.getCliExecutableForSsh(shellControl, true).toString());
            } else {
                if (pipe) {
                    // The second reference uses index 1 when the identity's askpass expects a
                    // query, else 0; the index-0 value is placed first in the script's list.
                    var passwordVal = SecretManager.get(new SecretReference(
                                    secretId.get(), identity.getAskpassStrategy().expectsQuery() ? 1 : 0))
                            .orElse(null);
                    var passwordVal2 = SecretManager.get(new SecretReference(secretId.get(), 0))
                            .orElse(null);
                    // When neither secret is stored, no askpass environment is set on this route.
                    if (passwordVal != null || passwordVal2 != null) {
                        var vals = new ArrayList<SecretValue>();
                        if (passwordVal2 != null) {
                            vals.add(passwordVal2);
                        }

                        if (passwordVal != null) {
                            vals.add(passwordVal);
                        }

                        setAskpassEnvironment(sshCommand, AskpassScripts.createSecretsScript(vals, sc, true));
                    }
                } else {
                    SecretManager.expectAskpass(
                            sshCommand.getUuid(),
                            secretId.get(),
                            passwordFormatters,
                            SecretQuery.prompt(false),
                            List.of(createPasswordPromptProvider()),
                            List.of(createPassphrasePromptProvider()),
                            sshCommand.getCountDown(),
                            sc.isInteractive(),
                            true);
                    setAskpassEnvironment(
                            sshCommand,
                            AskpassScripts.createStderrPassthroughScript(sc, sshCommand.getUuid(), getStoreLabel()));
                }
            }
        });

        if (commandFinal != null) {
            sshCommand.add(commandFinal);
        }
        // The wrapper renders the full ssh command only once a shell control is given; for sftp,
        // replaceAll rewrites every "-p " in that string to "-P ".
        var cmd = CommandBuilder.of().add(sc -> {
            var raw = sshCommand.buildFull(sc);
            // sftp does not use -p but -P as its port parameter
            if (baseExecutable.equals("sftp")) {
                raw = raw.replaceAll("-p ", "-P ");
            }
            return raw;
        });
        cmd.setCountDown(sshCommand.getCountDown());
        return cmd;
    }

    /**
     * Sets both variables as fixed environment and inserts the prompt limit at argument position
     * 2.
     */
    private static void setAskpassEnvironment(CommandBuilder commandBuilder, FilePath script) {
        commandBuilder.fixedEnvironment(Map.of(
                "SSH_ASKPASS", script.toString(),
                "SSH_ASKPASS_REQUIRE", "force"));
        commandBuilder.add(2, "-oNumberOfPasswordPrompts=3");
    }
}
