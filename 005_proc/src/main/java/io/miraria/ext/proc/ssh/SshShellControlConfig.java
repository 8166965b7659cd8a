/*
 * Builds the ssh client command for a connection described by this immutable, builder-created
 * value. It combines a base command with option flags, a generated config file for jump servers
 * and extra host entries, and askpass wiring for secrets. createCommand is the entry point: it
 * adds static arguments at once and registers lazy elements, environment functions and setup
 * callbacks, which the CommandBuilder later evaluates against the shell that runs ssh. Secret
 * queries for jump servers, identity and password are collected in a fixed order and handed to
 * SecretManager. Askpass script paths pass through toAskpassPath so that Windows paths with
 * non-ASCII characters still work.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.FailableBiFunction;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.PackagePrivate;

@Builder(toBuilder = true)
@Value
public class SshShellControlConfig {

    /**
     * Produces the host-specific part of the command from the possibly rewritten remote command
     * and the terminal flag; its buildBase output becomes the element right after "ssh".
     */
    FailableBiFunction<String, Boolean, CommandBuilder, Exception> baseCommand;
    @PackagePrivate
    String displayHostName;
    SecretRetrievalStrategy password;
    SshIdentityStrategy identity;
    boolean checkLocalhostKey;
    boolean forwardX11;
    boolean noInteraction;
    /**
     * Only the options of its first config entry are used; they are inserted as -o arguments right
     * after "ssh".
     */
    SshConfigHost additionalOptions;
    /**
     * Queried each time an id is needed; the same id goes to SecretManager.expectAskpass, the
     * askpass scripts and the SecretReference lookups in the terminal path.
     */
    Supplier<UUID> secretId;
    DataStore sourceStore;
    /**
     * Appended verbatim as a single argument when non-null.
     */
    String tunnelArguments;
    @PackagePrivate
    boolean isForwardedToLocalhost;
    /**
     * Host entries rendered into the generated config file; if it has a "*" entry, that entry also
     * receives the Include lines.
     */
    SshConfigHost additionalConfig;
    /**
     * May be null, which jumpServersOrEmpty treats as empty; each server contributes a config
     * host, a ProxyJump name, setup work and its own secret queries.
     */
    List<SshBaseStore<?>> jumpServers;

    private List<SshBaseStore<?>> jumpServersOrEmpty() {
        return jumpServers != null ? jumpServers : List.of();
    }

    /**
     * Returns a path only when the shell can run local executables, ssh-sk-helper is on the local
     * PATH, and translating it into the shell's view of the local system changes it; in every
     * other case it returns null.
     */
    private static FilePath findSshSkHelper(ShellControl sc) throws Exception {
        if (!sc.getLocalSystemAccess().supportsExecutables()) {
            return null;
        }

        // A separate local shell is started just for the lookup and closed by try-with-resources
        // before returning.
        try (var local = LocalShell.getShell().start()) {
            var h = CommandSupport.findProgram(local, "ssh-sk-helper");
            if (h.isEmpty()) {
                return null;
            }

            var mapped = sc.getLocalSystemAccess().translateFromLocalSystemPath(h.get());
            if (mapped.equals(h.get())) {
                return null;
            }

            return mapped;
        }
    }

    /**
     * Produces KeyValue pairs later rendered as -o arguments or config lines. It is used both for
     * the target and for each jump server, so the result depends only on the parameters, the
     * shell's OS type and preferences. Identity options always come last.
     */
    private List<KeyValue> buildSshOptions(
            SecretRetrievalStrategy passwordStrategy,
            SshIdentityStrategy identityStrategy,
            boolean forwardX11,
            boolean checkLocalhostKey,
            ShellControl sc) {
        var options = new ArrayList<KeyValue>();
        if (passwordStrategy instanceof SecretRetrievalStrategy.None) {
            options.add(new KeyValue("PasswordAuthentication", "no"));
        }
        options.add(new KeyValue("ControlMaster", "no"));
        // When preferences are not available, verbose logging stays off and new host keys are
        // accepted.
        if (AppPrefs.get() != null && AppPrefs.get().sshVerboseOutput().get()) {
            options.add(new KeyValue("LogLevel", "DEBUG1"));
        }
        if (AppPrefs.get() != null && AppPrefs.get().dontAcceptNewHostKeys().get()) {
            options.add(new KeyValue("StrictHostKeyChecking", "ask"));
        } else {
            options.add(new KeyValue("StrictHostKeyChecking", "accept-new"));
        }
        if (forwardX11) {
            options.add(new KeyValue("ForwardX11", "yes"));
            // Linux shells get only ForwardX11; any other OS type also gets ForwardX11Trusted.
            if (sc.getOsType() != OsType.LINUX) {
                options.add(new KeyValue("ForwardX11Trusted", "yes"));
            }
        }
        if (!checkLocalhostKey) {
            options.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        }

        options.addAll(identityStrategy.configOptions());
        return options;
    }

    final HostNameFormatter createQueryHandler() {
        return new HostNameFormatter(this);
    }

    @SneakyThrows
    final CommandBuilder createCommand(String command, boolean isTerminal) {
        // Quoted paths inside a user home whose user name contains spaces are passed relative to that home
        var fixedCommand = command;
        if (command != null) {
            // Example: "C:\\Users\\A B\\docs\\run.bat" in quotes gives group 1 = "A B", which
            // contains a space, so the quoted part becomes "docs\\run.bat". Only the first match
            // is replaced, and user names without spaces leave the command unchanged.
            var pattern = Pattern.compile("\".+?\\\\Users\\\\([^\\\\]+)\\\\(.+)\"");
            var matcher = pattern.matcher(command);
            if (matcher.find() && matcher.group(1).contains(" ")) {
                fixedCommand = matcher.replaceFirst("\"$2\"");
            }
        }

        var commandBuilder = baseCommand.apply(fixedCommand, isTerminal);
        var hasCommand = fixedCommand != null;
        var cmd = CommandBuilder.of()
                .add(sc -> {
                            // The check runs only for Windows shells; a null shell, as in display
                            // rendering, skips it.
                            if (sc != null && sc.getOsType() == OsType.WINDOWS) {
                                try {
                                    // Make sure an OpenSSH client is available
                                    CommandSupport.isInLocalPathOrThrow("OpenSSH client", "ssh");
                                } catch (Exception ex) {
                                    // The error is annotated with a documentation link and
                                    // rethrown, so building the command fails.
                                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                                            .link(
                                                    "https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview"));
                                    throw ex;
                                }
                            }

                            return "ssh";
                        })
                .add(sc -> {
                    // The base is lowercased for the substring checks; matching hosts get "-m" and
                    // the quoted MAC name appended, rendered into one full string.
                    var base = commandBuilder.buildBase(sc);

                    // Home Assistant hosts get an explicit MAC algorithm
                    if (base.toLowerCase().contains("homeassistant")
                            || base.toLowerCase().contains("hassio")
                            || base.toLowerCase().contains("haos")) {
                        return CommandBuilder.of()
                                .add(base)
                                .add("-m")
                                .addQuoted("hmac-sha2-256-etm@openssh.com")
                                .buildFull(sc);
                    }

                    return base;
                });
        // The option list needs the executing shell for its OS type, so it is built in a setup
        // callback and inserted at index 1, ahead of the base.
        cmd.setup((cc) -> {
            cmd.add(1, SshConfigHost.toOptionArguments(buildSshOptions(password, identity, forwardX11, checkLocalhostKey, cc)));
        });
        // Tells ssh to skip these two keys if the client does not know them, so the -o flags below
        // do not abort older clients.
        cmd.add("-oIgnoreUnknown=\"RemoteCommand,WarnWeakCrypto\"");
        // A configured RemoteCommand may only run for a terminal session without an explicit
        // command; every other case disables it.
        if (!isTerminal || hasCommand) {
            cmd.add("-oRemoteCommand=none");
        }
        // ssh sends a keepalive probe every 5 seconds and disconnects after 2 unanswered ones,
        // about 10 seconds of silence.
        cmd.add("-oWarnWeakCrypto=no")
                .add("-oServerAliveInterval=5")
                .add("-oServerAliveCountMax=2");

        if (isTerminal) {
            cmd.add("-tt");
        } else {
            // Non-terminal sessions get -T (no pty) unless developer mode and the force-tty
            // preference are both on.
            var tty =
                    AppPrefs.get() != null && AppPrefs.get().developerMode().getValue()
                            && AppPrefs.get().developerForceSshTty().get();
            cmd.add(tty ? "-tt" : "-T");
        }

        // Try to resolve ssh-sk-helper
        cmd.environment("SSH_SK_HELPER", sc -> {
            var f = findSshSkHelper(sc);
            return f != null ? f.toString() : null;
        });

        // Each jump server's config host is computed once here and reused both for the generated
        // file and for the ProxyJump list.
        Map<SshBaseStore<?>, SshConfigHost> configs = new HashMap<>();
        for (SshBaseStore<?> js : jumpServersOrEmpty()) {
            configs.put(js, js.toConfigHost());
        }

        // Shell config
        if (additionalConfig != null || configs.size() > 0) {
            cmd.add(sc -> {
                if (sc == null) {
                    // Without a shell, as in display rendering, a placeholder stands in for the
                    // file argument.
                    return "< file>";
                }

                // Both include files go into the "*" block so their settings apply to every host
                // in the generated file.
                var include = new ArrayList<KeyValue>();
                include.add(new KeyValue(
                        "Include",
                        "\"" + SshConfigHost.globalIncludePath(sc) + "\""));
                include.add(
                        new KeyValue("Include", "\"" + SshConfigHost.userIncludePath(sc) + "\""));

                var configOptions = new ArrayList<SshConfigHost.ConfigOption>();

                // Add defaults
                if (additionalConfig != null) {
                    configOptions.addAll(additionalConfig.getRootConfig().getConfigOptions());
                    // Handle wildcard first
                    if (additionalConfig.findOption("*").isPresent()) {
                        configOptions.remove(additionalConfig.getWildcardOption());
                        var newSub = new ArrayList<>(additionalConfig.getWildcardOption().getOptions());
                        newSub.addAll(0, include);
                        configOptions.addFirst(new SshConfigHost.ConfigOption("*", newSub));
                    } else {
                        configOptions.addFirst(new SshConfigHost.ConfigOption("*", include));
                    }

                } else {
                    configOptions.addFirst(new SshConfigHost.ConfigOption("*", include));
                }

                // Each jump server's own auth and X11 options are appended to its first root
                // entry; its "*" entries are dropped so that only one wildcard block exists, and
                // the rest is appended.
                for (var e : configs.entrySet()) {
                    var rootOptions = e.getValue().getRootConfig().getConfigOptions();
                    rootOptions
                            .getFirst()
                            .getOptions()
                            .addAll(buildSshOptions(
                                    e.getKey().getPassword(),
                                    e.getKey().getIdentityStrategy(),
                                    e.getKey().hasX11Forward(),
                                    checkLocalhostKey,
                                    sc));
                    var processed = new ArrayList<>(rootOptions);
                    processed.removeIf(configOption -> configOption.getHostPattern().equals("*"));
                    configOptions.addAll(processed);
                }
                var config = new SshConfigHost(configOptions, List.of());
                var content = config.render();
                var file = sc.view()
                        .writeTextFileDeterministic(sc.getSystemTemporaryDirectory().join("miraria-config"), content);
                // Restricted to mode 600, since ssh rejects config files with loose permissions;
                // Windows shells skip this.
                if (sc.getOsType() != OsType.WINDOWS) {
                    sc.command(CommandBuilder.of().add("chmod", "600").addFile(file))
                            .executeAndCheck();
                }
                TrackEvent.withTrace("Writing SSH config")
                        .tag("file", file)
                        .tag("content", content)
                        .handle();
                return SshConfigHost.toCommand(sc, file).buildFull(sc);
            });
        }

        // True when there are no jump servers and additionalConfig is absent or has no host
        // entries.
        var noCustomConfig = configs.size() == 0 && (additionalConfig == null || additionalConfig.getHostEntries().isEmpty());

        // Jump hosts
        if (!noCustomConfig) {
            // Uses each jump server's first host pattern, comma-separated; hosts a and b give
            // -oProxyJump="a,b", resolved through the generated file.
            var jumps = configs.values().stream()
                    .map(host -> {
                        return host.getConfigOptions().getFirst().getHostPattern();
                    })
                    .toList();
            if (!jumps.isEmpty()) {
                cmd.add("-oProxyJump=\"" + String.join(",", jumps) + "\"");
            }
        } else {
            // Searches every entry of additionalConfig for a ProxyCommand key.
            var custom = additionalConfig != null && additionalConfig.getConfigOptions().stream().anyMatch(configOption -> configOption.getOptions().stream().anyMatch(keyValue -> keyValue.getKey().equals("ProxyCommand")));
            if (!custom) {
                // Without jump servers, disable ProxyJump unless a ProxyCommand is configured
                cmd.add("-oProxyJump=none");
            }
        }

        var sshBuilder = cmd;

        // Query order: for each jump server its identity then its password, then the target's
        // identity, then the target's password; this list is handed to SecretManager.expectAskpass
        // as is.
        var queries = new ArrayList<SecretQuery>();
        for (SshBaseStore<?> js : jumpServersOrEmpty()) {
            if (js.getIdentityStrategy().getAskpassStrategy().expectsQuery()) {
                queries.add(js.getIdentityStrategy().getAskpassStrategy().query());
            }
            if (js.getPassword().expectsQuery()) {
                queries.add(js.getPassword().query());
            }
        }

        if (identity.getAskpassStrategy().expectsQuery()) {
            queries.add(identity.getAskpassStrategy().query());
        }

        if (getPassword().expectsQuery()) {
            queries.add(getPassword().query());
        }

        // Runs against the executing shell; every jump server identity is prepared before the
        // target identity.
        sshBuilder.setup((c) -> {
            for (SshBaseStore<?> js : jumpServersOrEmpty()) {
                js.getIdentityStrategy().prepareParent(c);
            }
            identity.prepareParent(c);
        });

        if (getAdditionalOptions() != null) {
            sshBuilder.add(
                    1,
                    SshConfigHost.toOptionArguments(
                                    getAdditionalOptions().getConfigOptions().getFirst().getOptions()));
        }

        if (tunnelArguments != null) {
            sshBuilder.add(tunnelArguments);
        }

        // The identity strategy adds its own arguments to the builder.
        identity.buildCommand(sshBuilder);

        // Pass on the parent's DISPLAY for nested X11 forwards
        sshBuilder.environment("DISPLAY", sc -> {
            var local = "localhost:0.0";
            if (!forwardX11) {
                return local;
            }

            var d = sc.view().getEnvironmentVariable("DISPLAY");
            if (!d.isBlank() && !d.equals(sc.getShellDialect().environmentVariable("DISPLAY"))) {
                return d;
            }

            return local;
        });
        if (forwardX11) {
            // Called once while building, not per executing shell.
            WslDistributions.prepareX11Forwarding();
        }

        // Askpass wiring depends on whether the shell can run local executables. If so, requests
        // are registered and SSH_ASKPASS points to a script. A terminal without local executables
        // gets a prepared script only if secrets are stored. A non-terminal one gets a passthrough
        // script.
        sshBuilder.setup((c) -> {
            var local = c.getLocalSystemAccess().supportsExecutables();
            if (local) {
                // Registration is keyed by the builder UUID and tied to its countdown, so askpass
                // calls from this ssh process find these queries.
                SecretManager.expectAskpass(
                        sshBuilder.getUuid(),
                        secretId.get(),
                        queries,
                        SecretQuery.prompt(false),
                        List.of(new HostKeyConfirmFilter()),
                        List.of(createQueryHandler()),
                        sshBuilder.getCountDown(),
                        c.isInteractive());

                var requestUuid = sshBuilder.getUuid();
                var askpassSecretId = secretId.get();
                // "force" makes ssh use the askpass program even when a terminal is attached; the
                // prompt limit is inserted right after "ssh".
                sshBuilder.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
                sshBuilder.add(1, "-oNumberOfPasswordPrompts=3");

                if (c.getLocalSystemAccess().supportsExecutableEnvironment()) {
                    AskpassScripts.addAskpassEnvironment(
                            sshBuilder, "[ssh]", requestUuid, askpassSecretId, "SSH_ASKPASS");
                } else {
                    sshBuilder.environment("SSH_ASKPASS", sct -> {
                        var script = AskpassScripts.createAskpassScript(
                                sct, requestUuid, askpassSecretId, "[ssh]");
                        return toAskpassPath(sct, script).toString();
                    });
                }

                // The element that set SSH_ASKPASS is read before being overwritten, then wrapped
                // so its evaluated path always passes through toAskpassPath.
                var ref = (CommandBuilder.Element) sshBuilder.getEnvironmentVariables().get("SSH_ASKPASS");
                sshBuilder.environment("SSH_ASKPASS", sct -> {
                    return toAskpassPath(sct, FilePath.of(ref.evaluate(sct))).toString();
                });
            } else {
                if (isTerminal) {
                    // Secret indexes: the identity passphrase is 0 when the identity expects a
                    // query, and the password is then 1; otherwise the password is 0.
                    var identitySecret = identity.getAskpassStrategy().expectsQuery()
                            ? SecretManager.get(new SecretReference(secretId.get(), 0)).orElse(null)
                            : null;
                    var passwordSecret = SecretManager.get(
                                    new SecretReference(
                                            secretId.get(),
                                            identity.getAskpassStrategy().expectsQuery() ? 1 : 0))
                            .orElse(null);
                    // Injects stored secrets only if the preference allows it and at least one
                    // exists, identity before password.
                    if (!AppPrefs.get().disableTerminalRemotePasswordPreparation().get()
                            && (identitySecret != null || passwordSecret != null)) {
                        // Inject passwords if we have any provided
                        var secrets = new ArrayList<SecretValue>();
                        if (identitySecret != null) {
                            secrets.add(identitySecret);
                        }
                        if (passwordSecret != null) {
                            secrets.add(passwordSecret);
                        }
                        var script = ScriptHelper.createTerminalPreparedAskpassScript(secrets, c, true);
                        applyAskpass(c, sshBuilder, script);
                    }
                } else {
                    // Non-terminal shells without local executables still register the queries; a
                    // passthrough script relays prompts by the builder UUID.
                    SecretManager.expectAskpass(
                            sshBuilder.getUuid(),
                            secretId.get(),
                            queries,
                            SecretQuery.prompt(false),
                            List.of(new HostKeyConfirmFilter()),
                            List.of(createQueryHandler()),
                            sshBuilder.getCountDown(),
                            c.isInteractive());
                    // Non-terminal case
                    var script = AskpassScripts.createPassthroughScript(c, sshBuilder.getUuid(), "[ssh]");
                    applyAskpass(c, sshBuilder, script);
                }
            }
        });

        if (fixedCommand != null) {
            sshBuilder.add(fixedCommand);
        }

        return sshBuilder;
    }

    /**
     * Non-Windows shells and pure-ASCII paths are returned unchanged. A script under the user home
     * with an ASCII relative part is returned relative to home after changing the shell's working
     * directory there, so the relative path stays valid. Otherwise the CLI executable is copied
     * and referenced relative to home.
     */
    private FilePath toAskpassPath(ShellControl sc, FilePath script) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return script;
        }

        if (!hasNonAsciiChars(script)) {
            return script;
        }

        // Non-ASCII askpass paths on Windows need a workaround
        var home = sc.view().userHome();
        if (script.startsWith(home)) {
            var rel = script.relativize(home);
            if (!hasNonAsciiChars(rel)) {
                sc.view().cd(home);
                // Path is ascii and relative to home, we can use it directly
                return rel;
            }
        }

        try {
            // Copy the CLI executable into the local app data directory and use it relative to the user home
            var miraria = AppSystemInfo.ofWindows()
                    .getLocalAppData()
                    .resolve(AppNames.ofCurrent().getName())
                    .resolve("bin")
                    .resolve("miraria.exe");
            // Creates the bin directory if needed; any existing copy is replaced each time.
            Files.createDirectories(miraria.getParent());
            Files.copy(
                    AppInstallation.ofCurrent().getCliExecutablePath(),
                    miraria,
                    StandardCopyOption.REPLACE_EXISTING);
            sc.view().cd(home);
            // Relative to the local user's home, while the shell's working directory is set to the
            // shell's home view.
            return FilePath.of(AppSystemInfo.ofCurrent().getUserHome().relativize(miraria));
        } catch (Exception ex) {
            // Any failure is reported through ErrorEventFactory with omit() and the original
            // script path is returned.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            return script;
        }
    }

    /**
     * Any char above 127 counts; "Zoë" returns true because 'ë' is 235.
     */
    private static boolean hasNonAsciiChars(FilePath rel) {
        for (char c : rel.toString().toCharArray()) {
            if (c > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets both variables as fixed values and inserts the prompt limit right after "ssh",
     * mirroring the local-executable path.
     */
    private void applyAskpass(ShellControl sc, CommandBuilder sshBuilder, FilePath script) throws Exception {
        var ref = toAskpassPath(sc, script).toString();
        sshBuilder.fixedEnvironment(Map.of(
                "SSH_ASKPASS", ref,
                "SSH_ASKPASS_REQUIRE", "force"));
        sshBuilder.add(1, "-oNumberOfPasswordPrompts=3");
    }
}
