/*
 * Prepares git commands with their environment and options: an ssh command passed as
 * GIT_SSH_COMMAND, GIT_ASKPASS and SSH_ASKPASS prompts routed through SecretManager, a Windows
 * gpg.exe when signing needs it, and -c options for TLS verification, CA bundle and HTTP proxy.
 * configureEnvironment and runLsRemote run the same sequence. First come gpg probing and the
 * Windows PATH update, then the ssh command and fixed environment, then the askpass, gpg and HTTP
 * options. The probed ssh, gpg and git locations and the set of checked identity strategies are
 * static and shared by all calls for the life of the process.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.AppCertStore;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.secret.SecretQueryFilter;
import io.miraria.app.secret.SecretQueryProgress;
import io.miraria.app.secret.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.AskpassAlert;
import io.miraria.app.util.HttpProxy;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.proc.ProcPrefsProvider;
import io.miraria.ext.proc.proxy.NetworkProxyStore;
import io.miraria.ext.proc.ssh.SshConfig;

import lombok.SneakyThrows;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class GitEnvironment {

    /**
     * Fixed identifier given both to SecretManager.expectAskpass and to the askpass scripts. The
     * session id below is instead random for each class load.
     */
    public static final UUID askpassHandlerId = UUID.fromString("e19e1468-8a73-49e6-ac31-02022250e900");
    private static final UUID askpassSessionId = UUID.randomUUID();
    /**
     * For the three cached paths, a null field means not yet probed. A reference holding null
     * means probed with nothing usable found, so the probe is not repeated.
     */
    private static AtomicReference<String> sshPath;
    private static AtomicReference<String> gpgPath;
    private static AtomicReference<String> gitPath;

    /**
     * Options are added at index 1, so for a command starting with git, like the one in
     * runLsRemote, they sit before the subcommand as git requires for -c. Each supplier returns
     * null when its option does not apply.
     */
    private static void addHttpConfig(CommandBuilder command) {
        command.add(
                1,
                control -> {
                    if (HttpProxy.disableTlsVerification()) {
                        return "-c http.sslVerify=\"false\"";
                    }

                    return null;
                });
        command.add(
                1,
                control -> {
                    // The CA option is emitted only when the bundle file exists at the moment the
                    // supplier runs.
                    var b = AppCertStore.getBundleFileFilePath();
                    if (!Files.exists(b)) {
                        return null;
                    }

                    return "-c http.sslCAInfo=\"" + b + "\"";
                });
        command.add(
                1,
                control -> {
                    var proxy = HttpProxy.getActiveProxy();
                    if (proxy.isEmpty()) {
                        return null;
                    }

                    return "-c http.proxyAuthMethod=basic -c http.proxy=\""
                            + proxy.get().toUrl().replace("http://", "") + "\"";
                });
    }

    private static void addGpgProgramOption(CommandBuilder command) {
        command.add(
                1,
                control -> {
                    // gpgPath is set only by prepareGpgProgram, so without that call, or off
                    // Windows, no gpg.program option is added.
                    if (gpgPath == null || gpgPath.get() == null) {
                        return null;
                    }

                    return "-c gpg.program=\"" + gpgPath.get() + "\"";
                });
    }

    private static String toDisplayPrompt(String prompt) {
        if (prompt.contains("https") && prompt.contains("Password") && prompt.contains("github.com")) {
            return prompt.replaceAll("Password", "Personal access token");
        }
        if (prompt.contains("Password")) {
            return prompt.replaceAll("Password", "Password/token");
        }
        return prompt;
    }

    private static void addAskpassOptions(CommandBuilder command) {
        var list = new ArrayList<SecretQuery>();
        // Fallback query that shows the askpass dialog; during application shutdown it returns
        // CANCELLED instead of opening one.
        var socketQuery = new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt, boolean newPassword) {
                if (AppOperationMode.isInShutdown()) {
                    return new SecretQueryResult(
                            null,
                            SecretQueryState.CANCELLED);
                }

                return AskpassAlert.queryRaw(toDisplayPrompt(prompt), null, false);
            }

            @Override
            public boolean retryOnFail() {
                return true;
            }

            @Override
            public boolean requiresUserInteraction() {
                return true;
            }

            @Override
            public boolean respectDontCacheSetting() {
                return false;
            }

            @Override
            public Duration cacheDuration() {
                return null;
            }
        };
        // The same query object is added twice, and any identity-strategy query added below with
        // addFirst goes ahead of both.
        list.add(socketQuery);
        list.add(socketQuery);

        var identityStrategy = PrefsProvider.get(ProcPrefsProvider.class)
                .getIdentityStrategy()
                .getValue();
        // Only when the SSH identity strategy's askpass handling expects a query is its query
        // placed first; it delegates every prompt unchanged.
        if (identityStrategy.getAskpassStrategy() != null
                && identityStrategy.getAskpassStrategy().expectsQuery()) {
            list.addFirst(new SecretQuery() {
                @Override
                public SecretQueryResult query(String prompt, boolean newPassword) {
                    return identityStrategy.getAskpassStrategy().query().query(prompt, newPassword);
                }

                @Override
                public boolean retryOnFail() {
                    return true;
                }

                @Override
                public boolean requiresUserInteraction() {
                    return true;
                }

                @Override
                public boolean respectDontCacheSetting() {
                    return false;
                }

                @Override
                public Duration cacheDuration() {
                    return null;
                }
            });
        }

        var username = PrefsProvider.get(ProcPrefsProvider.class).getUsername().getValue();
        var hasUsername = username != null && !username.isBlank();
        var gitStrategy = PrefsProvider.get(ProcPrefsProvider.class).getPasswordStrategy().getValue();
        var gitStrategyWorks = false;
        // A missing strategy or a throwing checkComplete leaves gitStrategyWorks false. The
        // exception is swallowed, so the password filter simply stays inactive.
        try {
            if (gitStrategy != null) {
                gitStrategy.checkComplete();
                gitStrategyWorks = true;
            }
        } catch (Exception ignored) {
        }

        // Answers prompts that mention username but not password, case-insensitively, with the
        // configured username if it isn't blank. Otherwise it returns empty and the prompt falls
        // through to the queries.
        var usernameFilter = new SecretQueryFilter() {
            @Override
            public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt, boolean newPasssword) {
                var isUsernameQuery = prompt.toLowerCase().contains("username") &&
                        !prompt.toLowerCase().contains("password");
                if (!isUsernameQuery) {
                    return Optional.empty();
                }

                if (!hasUsername) {
                    return Optional.empty();
                }

                return Optional.of(InPlaceSecretValue.of(username));
            }
        };
        // gitStrategyWorks is reassigned above, so the anonymous class can't capture it;
        // strategyReady is its final copy.
        var strategyReady = gitStrategyWorks;
        var strategy =  gitStrategy;
        // Mirror case: prompts mentioning password but not username are answered from the password
        // strategy's query, with newPassword false. A prompt naming both words matches neither
        // filter. Any empty result leaves the prompt to the queries.
        var passwordFilter = new SecretQueryFilter() {
            @Override
            public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt, boolean newPasssword) {
                var isUsernameQuery = !prompt.toLowerCase().contains("username") &&
                        prompt.toLowerCase().contains("password");
                if (!isUsernameQuery) {
                    return Optional.empty();
                }

                if (!strategyReady) {
                    return Optional.empty();
                }

                var query = strategy.query();
                if (query == null) {
                    return Optional.empty();
                }

                var res = query.query(prompt, false);
                if (res.getSecret() == null) {
                    return Optional.empty();
                }

                return Optional.of(res.getSecret());
            }
        };

        // Registers the queries and filters under the same session and handler ids that the
        // askpass environment below receives.
        SecretManager.expectAskpass(
                askpassSessionId,
                askpassHandlerId,
                list,
                socketQuery,
                List.of(usernameFilter, passwordFilter),
                List.of(),
                CountDown.of(),
                true,
                false
        );
        io.miraria.ext.proc.util.AskpassScripts.addAskpassEnvironment(
                command,
                "[git]",
                askpassSessionId,
                askpassHandlerId,
                "GIT_ASKPASS",
                "SSH_ASKPASS");
        // force makes OpenSSH use SSH_ASKPASS even when a terminal is available or DISPLAY is
        // unset.
        command.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");

        // An empty credential.helper clears git's configured helpers. When both username and
        // password can be supplied by the filters, stored credentials are then not consulted.
        if (hasUsername && strategyReady) {
            command.add(1, "-c", "credential.helper=\"\"");
        }
    }

    /**
     * Only strategies whose checkComplete passed are recorded, so a failing strategy is checked
     * again on every call.
     */
    private static final Set<SshIdentityStrategy> checkedStrategies = new HashSet<>();

    @SneakyThrows
    private static CommandBuilder buildSshCommand(ShellControl parent, GitRemote remote) {
        SshIdentityStrategy identityStrategy = null;
        try {
            // With no strategy set, calling checkComplete on null throws as well. Any failure
            // leaves identityStrategy null, and the ssh command is built without identity options.
            var strat = PrefsProvider.get(ProcPrefsProvider.class).getIdentityStrategy().getValue();
            if (!checkedStrategies.contains(strat)) {
                strat.checkComplete();
                checkedStrategies.add(strat);
            }
            identityStrategy = strat;
        } catch (Exception ignored) {
        }

        if (identityStrategy != null) {
            try {
                identityStrategy.prepareParent(parent);
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }
        }

        var pathConst = "ssh";
        // On Windows the built-in OpenSSH client is probed once under the class lock and used by
        // absolute path if it exists. Otherwise, and on other systems, the plain name ssh is used.
        if (parent.getOsType() == OsType.WINDOWS) {
            synchronized (GitEnvironment.class) {
                if (sshPath == null) {
                    var cache = new AtomicReference<String>();
                    if (parent.getShellDialect().createFileExistsCommand(parent, "C:/Windows/System32/OpenSSH/ssh.exe").executeAndCheck()) {
                        cache.set("C:/Windows/System32/OpenSSH/ssh.exe");
                    }
                    sshPath = cache;
                }
            }

            if (sshPath.get() != null) {
                pathConst = sshPath.get();
            }
        }

        // Defaults: no TTY, X11 or agent forwarding. Unknown host keys are accepted and recorded,
        // while changed keys are still refused.
        var configOptions = new ArrayList<>(List.of(
                KeyValue.raw("RequestTTY", "no"),
                KeyValue.raw("ForwardX11", "no"),
                KeyValue.raw("ForwardX11Trusted", "no"),
                KeyValue.raw("ForwardAgent", "no"),
                KeyValue.raw("StrictHostKeyChecking", "accept-new")));

        var proxy = HttpProxy.getActiveProxy();
        // An active HTTP proxy is applied through ProxyCommand only for SSH remotes, using the
        // remote's host and port.
        if (proxy.isPresent() && remote instanceof GitRemote.SshRemote sshRemote) {
            var sshProxyHost = sshRemote.getHost();
            var sshProxyPort = sshRemote.getPort();

            var cmd =
                    NetworkProxyStore.fromHttpProxySetting(proxy.get()).getProxyCommand(sshProxyHost, sshProxyPort);
            configOptions.add(KeyValue.raw("ProxyCommand", cmd.buildFull(parent)));
        }

        // The identity strategy adds its arguments and config options after the executable. Errors
        // are reported and the command is still returned.
        var command = CommandBuilder.of().addFile(pathConst);
        if (identityStrategy != null) {
            try {
                identityStrategy.buildCommand(command);
                configOptions.addAll(identityStrategy.configOptions(parent));
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).handle();
            }
        }
        // Config options are converted last, so those added by the identity strategy are included.
        command.add(SshConfig.toCommandArguments(configOptions));
        return command;
    }

    /**
     * On Windows, runs once per process. For a git found at <root>/cmd/git.exe, the grandparent
     * <root> yields <root>/usr/bin and <root>/mingw64/bin, which are added to the parent shell's
     * PATH. If git isn't found, gitPath holds null and the search is not repeated.
     */
    private static void setupWindowsGitPath(ShellControl parent) throws Exception {
        if (parent.getOsType() != OsType.WINDOWS) {
            return;
        }

        if (gitPath == null) {
            gitPath = new AtomicReference<>();
            var gitProgram = parent.view().findProgram("git");
            if (gitProgram.isPresent()) {
                var parentPaths =
                        gitProgram.get().getParent().getParent();
                var msysBinPaths = List.of(parentPaths.join("usr", "bin").toString(), parentPaths.join("mingw64", "bin").toString());
                var command = parent.getShellDialect().addToPathVariableCommand(msysBinPaths, true);
                parent.command(command).execute();
                gitPath.set(gitProgram.get().toString());
            }
        }
    }

    /**
     * Signing counts as configured when commit.gpgsign or tag.gpgSign is set and user.signingkey
     * is set too. Only the exit status of git config get is used, so the values are not read.
     */
    public static boolean isSigningConfigured(ShellControl shellControl) throws Exception {
        var hasSigning = shellControl
                        .command(CommandBuilder.of().add("git", "config", "get", "commit.gpgsign"))
                        .executeAndCheck()
                || shellControl
                        .command(CommandBuilder.of().add("git", "config", "get", "tag.gpgSign"))
                        .executeAndCheck();
        if (!hasSigning) {
            return false;
        }

        var hasKey = shellControl
                .command(CommandBuilder.of().add("git", "config", "get", "user.signingkey"))
                .executeAndCheck();
        if (!hasKey) {
            return false;
        }

        return true;
    }

    /**
     * Checks the local OS rather than the shell's, then requires gpg.exe on the shell's path and
     * configured signing.
     */
    public static boolean hasGpgOnWindows(ShellControl shellControl) throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return false;
        }

        var defaultGpgLocation = shellControl.view().findProgram("gpg.exe");
        if (defaultGpgLocation.isEmpty()) {
            return false;
        }

        return isSigningConfigured(shellControl);
    }

    /**
     * Probes once per process, because gpgPath gets an empty reference before any check and later
     * calls return early even when no gpg was chosen. gpg.exe is used when the signing key looks
     * like a file path, containing a slash or backslash, or when --list-secret-keys prints
     * non-blank output.
     */
    static void prepareGpgProgram(ShellControl parent) throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return;
        }

        if (gpgPath == null) {
            gpgPath = new AtomicReference<>();
            if (!hasGpgOnWindows(parent)) {
                return;
            }

            // orElseThrow follows the same lookup that hasGpgOnWindows has just succeeded with.
            var defaultGpgLocation = parent.view()
                    .findProgram("gpg.exe")
                    .orElseThrow();

            var hasConfiguredKey = parent.command(CommandBuilder.of().add("git", "config", "get", "user.signingkey"))
                    .readStdoutIfPossible();
            var needsKey = hasConfiguredKey.isPresent() &&
                    (hasConfiguredKey.get().contains("\\") || hasConfiguredKey.get().contains("/"));

            var listKeys = parent.command(CommandBuilder.of()
                    .addFile(defaultGpgLocation)
                    .add("--list-secret-keys")).readStdoutIfPossible();
            var needsGenericKeys = listKeys.isPresent() && !listKeys.get().isBlank();

            var configure = needsKey || needsGenericKeys;
            if (configure) {
                gpgPath.set(defaultGpgLocation.toString());
            }
        }
    }

    /**
     * prepareGpgProgram must run before addGpgProgramOption, which reads gpgPath. The remote comes
     * from the storage sync handler, which must be a GitStorageSyncHandler or the cast throws
     * ClassCastException.
     */
    public static CommandBuilder configureEnvironment(ShellControl parent, CommandBuilder builder) throws Exception {
        GitEnvironment.prepareGpgProgram(parent);

        setupWindowsGitPath(parent);
        var ssh = GitEnvironment.buildSshCommand(
                parent, ((GitStorageSyncHandler) DataStorageSyncHandler.getInstance()).getGitRemote());

        // GIT_SSH_COMMAND receives the ssh command as a single string. The ssh builder's own
        // environment variables are copied onto the git command separately.
        builder.fixedEnvironment(Map.of("DISPLAY", "localhost:0.0", "GIT_SSH_COMMAND", ssh.buildBase(parent)));
        builder.environment(ssh.getEnvironmentVariables());

        GitEnvironment.addAskpassOptions(builder);
        GitEnvironment.addGpgProgramOption(builder);
        GitEnvironment.addHttpConfig(builder);

        return builder;
    }

    /**
     * Runs git ls-remote on the given remote in a fresh local shell, which try-with-resources
     * closes. It uses the configureEnvironment steps but takes this remote instead of the sync
     * handler's.
     */
    public static void runLsRemote(GitRemote r) throws Exception {
        try (var c = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            var command = CommandBuilder.of().add("git", "ls-remote").addQuoted(r.getRemote());

            GitEnvironment.prepareGpgProgram(c);
            setupWindowsGitPath(c);
            var ssh = buildSshCommand(c, r);

            command.fixedEnvironment(Map.of("DISPLAY", "localhost:0.0", "GIT_SSH_COMMAND", ssh.buildBase(c)));
            command.environment(ssh.getEnvironmentVariables());

            GitEnvironment.addAskpassOptions(command);
            GitEnvironment.addGpgProgramOption(command);
            GitEnvironment.addHttpConfig(command);

            c.command(command).execute();
        }
    }
}
