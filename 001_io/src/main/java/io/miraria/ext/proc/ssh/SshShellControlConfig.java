/*
 * Assembles the OpenSSH client command line for one session, and for sftp when that is the
 * executable. buildConfigOptions turns the fields, app preferences and the identity strategy into
 * -o options. buildCommand adds a temporary config file for extra host entries and jump servers,
 * the ProxyJump setting, tty flags, DISPLAY and askpass wiring. Most of that work sits in lambdas
 * and setup callbacks that run later, against the shell the command is built for. The static
 * internalMode flag is shared by every instance and changes host key checking, PKCS11Provider
 * handling and ProxyJump defaults.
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
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;

import io.miraria.core.FailableBiFunction;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ssh.SshConfig.HostEntry;
import io.miraria.ext.proc.util.AskpassScripts;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.PackagePrivate;

/**
 * Encapsulates everything that is needed to start a shell session with the corresponding ssh connection and tunnel setup
 */
@Builder(toBuilder = true)
@Value
public class SshShellControlConfig {

    /**
     * Static and shared across all instances; the shown code only ever sets it to true, so once
     * enabled it stays on for the life of the process.
     */
    @Getter
    private static boolean internalMode = false;

    public static void enableInternalMode() {
        internalMode = true;
    }

    /**
     * Compared literally with "ssh" and "sftp" below; on Windows shells it must also be found on
     * the local path.
     */
    String baseExecutable;
    /**
     * Receives the remote command, possibly with a shortened user path, and the tty flag; its
     * result is appended after all ssh options.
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
     * Its default entry feeds buildConfigOptions; its first host entry is also inserted as command
     * arguments in buildCommand.
     */
    SshConfig additionalOptions;
    Supplier<UUID> secretId;
    DataStore sourceStore;
    String tunnelArguments;
    @PackagePrivate
    boolean isForwardedToLocalhost;
    SshConfig additionalConfig;
    /**
     * May be null; code that iterates it goes through jumpServersOrEmpty.
     */
    List<ClusterStore<?>> jumpServers;

    private List<ClusterStore<?>> jumpServersOrEmpty() {
        if (jumpServers != null) {
            return jumpServers;
        }
        return List.of();
    }

    @SneakyThrows
    List<KeyValue> buildConfigOptions(ShellControl parent) {
        var out = new ArrayList<KeyValue>();
        out.add(new KeyValue("ServerAliveInterval","15"));
        out.add(new KeyValue("ServerAliveCountMax","2"));
        if (password instanceof SecretNoneStrategy) {
            out.add(new KeyValue("PasswordAuthentication", "no"));
        }
        out.add(new KeyValue("ControlMaster", "no"));
        if (AppPrefs.get() != null && AppPrefs.get().sshVerboseOutput().get()) {
            out.add(new KeyValue("LogLevel", "DEBUG1"));
        }
        // Internal mode skips strict host key checking
        if (isInternalMode()) {
            out.add(new KeyValue("StrictHostKeyChecking","no"));
        } else {
            if (AppPrefs.get() != null && AppPrefs.get().dontAcceptNewHostKeys().get()) {
                out.add(new KeyValue("StrictHostKeyChecking","ask"));
            } else {
                out.add(new KeyValue("StrictHostKeyChecking","accept-new"));
            }
        }
        if (forwardX11) {
            out.add(new KeyValue("ForwardX11", "yes"));
            // ForwardX11Trusted is only added when the parent shell is not Linux.
            if (parent.getOsType() != OsType.LINUX) {
                out.add(new KeyValue("ForwardX11Trusted", "yes"));
            }
        }
        if (!checkLocalhostKey) {
            out.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        }
        out.addAll(identity.configOptions(parent));
        // In internal mode, drop a PKCS11Provider option set to none
        out.removeIf(value -> {
            if (isInternalMode() && value.getKey().equals("PKCS11Provider") && value.getValue().equals("none")) {
                return true;
            }
            return false;
        });
        // Home Assistant hosts get an explicit MAC unless one is already configured
        if (displayHostName != null && (
                displayHostName.contains("homeassistant") ||
                        displayHostName.toLowerCase().contains("hassio") ||
                        displayHostName.toLowerCase().contains("haos"))) {
            // The key is matched case-insensitively against entries already in the list, so a MACs
            // option from the identity prevents the default; additionalOptions are only appended
            // afterwards and do not.
            var isMac = out.stream().filter(value -> value.getKey().equalsIgnoreCase("macs")).findAny();
            if (isMac.isEmpty()) {
                out.add(new KeyValue("MACs","hmac-sha2-256-etm@openssh.com"));
            }
        }
        if (additionalOptions != null) {
            out.addAll(additionalOptions.getDefaultEntry().getConfig());
        }
        return out;
    }

