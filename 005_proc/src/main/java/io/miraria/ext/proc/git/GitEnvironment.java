/*
 * Prepares a command builder for running git so that git's ssh connections and credential prompts
 * go through the application. On the first call it probes for gpg and, on Windows shells, for git,
 * and it keeps the results in static caches shared by later calls. It builds an ssh command line
 * from the configured SSH identity strategy and exports it as GIT_SSH_COMMAND. It then registers
 * askpass queries and prompt filters with SecretManager, and it sets GIT_ASKPASS and SSH_ASKPASS
 * so that git and ssh send their prompts to them.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.AskpassAlert;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.SecretQueryFilter;
import io.miraria.app.util.SecretQueryProgress;
import io.miraria.app.util.SecretQueryResult;
import io.miraria.app.util.SecretRetrievalStrategy;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ProcessPrefs;
import io.miraria.ext.proc.ssh.SshConfigHost;
import io.miraria.ext.proc.util.AskpassScripts;

import lombok.SneakyThrows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class GitEnvironment {

    static String translatePrompt(String prompt) {
        if (prompt.contains("https") && prompt.contains("Password") && prompt.contains("github.com")) {
            return prompt.replaceAll("Password", "Personal access token");
        } else if (prompt.contains("Password")) {
            return prompt.replaceAll("Password", "Password/token");
        } else {
            return prompt;
        }
    }

    @SneakyThrows
    private static CommandBuilder buildSshCommand(ShellControl pc) {
        // The strategy stays null if the preference is unset, is not an SshIdentityStrategy, or
        // fails checkComplete. In that case ssh runs with only the fixed options below and no
        // identity settings.
        SshIdentityStrategy strategy = null;
        try {
            var s = (SshIdentityStrategy)
                    PrefsProvider.get(ProcessPrefs.class).getIdentityStrategy().getValue();
            s.checkComplete();
            strategy = s;
        } catch (Exception ignored) {}
        if (strategy != null) {
            strategy.prepareParent(pc);
        }

        var windowsSsh = "ssh";
        if (pc.getOsType() == OsType.WINDOWS) {
            // The probe runs under the class lock, so it happens once per JVM. The cache is stored
            // even when the file is missing, so a failed probe is not repeated, and plain "ssh"
            // from the PATH is used.
            synchronized (GitEnvironment.class) {
                if (sshPathCache == null) {
                    var cache = new AtomicReference<String>();
                    var windowsBuild = pc.getShellDialect()
                            .createFileExistsCommand(pc, "C:/Windows/System32/OpenSSH/ssh.exe")
                            .executeAndCheck();
                    if (windowsBuild) {
                        cache.set("C:/Windows/System32/OpenSSH/ssh.exe");
                    }
                    sshPathCache = cache;
                }
            }
            if (sshPathCache.get() != null) {
                windowsSsh = sshPathCache.get();
            }
        }

        // -T asks for no terminal, accept-new records unknown host keys but rejects changed ones,
        // and X11 and agent forwarding are switched off.
        var base = CommandBuilder.of()
                .addFile(windowsSsh)
                .add("-T", "-o", "StrictHostKeyChecking=accept-new", "-oForwardX11=no", "-oForwardX11Trusted=no", "-oForwardAgent=no");
        if (strategy != null) {
            strategy.buildCommand(base);
            // Inserting at index 1 puts the strategy's config options directly after the ssh
            // executable, ahead of the fixed options.
            base.add(1, SshConfigHost.buildOptions(strategy.configOptions()));
        }
        return base;
    }

    /**
     * A null field means not probed yet; a holder with a null value means probed and not found.
     */
    private static AtomicReference<String> sshPathCache;
    private static AtomicReference<String> gpgPathCache;
    private static AtomicReference<String> gitPathCache;

    /**
     * Both ids are passed to SecretManager.expectAskpass and to
     * AskpassScripts.addAskpassEnvironment. The session id is random, so it differs on each JVM
     * run.
     */
    private static final UUID askpassId = UUID.fromString("e19e1468-8a73-49e6-ac31-02022250e900");
    private static final UUID askpassSessionId = UUID.randomUUID();

    @SneakyThrows
    public static CommandBuilder configureEnvironment(ShellControl pc, CommandBuilder out) {
        // The gpg probe depends on the local OS, while the git probe below depends on the OS of
        // the given shell. The cache is assigned before probing, so later calls skip the probe
        // whatever it finds.
        if (OsType.getLocal() == OsType.WINDOWS && gpgPathCache == null) {
            gpgPathCache = new AtomicReference<>();
            var file = CommandSupport.findProgram(pc, "gpg.exe");
            if (file.isPresent()) {
                // A signing key given as a file path also requires the gpg program
                var sign = pc
                        .command(CommandBuilder.of().add("git", "config", "get", "user.signingkey"))
                        .readStdoutIfPossible()
                        .filter(s -> s.contains("\\") || s.contains("/"))
                        .isPresent();

                // Counts as usable when --list-keys prints anything non-blank.
                var check = pc
                        .command(CommandBuilder.of().addFile(file.get()).add("--list-keys"))
                        .readStdoutIfPossible()
                        .filter(s -> !s.isBlank())
                        .isPresent();

                // The stored path is later passed to git as gpg.program.
                if (check || sign) {
                    gpgPathCache.set(file.get().toString());
                }
            }
        }

        // This runs only while gitPathCache is null, so the PATH change is made in the shell of
        // the first call only.
        if (pc.getOsType() == OsType.WINDOWS && gitPathCache == null) {
            gitPathCache = new AtomicReference<>();
            var file = pc.view().findProgram("git");
            if (file.isPresent()) {
                // Two parents up from the executable is the install root. For example, C:/Program
                // Files/Git/cmd/git.exe gives C:/Program Files/Git, so usr/bin and mingw64/bin
                // under it are added to the shell's PATH.
                var installBase = file.get().getParent().getParent();

                pc.command(pc.getShellDialect()
                                .addToPathVariableCommand(
                                        List.of(
                                                installBase.join("usr", "bin").toString(),
                                                installBase.join("mingw64", "bin").toString()),
                                        true))
                        .execute();

                gitPathCache.set(file.get().toString());
            }
        }

        var sshCommand = buildSshCommand(pc);
        // buildBase renders the ssh command as one string for git. The strategy's environment
        // variables are not part of that string, so they are copied onto out separately.
        out.fixedEnvironment(Map.of(
                "DISPLAY", "localhost:0.0",
                "GIT_SSH_COMMAND", sshCommand.buildBase(pc)));
        out.environment(sshCommand.getEnvironmentVariables());

        var queries = new ArrayList<SecretQuery>();
        // Shows the translated prompt in an askpass dialog. It always needs user interaction,
        // ignores the don't-cache setting, retries on failure and has no cache duration.
        var queryAlert = new SecretQuery() {

            @Override
            public boolean requiresUserInteraction() {
                return true;
            }

            @Override
            public boolean respectDontCacheSetting() {
                return false;
            }

            @Override
            public SecretQueryResult query(String prompt) {
                prompt = translatePrompt(prompt);
                var r = AskpassAlert.queryRaw(prompt, null, false);
                return r;
            }

            public boolean retryOnFail() {
                return true;
            }

            @Override
            public Duration cacheDuration() {
                return null;
            }
        };

        queries.add(queryAlert);
        queries.add(queryAlert);

        var s = (SshIdentityStrategy)
                PrefsProvider.get(ProcessPrefs.class).getIdentityStrategy().getValue();

        // addFirst places the identity strategy's own query ahead of the dialog entries, but only
        // when its askpass strategy expects a query.
        if (s != null && s.getAskpassStrategy() != null && s.getAskpassStrategy().expectsQuery()) {
            queries.addFirst(new SecretQuery() {
                @Override
                public boolean requiresUserInteraction() {
                    return true;
                }

                @Override
                public boolean respectDontCacheSetting() {
                    return false;
                }

                @Override
                public SecretQueryResult query(String prompt) {
                    var r = s.getAskpassStrategy().query().query(prompt);
                    return r;
                }

                public boolean retryOnFail() {
                    return true;
                }

                @Override
                public Duration cacheDuration() {
                    return null;
                }
            });
        }

        SecretQueryFilter filterUsername = new SecretQueryFilter() {
            @Override
            public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt) {
                var usernameRequest = prompt.toLowerCase().contains("username for ") && !prompt.toLowerCase().contains("password for");
                if (!usernameRequest) {
                    return Optional.empty();
                }

                var un = (String) PrefsProvider.get(ProcessPrefs.class)
                        .getUsername()
                        .getValue();
                if (un == null || un.isBlank()) {
                    return Optional.empty();
                }

                return Optional.of(InPlaceSecretValue.of(un));
            }
        };
        // Handles only password prompts that do not also ask for a username. A null strategy,
        // query or secret at any step yields empty, so the prompt falls through to the queries.
        SecretQueryFilter filterPw = new SecretQueryFilter() {
            @Override
            public Optional<SecretValue> filter(SecretQueryProgress progress, String prompt) {
                var handlePw = !prompt.toLowerCase().contains("username for ") && prompt.toLowerCase().contains("password for");
                if (!handlePw) {
                    return Optional.empty();
                }

                var strategy = (SecretRetrievalStrategy) PrefsProvider.get(ProcessPrefs.class)
                        .getSecretRetrievalStrategy()
                        .getValue();
                if (strategy == null) {
                    return Optional.empty();
                }

                var query = strategy.query();
                if (query == null) {
                    return Optional.empty();
                }

                var result = query.query(prompt);
                if (result.getSecret() == null) {
                    return Optional.empty();
                }

                return Optional.of(result.getSecret());
            }
        };

        // Registers the query list, the dialog query and both filters under the two ids. This must
        // happen before git runs and calls the askpass script.
        SecretManager.expectAskpass(askpassSessionId, askpassId, queries, queryAlert, List.of(filterUsername, filterPw), List.of(), CountDown.of(), true);
        AskpassScripts.addAskpassEnvironment(out, "[git]", askpassSessionId, askpassId, "GIT_ASKPASS", "SSH_ASKPASS");
        // With SSH_ASKPASS_REQUIRE=force, ssh uses SSH_ASKPASS even when a terminal is attached.
        out.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
        // Index 1 places the option right after the git executable, because git accepts -c only
        // before the subcommand. It is evaluated when the command is built, so it sees the gpg
        // cache at that time, and it yields null when no gpg path was recorded.
        out.add(1, shellControl -> {
            return gpgPathCache != null && gpgPathCache.get() != null ? "-c gpg.program=\"" + gpgPathCache.get() + "\"" : null;
        });
        return out;
    }
}
