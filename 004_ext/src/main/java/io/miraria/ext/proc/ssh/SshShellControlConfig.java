/*
 * Builds the command line for an OpenSSH-style client (ssh, sftp or similar) from one immutable
 * connection configuration. buildCommand is the entry point: it adds fixed client options, lazily
 * evaluated per-shell options, an inline config file for jump hosts and extra config, and the
 * askpass environment. All of these end up in an outer builder that shares the inner builder's
 * countdown. Many steps are lambdas taking the target ShellControl, so their values are worked out
 * only when the command is built or set up for a concrete shell. The static proxyJumpDisabled flag
 * is shared by every instance.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.HostHelper;
import io.miraria.core.FailableBiFunction;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.util.AskpassHelper;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.PackagePrivate;

@Builder(toBuilder = true)
@Value
public class SshShellControlConfig {

    /**
     * Process-wide switch: no shown code resets it, so once disableProxyJump runs, later builds
     * skip the explicit -oProxyJump=none.
     */
    @Getter
    @NonFinal
    private static boolean proxyJumpDisabled = false;

    public static void disableProxyJump() {
        proxyJumpDisabled = true;
    }

    String baseExecutable;

    /**
     * Gets the command passed to buildCommand (null when there is no remote command) and the
     * preferTty flag; its buildBase output is placed after the proxy options.
     */
    FailableBiFunction<String, Boolean, CommandBuilder, Exception> baseCommand;

    @PackagePrivate
    String displayHostName;
    SecretRetrievalStrategy password;
    SshIdentityStrategy identity;
    boolean checkLocalhostKey;
    boolean forwardX11;
    boolean noInteraction;
    SshConfig additionalOptions;
    Supplier<UUID> secretId;
    DataStore sourceStore;
    String tunnelArguments;
    @PackagePrivate
    boolean isForwardedToLocalhost;
    SshConfig additionalConfig;
    List<SshBaseStore<?>> jumpServers;

    /**
     * Lets the loops below treat a missing jump server list the same as an empty one.
     */
    private List<SshBaseStore<?>> getJumpServersOrEmpty() {
        return jumpServers != null ? jumpServers : List.of();
    }

    /**
     * Returns null when the shell cannot run local executables, when no ssh-sk-helper is found
     * locally, or when path translation leaves the path unchanged. In that last case the client
     * can find the helper on its own.
     */
    private static FilePath findSkHelper(ShellControl shell) throws Exception {
        if (!shell.getLocalSystemAccess().supportsExecutables()) {
            return null;
        }

        // A separate local shell is started only for the lookup and is closed by the try block.
        try (var local = LocalShell.getShell().start()) {
            Optional<FilePath> helper = local.view().findProgram("ssh-sk-helper");
            if (helper.isEmpty()) {
                return null;
            }

            // Only set the helper explicitly if the translated path differs from the local one
            var mappedPath = shell.getLocalSystemAccess().translateFromLocalSystemPath(helper.get());
            if (mappedPath.equals(helper.get())) {
                return null;
            }

            return mappedPath;
        }
    }

    /**
     * Shared by the main host and each jump host, so both get the same base options; only the
     * identity-specific options at the end differ.
     */
    private List<KeyValue> buildSshOptions(
            SecretRetrievalStrategy secretStrategy,
            SshIdentityStrategy identityStrategy,
            boolean x11Forwarding,
            boolean checkLocalhost,
            ShellControl sc) {
        var config = new ArrayList<KeyValue>();

        // With no password strategy, password authentication is turned off so the client never
        // prompts for one.
        if (secretStrategy instanceof SecretNoneStrategy) {
            config.add(new KeyValue("PasswordAuthentication", "no"));
        }

        // Disable connection multiplexing
        config.add(new KeyValue("ControlMaster", "no"));

        var verbose = AppPrefs.get() != null && AppPrefs.get().sshVerboseOutput().get();
        if (verbose) {
            config.add(new KeyValue("LogLevel", "DEBUG1"));
        }

        // "ask" makes the client query for unknown host keys; "accept-new" stores new keys
        // silently but still rejects changed ones.
        config.add(new KeyValue(
                "StrictHostKeyChecking",
                AppPrefs.get() != null && AppPrefs.get().dontAcceptNewHostKeys().get()
                        ? "ask"
                        : "accept-new"));

        if (x11Forwarding) {
            config.add(new KeyValue("ForwardX11", "yes"));
            // Trusted X11 forwarding is not enabled on Linux
            if (sc.getOsType() != OsType.LINUX) {
                config.add(new KeyValue("ForwardX11Trusted", "yes"));
            }
        }

        if (!checkLocalhost) {
            config.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        }

        config.addAll(identityStrategy.configOptions());
        return config;
    }

    /**
     * The handler is created with this configuration; buildCommand passes it to the askpass
     * registration.
     */
    WClosure createSuccessHandler() {
        return new WClosure(this);
    }

    WClosure2 createFailureHandler() {
        return new WClosure2(this);
    }

    /**
     * Gives "[name] [ssh]" when the source store has a saved or in-progress entry, otherwise just
     * "[ssh]".
     */
    private String getLogPrefix() {
        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore(), true)
                .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(getSourceStore()));
        return entry.isEmpty() ? "[ssh]" : "[" + entry.get().getName() + "] [ssh]";
    }

    /**
     * Options are added in a fixed order: executable, fixed options, config file, proxy settings,
     * base command, extra options, tunnel arguments, identity arguments, then the remote command.
     * Lambdas receive the target shell, which may be null.
     */
    @SneakyThrows
    CommandBuilder buildCommand(String cmd, boolean preferTty) {
        if (cmd != null) {
            // Strip the quoted user directory prefix if the user name contains spaces
            var pat = Pattern.compile("\".+?\\\\Users\\\\([^\\\\]+)\\\\(.+)\"");
            var m = pat.matcher(cmd);
            if (m.find()) {
                var group = m.group(1);
                if (group.contains(" ")) {
                    cmd = m.replaceFirst("\"$2\"");
                }
            }
        }

        var shellCommand = baseCommand.apply(cmd, preferTty);
        var disabledRemoteCommand = cmd == null;
        // The executable element throws on Windows when the client is not found on the PATH, with
        // a preconfigured error event.
        var builder = CommandBuilder.of()
                .add(sc -> {
                    if (sc != null && sc.getOsType() == OsType.WINDOWS) {
                        // On Windows, check that the OpenSSH client is available
                        try {
                            CommandSupport.isInLocalPathOrThrow("OpenSSH client", baseExecutable);
                        } catch (Exception ex) {
                            var event =
                                    ErrorEventFactory.fromThrowable(ex).link("https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview");
                            ErrorEventFactory.preconfigure(event);
                            throw ex;
                        }
                    }
                    return baseExecutable;
                })
                .add("-oIgnoreUnknown=\"PKCS11Provider,RemoteCommand,WarnWeakCrypto\"");
        builder.setup(sc -> {
            // These options depend on the shell's OS type, so they are worked out in setup and
            // added at index 2.
            builder.add(2, SshConfig.toArguments(buildSshOptions(password, identity, forwardX11, checkLocalhostKey, sc)));
        });

        // A remote command configured in user config must not override a given command or a
        // non-tty session.
        if (!preferTty || disabledRemoteCommand) {
            builder.add("-oRemoteCommand=none");
        }

        builder.add("-oWarnWeakCrypto=no");
        // Keepalives every 15 seconds with a limit of 2 missed replies drop a dead connection
        // after about 30 seconds.
        builder.add("-oServerAliveInterval=15");
        builder.add("-oServerAliveCountMax=2");

        // Only plain ssh gets tty flags. -T disables a pseudo-terminal and -tt forces one;
        // developer prefs can force -tt for non-tty use.
        if (baseExecutable.equals("ssh")) {
            if (!preferTty) {
                var forceTty = AppPrefs.get() != null && AppPrefs.get().developerMode().getValue()
                        && AppPrefs.get().developerForceSshTty().get();
                builder.add(forceTty ? "-tt" : "-T");
            } else {
                builder.add("-tt");
            }
        }

        builder.environment("SSH_SK_HELPER", sc -> {
            var helper = findSkHelper(sc);
            return helper != null ? helper.toString() : null;
        });

        Map<SshBaseStore<?>, SshConfig> jumpHostConfigs = new HashMap<>();
        for (var jumpHost : getJumpServersOrEmpty()) {
            jumpHostConfigs.put(jumpHost, jumpHost.toConfigHost());
        }

        // An inline config is written only when extra config or jump hosts exist. With a null
        // shell the element yields a placeholder string.
        if (additionalConfig != null || jumpHostConfigs.size() > 0) {
            builder.add(sc -> {
                if (sc == null) {
                    return "< file>";
                }

                var global = new ArrayList<KeyValue>();
                // The user and system config files are included at the top of the "*" block. Since
                // ssh keeps the first value it reads, their settings come before the extra
                // config's global options.
                global.add(new KeyValue("Include", "\"" + SshConfig.getUserConfigFile(sc) + "\""));
                global.add(new KeyValue("Include", "\"" + SshConfig.getSystemConfigFile(sc) + "\""));

                var entries = new ArrayList<SshConfig.HostEntry>();
                if (additionalConfig != null) {
                    entries.addAll(additionalConfig.copy().getConfigEntries());
                    // When the extra config has its own "*" entry, it is replaced by one merged
                    // entry: the includes first, then the original global options.
                    if (additionalConfig.findHostEntry("*").isPresent()) {
                        entries.remove(additionalConfig.getGlobalEntry());
                        var combined = new ArrayList<>(additionalConfig.getGlobalEntry().getConfig());
                        combined.addAll(0, global);
                        entries.addFirst(new SshConfig.HostEntry("*", combined));
                    } else {
                        entries.addFirst(new SshConfig.HostEntry("*", global));
                    }
                } else {
                    entries.addFirst(new SshConfig.HostEntry("*", global));
                }

                // Also add all required ssh options for the jump servers
                for (var e : jumpHostConfigs.entrySet()) {
                    // Each jump host's first entry gets the same option set as the main host. Its
                    // "*" entries are dropped so they cannot clash with the merged global block.
                    var jumpHostConfig = e.getValue().copy().getConfigEntries();
                    var jumpHostOptions = jumpHostConfig.getFirst();
                    var jumpHostEntries = buildSshOptions(
                            e.getKey().getPassword(),
                            e.getKey().getIdentityStrategy(),
                            e.getKey().hasX11Forward(),
                            checkLocalhostKey,
                            sc);
                    jumpHostOptions.getConfig().addAll(jumpHostEntries);
                    var extractWildcardConfig = new ArrayList<>(jumpHostConfig);
                    extractWildcardConfig.removeIf(hostEntry -> hostEntry.getName().equals("*"));
                    entries.addAll(extractWildcardConfig);
                }

                return SshConfig.buildConfigFileArgs(sc, SshConfigProcessor.process(sc,new SshConfig(entries, List.of())))
                        .buildFull(sc);
            });
        }

        // If extra config defines proxy jumps but no jump servers are given, this is false and
        // proxies is empty, so no ProxyJump argument is added and the config's own setting
        // applies.
        var noJumpHosts = jumpHostConfigs.size() == 0
                && (additionalConfig == null || additionalConfig.getProxyJumps().isEmpty());

        if (!noJumpHosts) {
            var proxies = jumpHostConfigs.values().stream()
                    .map(sshConfig -> sshConfig.getConfigEntries().getFirst().getName())
                    .toList();
            if (!proxies.isEmpty()) {
                builder.add("-oProxyJump=\"" + String.join(",", proxies) + "\"");
            }
        } else {
            // Explicitly disable proxy jumps unless a proxy command is configured
            var hasProxyCommand = additionalConfig != null
                    && additionalConfig.getConfigEntries().stream()
                            .anyMatch(all -> all.getConfig().stream()
                                    .anyMatch(kv -> kv.getKey().equals("ProxyCommand")));
            if (!hasProxyCommand && !proxyJumpDisabled) {
                builder.add("-oProxyJump=none");
            }
        }

        // Force a specific MAC for Home Assistant hosts
        builder.add(sc -> {
            var base = shellCommand.buildBase(sc);
            // The check is made on the lowercased base command text, so it matches the host
            // strings in any letter case.
            var needsBetterMac = base.toLowerCase().contains("homeassistant")
                    || base.toLowerCase().contains("hassio")
                    || base.toLowerCase().contains("haos");
            if (needsBetterMac) {
                var mac = CommandBuilder.of()
                        .add("-m")
                        .addQuoted("hmac-sha2-256-etm@openssh.com")
                        .add(base)
                        .buildFull(sc);
                return mac;
            }

            return base;
        });

        // Setup askpass and x11 forwarding if enabled
        var countDown = CountDown.of();
        builder.setCountDown(countDown);
        List<SecretQuery> strategies = new ArrayList<>();
        // Queries are collected in hop order (identity then password for each hop), then the main
        // identity, then the main password. This order defines the secret indexes.
        for (var hop : getJumpServersOrEmpty()) {
            if (hop.getIdentityStrategy().getAskpassStrategy().expectsQuery()) {
                strategies.add(
                        hop.getIdentityStrategy().getAskpassStrategy().query());
            }

            if (hop.getPassword().expectsQuery()) {
                strategies.add(hop.getPassword().query());
            }
        }

        if (identity.getAskpassStrategy().expectsQuery()) {
            strategies.add(identity.getAskpassStrategy().query());
        }

        if (getPassword().expectsQuery()) {
            strategies.add(getPassword().query());
        }

        // Jump host identities are prepared before the main identity.
        builder.setup(sc -> {
            for (var hop : getJumpServersOrEmpty()) {
                hop.getIdentityStrategy().prepareParent(sc);
            }
            identity.prepareParent(sc);
        });

        if (getAdditionalOptions() != null) {
            // Only the first entry of the extra options is turned into arguments; other entries
            // are ignored here.
            builder.add(
                    2,
                    SshConfig.toArguments(
                            getAdditionalOptions().getConfigEntries().getFirst().getConfig()));
        }

        if (tunnelArguments != null) {
            builder.add(tunnelArguments);
        }

        identity.buildCommand(builder);

        // DISPLAY is always set: to the shell's own DISPLAY when X11 forwarding is on and it
        // exists, otherwise to localhost:0.0.
        builder.environment("DISPLAY", sc -> {
            if (!forwardX11) {
                return "localhost:0.0";
            }

            var display = sc.view().getEnvironmentVariable("DISPLAY");
            if (display.isEmpty()) {
                return "localhost:0.0";
            }

            return display.get();
        });

        if (forwardX11) {
            X11Support.enable();
        }

        builder.setup(sc -> {
            // Three askpass paths: shells that can run local executables get a registered askpass
            // helper; tty sessions without that get a script holding stored secrets; all others
            // get a request script.
            if (sc.getLocalSystemAccess().supportsExecutables()) {
                SecretManager.expectAskpass(
                        builder.getUuid(),
                        secretId.get(),
                        strategies,
                        SecretQuery.prompt(false),
                        List.of(createSuccessHandler()),
                        List.of(createFailureHandler()),
                        builder.getCountDown(),
                        sc.isInteractive());

                var host = builder.getUuid();
                var secret = secretId.get();

                // SSH_ASKPASS_REQUIRE=force makes the client use the askpass program even when a
                // terminal is attached.
                builder.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
                builder.add(2, "-oNumberOfPasswordPrompts=3");
                if (sc.getLocalSystemAccess().supportsExecutableEnvironment()) {
                    AskpassHelper.setupAskpassEnvironment(builder, getLogPrefix(), host, secret, "SSH_ASKPASS");
                } else {
                    builder.environment(
                            "SSH_ASKPASS",
                            (inner) -> prepareWindowsPath(inner, AskpassHelper.createAskpassScript(inner, host, secret, getLogPrefix()))
                                    .toString());
                }

                // The SSH_ASKPASS value set just above is wrapped again, so whichever way it was
                // set, its evaluated path goes through prepareWindowsPath.
                var translated = (CommandBuilder.Element) builder.getEnvironmentVariables().get("SSH_ASKPASS");
                builder.environment(
                        "SSH_ASKPASS",
                        (inner) -> prepareWindowsPath(inner, FilePath.of(translated.evaluate(inner)))
                                .toString());
            } else if (preferTty) {
                // Reads stored secrets for this secret id: index 0, and index 1 when the identity
                // expects a query (otherwise index 0 again). Nothing is prepared if the pref
                // disables it or both are missing.
                var sshPassword =
                        SecretManager.get(new SecretReference(secretId.get(), identity.getAskpassStrategy().expectsQuery() ? 1 : 0))
                                .orElse(null);
                var pass = SecretManager.get(new SecretReference(secretId.get(), 0)).orElse(null);
                if (!AppPrefs.get().disableTerminalRemotePasswordPreparation().get() && (sshPassword != null || pass != null)) {
                    var allValues = new ArrayList<SecretValue>();
                    if (pass != null) {
                        allValues.add(pass);
                    }
                    if (sshPassword != null) {
                        allValues.add(sshPassword);
                    }
                    var passwordFile = ScriptHelper.createTerminalPreparedAskpassScript(allValues, sc, true);
                    setAskpassEnvironment(sc, builder, passwordFile);
                }
            } else {
                SecretManager.expectAskpass(
                        builder.getUuid(),
                        secretId.get(),
                        strategies,
                        SecretQuery.prompt(false),
                        List.of(createSuccessHandler()),
                        List.of(createFailureHandler()),
                        builder.getCountDown(),
                        sc.isInteractive());
                var pass = AskpassHelper.createRequestAskpassScript(sc, builder.getUuid(), getLogPrefix());
                setAskpassEnvironment(sc, builder, pass);
            }
        });
        if (cmd != null) {
            builder.add(cmd);
        }

        // sftp uses -P for the port option
        var finalBuilder = CommandBuilder.of().add(sc -> {
            var cmdString = builder.buildFull(sc);
            if (baseExecutable.equals("sftp")) {
                // sftp takes the port as -P, so every "-p " in the built string is rewritten.
                var fixed = cmdString.replaceAll("-p ", "-P ");
                return fixed;
            }

            return cmdString;
        });
        finalBuilder.setCountDown(builder.getCountDown());
        return finalBuilder;
    }

    /**
     * Paths are returned unchanged on non-Windows shells or when they are pure ASCII. Otherwise
     * the method tries a path relative to home, then a copy of the CLI executable. Both changed
     * cases cd the shell into home so the relative path resolves.
     */
    private FilePath prepareWindowsPath(ShellControl inner, FilePath localPath) throws Exception {
        if (inner.getOsType() != OsType.WINDOWS) {
            return localPath;
        }

        if (!hasNonAsciiChars(localPath)) {
            return localPath;
        }

        // Use a path relative to the home directory if possible
        var home = inner.view().userHome();
        if (localPath.startsWith(home)) {
            var rel = localPath.relativize(home);
            if (!hasNonAsciiChars(rel)) {
                inner.view().cd(home);
                return rel;
            }
        }

        // Otherwise fall back to a copy of the CLI executable in the local app data directory
        try {
            // The executable is copied under the local app data directory, replacing any older
            // copy. The result is made relative to the local user home.
            var temp = AppSystemInfo.ofWindows().getLocalAppData().resolve(AppNames.ofCurrent().getName()).resolve("bin").resolve("miraria.exe");
            Files.createDirectories(temp.getParent());
            Files.copy(AppInstallation.ofCurrent().getCliExecutablePath(), temp, StandardCopyOption.REPLACE_EXISTING);
            inner.view().cd(home);
            return FilePath.of(AppSystemInfo.ofCurrent().getUserHome().relativize(temp));
        } catch (Exception ex) {
            // Failure is recorded as an expected, omitted event and the original path is used.
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
            return localPath;
        }
    }

    private static boolean hasNonAsciiChars(FilePath filePath) {
        var chars = filePath.toString().toCharArray();
        for (var c : chars) {
            // Any char above 127 counts; for example, 'ë' (235) in a user folder name makes this
            // true.
            if (c > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets both askpass variables at once as fixed values and limits the client to 3 password
     * prompts.
     */
    private void setAskpassEnvironment(ShellControl sc, CommandBuilder commandBuilder, FilePath passwordFile) throws Exception {
        // Always use the askpass program
        commandBuilder.fixedEnvironment(Map.of(
                "SSH_ASKPASS", prepareWindowsPath(sc, passwordFile).toString(),
                "SSH_ASKPASS_REQUIRE", "force"));
        commandBuilder.add(2, "-oNumberOfPasswordPrompts=3");
    }
}