    PasswordPromptHandler createPasswordPromptHandler() {
        return new PasswordPromptHandler(this);
    }

    SecretRetrievalHandler createSecretRetrievalHandler() {
        return new SecretRetrievalHandler(this);
    }

    /**
     * Falls back to "[ssh]" when there is no storage or no entry for the source store, whether
     * saved or still in progress.
     */
    private String getLogPrefix() {
        var storage = DataStorage.get();
        if (storage == null) {
            return "[ssh]";
        }
        var curIfPresent = storage.getStoreEntryIfPresent(getSourceStore(), true);
        var e = curIfPresent.or(() -> storage.getStoreEntryInProgressIfPresent(getSourceStore()));
        if (e.isEmpty()) {
            return "[ssh]";
        }

        return "[" + e.get().getName() + "] [ssh]";
    }

    @SneakyThrows
    CommandBuilder buildCommand(String remoteCommand, boolean tty) {
        // A quoted Windows path below a user directory is shortened to the part after the user directory
        if (remoteCommand != null) {
            // Example: a command containing "C:\Users\my user\x.txt" has group 1 "my user", which
            // contains a space, so the quoted path becomes "x.txt"; without a space in the user
            // name nothing changes.
            var pat = Pattern.compile("\".+?\\\\Users\\\\([^\\\\]+)\\\\(.+)\"");
            var match = pat.matcher(remoteCommand);
            if (match.find()) {
                // Only adapt if it contains whitespaces
                if (match.group(1).contains(" ")) {
                    remoteCommand = match.replaceFirst("\"$2\"");
                }
            }
        }

        var bc = baseCommand.apply(remoteCommand, tty);
        var directly = remoteCommand == null;
        // The executable is resolved per shell; on Windows a missing OpenSSH client raises an
        // error that is preconfigured with a help link and then rethrown.
        var cmd = CommandBuilder.of().add(sc -> {
            if (sc != null && sc.getOsType() == OsType.WINDOWS) {
                try {
                    CommandSupport.isInLocalPathOrThrow("OpenSSH client", baseExecutable);
                } catch (Exception e) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).link("https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview"));
                    throw e;
                }
            }
            return baseExecutable;
        });
        // Lets ssh accept the three options added by this code even if the client does not
        // recognise them.
        cmd.add("-oIgnoreUnknown=\"PKCS11Provider,RemoteCommand,WarnWeakCrypto\"");
        // Runs in setup so the options depend on the actual shell's OS; index 2 places them right
        // after the executable and the IgnoreUnknown option.
        cmd.setup(shell -> {
            // Config options are evaluated on the shell the command is run from
            cmd.add(2, SshConfig.toCommandArguments(buildConfigOptions(shell)));
        });

        // Only an interactive session without a remote command keeps a RemoteCommand from the ssh
        // configuration.
        if (!tty || !directly) {
            // Overrides a RemoteCommand from the ssh configuration
            cmd.add("-oRemoteCommand=none");
        }
        cmd.add("-oWarnWeakCrypto=no");

        // Tty flags apply only to plain ssh; -tt forces a remote terminal even without a local
        // one, and developers can force it for non-tty commands too.
        if (baseExecutable.equals("ssh")) {
            if (tty) {
                cmd.add("-tt");
            } else {
                var forceTty = AppPrefs.get() != null
                        && AppPrefs.get().developerMode().getValue()
                        && AppPrefs.get().developerForceSshTty().get();
                cmd.add(forceTty ? "-tt" : "-T");
            }
        }

        // The LinkedHashMap keeps jump server order, which the ProxyJump list depends on; each
        // config is copied because its entries are modified below.
        var jumpHosts = new LinkedHashMap<ClusterStore<?>, SshConfig>();
        for (ClusterStore<?> jss : jumpServersOrEmpty()) {
            jumpHosts.put(jss, jss.toConfigHost().copy());
        }

        if (additionalConfig != null || jumpHosts.size() > 0) {
            // Without a shell it returns fixed text instead of writing a file.
            cmd.add(sc -> {
                if (sc == null) {
                    return "< file>";
                }

                // The base config references the user and system config files, so their settings
                // still apply next to the added entries.
                var base = new SshConfig(
                        new ArrayList<>(),
                        List.of(
                        "\"" + SshConfig.defaultConfigFile(sc) + "\"",
                        "\"" + SshConfig.systemConfigFile(sc) + "\""));

                if (additionalConfig != null) {
                    base.getHostEntries().addAll(additionalConfig.getHostEntries());
                }
                if (jumpHosts.size() > 0) {
                    var jhEntries = new ArrayList<HostEntry>();
                    for (ClusterStore<?> jss : jumpHosts.keySet()) {
                        var parentConfig = jss.buildShellControlConfig("ssh");
                        var ce = jumpHosts.get(jss);
                        // Append config options to first entry
                        ce.getFirstNonDefaultEntry().getConfig().addAll(parentConfig.buildConfigOptions(sc));
                        // Remove all "*" entries
                        ce.getHostEntries().removeIf(hostEntry -> hostEntry.getName().equals("*"));
                        jhEntries.addAll(ce.getHostEntries());
                    }
                    var jhConfig = new SshConfig(jhEntries, List.of());
                    base.getHostEntries().addAll(jhConfig.getHostEntries());
                }
                // A "*" entry is added if none remains, since jump host "*" entries were removed
                // above.
                if (base.getHostEntries().stream().noneMatch(hostEntry -> hostEntry.getName().equals("*"))) {
                    base.getHostEntries().add(new HostEntry("*", new ArrayList<>()));
                }

                // The merged config is written to a temporary file and passed to ssh as its config
                // file option.
                return SshConfig.configFileOption(sc, SshConfigFiles.writeTempConfig(sc, base)).buildFull(sc);
            });
        }

        var jumpConfig = new ArrayList<KeyValue>();
        // Without jump servers, ProxyJump is set to none unless a ProxyJump or ProxyCommand is
        // configured or internal mode is on.
        if (jumpHosts.size() == 0) {
            if ((additionalConfig != null && additionalConfig.hasOption("ProxyJump")) ||
                    (additionalOptions != null && additionalOptions.hasOption("ProxyJump"))) {
                // A configured ProxyJump is kept
            } else if ((additionalConfig != null && additionalConfig.hasOption("ProxyCommand")) ||
                    (additionalOptions != null && additionalOptions.hasOption("ProxyCommand"))) {
                // A configured ProxyCommand is kept
            } else if (isInternalMode()) {
                // Internal mode adds no ProxyJump
            } else {
                jumpConfig.add(new KeyValue("ProxyJump", "none"));
            }
        } else {
            // Example: jump servers whose first entries are named a and b give ProxyJump "a,b", in
            // list order.
            var jumpString = jumpHosts.values().stream().map(sshJumpHostKey ->
                            sshJumpHostKey.getFirstNonDefaultEntry().getName())
                    .toList();
            if (!jumpString.isEmpty()) {
                jumpConfig.add(new KeyValue("ProxyJump", "\"" + String.join(",", jumpString) + "\""));
            }
        }
        cmd.add(SshConfig.toCommandArguments(jumpConfig));

        cmd.add(bc);
        cmd.setCountDown(CountDown.of());

        // Query order is each jump server's identity then password, followed by the target
        // identity and the target password; one jump server with a password and a target with
        // passphrase and password gives three queries.
        var configQueries = new ArrayList<SecretQuery>();
        for (ClusterStore<?> jss : jumpServersOrEmpty()) {
            if (jss.getIdentityStrategy().getAskpassStrategy().expectsQuery()) {
                configQueries.add(jss.getIdentityStrategy().getAskpassStrategy().query());
            }
            if (jss.getPassword().expectsQuery()) {
                configQueries.add(jss.getPassword().query());
            }
        }
        if (identity.getAskpassStrategy().expectsQuery()) {
            configQueries.add(identity.getAskpassStrategy().query());
        }
        if (getPassword().expectsQuery()) {
            configQueries.add(getPassword().query());
        }

        // Identities of the jump servers are prepared before the target's, on the shell the
        // command runs from.
        cmd.setup(shell -> {
            // Prepare the identities of the jump servers and the target on the parent shell
            for (ClusterStore<?> jss : jumpServersOrEmpty()) {
                jss.getIdentityStrategy().prepareParent(shell);
            }
            identity.prepareParent(shell);
        });

        // Also inserted at index 2; getFirst throws if additionalOptions has no host entries.
        if (additionalOptions != null) {
            cmd.add(2, SshConfig.toCommandArguments(additionalOptions.getHostEntries()
                    .getFirst()
                    .getConfig()));
        }

        if (tunnelArguments != null) {
            cmd.add(tunnelArguments);
        }
        identity.buildCommand(cmd);

        // Falls back to localhost:0.0 when X11 is not forwarded or the shell has no DISPLAY
        // variable.
        cmd.environment("DISPLAY", sc -> {
            var none = "localhost:0.0";
            if (!forwardX11) {
                return none;
            }

            var forward = sc.view().getEnvironmentVariable("DISPLAY");
            if (forward.isEmpty()) {
                return none;
            }

            return forward.get();
        });

        if (forwardX11) {
            X11Support.setupX11Forwarding();
        }

        // Only one of three branches runs: an askpass executable when the local system supports
        // executables, pre-filled secrets for tty sessions, or a stderr askpass script.
        cmd.setup(sc -> {
            if (sc.getLocalSystemAccess().supportsExecutables()) {
                SecretManager.expectAskpass(
                        cmd.getUuid(), secretId.get(), configQueries,
                        SecretQuery.prompt(false),
                List.of(createPasswordPromptHandler()),
                List.of(createSecretRetrievalHandler()), cmd.getCountDown(),
                        sc.isInteractive());

                var mode = cmd.getUuid();
                var id = secretId.get();
                // Create scripts and pass them to ssh, allowing up to three password prompts
                cmd.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
                cmd.add(2, "-oNumberOfPasswordPrompts=3");

                if (sc.getLocalSystemAccess().supportsExecutableEnvironment()) {
                    AskpassScripts.configureEnvironment(
                            cmd, getLogPrefix(), mode, id, "SSH_ASKPASS");
                } else {
                    cmd.environment("SSH_ASKPASS", sc2 -> prepareExecutablePath(sc2,
                            AskpassScripts.createAskpassScript(sc2,
                                    mode, id, getLogPrefix())).toString());
                }

                // The supplier just registered is captured first, so the replacement can wrap it
                // and run its path through prepareExecutablePath without calling itself.
                var askpassSupplier = cmd.getEnvironmentVariables().get("SSH_ASKPASS");
                cmd.environment("SSH_ASKPASS", sc2 -> {
                    var s = FilePath.of(askpassSupplier.evaluate(sc2));
                    return prepareExecutablePath(sc2, s).toString();
                });
                return;
            }

            if (tty) {
                // For tty terminals, only already known secrets are passed on
                var identityPassphrase = (SecretValue)
                        SecretManager.get(new SecretReference(secretId.get(), identity.getAskpassStrategy().expectsQuery() ? 1 : 0)).orElse(null);
                var userPrompt = (SecretValue) SecretManager.get(new SecretReference(secretId.get(), 0)).orElse(null);
                // Nothing is prepared when the preference disables it or neither secret is already
                // stored.
                if (!AppPrefs.get().disableTerminalRemotePasswordPreparation().get() && (identityPassphrase != null || userPrompt != null)) {
                    var secretVars = new ArrayList<SecretValue>();
                    // The user prompt secret is placed before the identity passphrase in the
                    // script.
                    if (userPrompt != null) {
                        secretVars.add(userPrompt);
                    }
                    if (identityPassphrase != null) {
                        secretVars.add(identityPassphrase);
                    }
                    setAskpassEnvironment(sc, cmd, AskpassScripts.createSecretsScript(secretVars, sc,true));
                }
                return;
            }

            SecretManager.expectAskpass(
                    cmd.getUuid(), secretId.get(), configQueries,
                    SecretQuery.prompt(false),
                    List.of(createPasswordPromptHandler()),
                    List.of(createSecretRetrievalHandler()),
                    cmd.getCountDown(), sc.isInteractive());

            setAskpassEnvironment(sc, cmd, AskpassScripts.createStderrAskpassScript(sc, cmd.getUuid(), getLogPrefix()));
        });

        if (remoteCommand != null) {
            cmd.add(remoteCommand);
        }

        // The whole command is rendered into one string per shell; the wrapper shares the inner
        // countdown so callers observe the same one.
        var wrapped = CommandBuilder.of().add(sc -> {
            var full = cmd.buildFull(sc);
            // sftp takes the port as -P
            if (baseExecutable.equals("sftp")) {
                // Applies to the whole string, so "-p 2222" becomes "-P 2222", as does any other
                // "-p " in it.
                full = full.replaceAll("-p ", "-P ");
            }
            return full;
        });
        wrapped.setCountDown(cmd.getCountDown());
        return wrapped;
    }

    /**
     * Only Windows paths with non-ASCII characters are changed; every other path is returned as
     * is.
     */
    private FilePath prepareExecutablePath(ShellControl sc, FilePath remotePath) throws Exception {
        if (sc.getOsType() != OsType.WINDOWS) {
            return remotePath;
        }

        var nonAscii = hasNonAsciiChars(remotePath);
        if (!nonAscii) {
            return remotePath;
        }

        // If the path lies under the user home and its relative form is ASCII, the shell changes
        // into the home directory and the relative path is used instead.
        var userHome = sc.view().userHome();
        if (remotePath.startsWith(userHome)) {
            var rel = remotePath.relativize(userHome);
            if (!hasNonAsciiChars(rel)) {
                sc.view().cd(userHome);
                return rel;
            }
        }

        try {
            // Copy the CLI executable into the local app data directory and refer to it relative to the user home
            var sshHome = AppSystemInfo.ofWindows()
                    .getLocalAppData()
                    .resolve(AppNames.ofCurrent().getName())
                    .resolve("bin")
                    .resolve("miraria.exe");
            Files.createDirectories(sshHome.getParent());
            Files.copy(
                    AppInstallation.ofCurrent().getCliExecutablePath(),
                    sshHome,
                    StandardCopyOption.REPLACE_EXISTING);
            sc.view().cd(userHome);
            var local = AppSystemInfo.ofCurrent().getUserHome();
            var rel = local.relativize(sshHome);
            return FilePath.of(rel);
        } catch (Exception ex) {
            // A failed copy is reported as expected and omitted, and the original path is
            // returned.
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
            return remotePath;
        }
    }

    private static boolean hasNonAsciiChars(FilePath remotePath) {
        // Any UTF-16 char above 127 counts, including surrogate halves.
        for (char c : remotePath.toString().toCharArray()) {
            if (c > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same effect as the executable branch: askpass is forced and ssh allows three password
     * prompts, inserted at index 2.
     */
    private void setAskpassEnvironment(ShellControl sc, CommandBuilder b, FilePath askpassScript) throws Exception {
        b.fixedEnvironment(Map.of("SSH_ASKPASS", prepareExecutablePath(sc, askpassScript).toString(), "SSH_ASKPASS_REQUIRE",
                "force"));
        b.add(2, "-oNumberOfPasswordPrompts=3");
    }
}
