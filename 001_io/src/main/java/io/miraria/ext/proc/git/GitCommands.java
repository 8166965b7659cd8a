/*
 * Prepares a git command for a shell connection so that SSH transport, GPG signing and credential
 * prompts work without a terminal. buildGitCommand is the entry point. It first runs
 * configureGpgSigning and, on Windows, extends PATH with the git installation's helper
 * directories. It then builds the SSH command through buildSshCommand, places it in
 * GIT_SSH_COMMAND, registers askpass queries and filters with SecretManager, and points
 * GIT_ASKPASS and SSH_ASKPASS at the askpass script. Static fields cache one-time probes for the
 * whole process, so most probes run only against the first connection that triggers them.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.ProcPrefsProvider;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.util.AskpassScripts;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class GitCommands {

    /**
     * The same fixed key and per-process random session id are passed both to
     * SecretManager.expectAskpass and to the askpass script environment, tying the two together.
     */
    private static final UUID askpassKey = UUID.fromString("e19e1468-8a73-49e6-ac31-02022250e900");
    private static final UUID askpassSessionId = UUID.randomUUID();

    /**
     * Null means not probed yet; an empty reference means probed with no result.
     */
    private static AtomicReference<String> gpgProgramPath;
    private static AtomicReference<String> gitPathApplied;

    /**
     * Holds strategies that already passed checkComplete; a strategy that fails it is not added
     * and is checked again on the next call.
     */
    private static final Set<SshIdentityStrategy> checkedStrategies = new HashSet<>();

    @SneakyThrows
    private static CommandBuilder buildSshCommand(ShellControl sc) {
        SshIdentityStrategy identity = null;
        try {
            SshIdentityStrategy value =
                    PrefsProvider.get(ProcPrefsProvider.class).getIdentityStrategy().getValue();
            if (!checkedStrategies.contains(value)) {
                value.checkComplete();
                checkedStrategies.add(value);
            }
            identity = value;
        } catch (Exception ignored) {
        }

        if (identity != null) {
            identity.prepareParent(sc);
        }

        var sshCommand = "ssh";
        // On Windows the built-in OpenSSH client is used when its file exists; the probe runs once
        // and its result, found or not, is cached in windowsSshPath.
        if (sc.getOsType() == OsType.WINDOWS) {
            if (windowsSshPath == null) {
                windowsSshPath = new AtomicReference<>();
                var exists = sc.getShellDialect()
                        .createFileExistsCommand(sc, "C:/Windows/System32/OpenSSH/ssh.exe")
                        .executeAndCheck();
                if (exists) {
                    windowsSshPath.set("C:/Windows/System32/OpenSSH/ssh.exe");
                }
            }

            if (windowsSshPath.get() != null) {
                sshCommand = windowsSshPath.get();
            }
        }

        // Without an identity this yields ssh -T with StrictHostKeyChecking=accept-new and X11 and
        // agent forwarding off, so unknown hosts are accepted on first contact while changed host
        // keys still fail.
        var base = CommandBuilder.of()
                .addFile(sshCommand)
                .add(
                        "-T",
                        "-o",
                        "StrictHostKeyChecking=accept-new",
                        "-oForwardX11=no",
                        "-oForwardX11Trusted=no",
                        "-oForwardAgent=no");
        if (identity != null) {
            identity.buildCommand(base);
            // Identity config options are inserted at index 1, right after the executable and
            // ahead of the fixed options.
            base.add(1, SshConfig.toCommandArguments(identity.configOptions(sc)));
        }
        return base;
    }

    /**
     * Example: an https prompt containing Password for github.com becomes a Personal access token
     * prompt, and any other prompt with Password gets Password/token. The check is case sensitive,
     * so a lowercase password is left as is.
     */
    static String sanitizePrompt(String prompt) {
        if (prompt.contains("https") && prompt.contains("Password") && prompt.contains("github.com")) {
            return prompt.replaceAll("Password", "Personal access token");
        }

        if (prompt.contains("Password")) {
            return prompt.replaceAll("Password", "Password/token");
        }

        return prompt;
    }

    static void configureGpgSigning(ShellControl sc) throws Exception {
        // On Windows, remember the gpg program path to pass to git when signing might be needed
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return;
        }

        // Runs only on the first call; later calls reuse whatever gpgProgramPath holds, whichever
        // connection they come from.
        if (gpgProgramPath == null) {
            gpgProgramPath = new AtomicReference<>();

            var gpgInstalled = OsType.ofLocal() == OsType.WINDOWS && sc.view().findProgram("gpg.exe").isPresent();
            // Signing counts as wanted when gpg.exe is found and any of user.signingkey,
            // commit.gpgsign or tag.gpgSign can be read with a successful exit status.
            var sign = gpgInstalled
                    && (sc.command(CommandBuilder.of()
                                            .add("git", "config", "get", "user.signingkey"))
                                    .executeAndCheck()
                            || sc.command(CommandBuilder.of()
                                            .add("git", "config", "get", "commit.gpgsign"))
                                    .executeAndCheck()
                            || sc.command(CommandBuilder.of()
                                            .add("git", "config", "get", "tag.gpgSign"))
                                    .executeAndCheck());
            if (!sign) {
                return;
            }

            var gpgPath = sc.view().findProgram("gpg.exe").orElseThrow();

            var signingKey = sc.command(CommandBuilder.of()
                                    .add("git", "config", "get", "user.signingkey"))
                            .readStdoutIfPossible();
            // A signing key containing a slash or backslash is treated as a path to a key file.
            var containsPathInSigningKey = signingKey.isPresent()
                    && (signingKey.get().contains("\\") || signingKey.get().contains("/"));

            var keyList = sc.command(CommandBuilder.of().addFile(gpgPath).add("--list-secret-keys"))
                            .readStdoutIfPossible();
            var hasPrivateKeys = keyList.isPresent() && !keyList.get().isBlank();

            // Example: no listed secret keys and a signing key ABCD give use false, leaving the
            // reference empty; a path-like key or any listed secret key stores the gpg path.
            var use = hasPrivateKeys || containsPathInSigningKey;
            if (use) {
                gpgProgramPath.set(gpgPath.toString());
            }
        }
    }

    @SneakyThrows
    public static CommandBuilder buildGitCommand(ShellControl sc, CommandBuilder base) {
        configureGpgSigning(sc);

        // Checked once per process, and only for Windows connections.
        if (sc.getOsType() == OsType.WINDOWS && gitPathApplied == null) {
            gitPathApplied = new AtomicReference<>();

            // Add the usr/bin and mingw64/bin directories of the git installation to the path once
            var gitPath = sc.view().findProgram("git");
            if (gitPath.isPresent()) {
                // Two getParent calls climb from the git executable's folder to the installation
                // root, so a git in root/cmd adds root/usr/bin and root/mingw64/bin.
                var path = gitPath.get().getParent().getParent();
                var cmd = sc.getShellDialect()
                        .addToPathVariableCommand(
                                List.of(
                                        path.join("usr", "bin").toString(),
                                        path.join("mingw64", "bin").toString()),
                                true);
                sc.command(cmd).execute();
                gitPathApplied.set(gitPath.get().toString());
            }
        }

        var sshCommand = buildSshCommand(sc);
        // A set DISPLAY together with SSH_ASKPASS_REQUIRE=force below is what makes OpenSSH call
        // the askpass program instead of reading from a terminal.
        base.fixedEnvironment(
                Map.of(
                        "DISPLAY", "localhost:0.0",
                        "GIT_SSH_COMMAND", sshCommand.buildBase(sc)));
        // Variables the identity put on the ssh builder are copied over, because GIT_SSH_COMMAND
        // carries only the command line.
        base.environment(sshCommand.getEnvironmentVariables());
        var builder = base;
        var alert = new AskpassAlertQuery();
        // The list holds the alert query twice; when the identity's askpass strategy expects a
        // query, its query is put in front of both.
        var queries = new ArrayList<SecretQuery>(List.of(alert, alert));
        var identityForSingleQuery = PrefsProvider.get(ProcPrefsProvider.class)
                .getIdentityStrategy()
                .getValue();
        if (identityForSingleQuery.getAskpassStrategy() != null
                && identityForSingleQuery.getAskpassStrategy().expectsQuery()) {
            queries.addFirst(new StrategyAskpassQuery(identityForSingleQuery));
        }
        var username = PrefsProvider.get(ProcPrefsProvider.class).getUsername().getValue();
        var hasUsername = username != null && !username.isBlank();
        var passwordStrategy =
                PrefsProvider.get(ProcPrefsProvider.class).getPasswordStrategy().getValue();
        var hasPassword = false;
        // A password strategy counts only if checkComplete passes; an exception leaves hasPassword
        // false and the password filter disabled.
        try {
            if (passwordStrategy != null) {
                passwordStrategy.checkComplete();
                hasPassword = true;
            }
        } catch (Exception ignored) {
        }
        // These filters answer username and password prompts straight from preferences, each only
        // when enabled.
        var usernameFilter = new UsernameFilter(hasUsername, username);
        var passwordFilter = new PasswordFilter(hasPassword, passwordStrategy);
        SecretManager.expectAskpass(
                askpassSessionId,
                askpassKey,
                queries,
                alert,
                List.of(usernameFilter, passwordFilter),
                List.of(),
                CountDown.of(),
                true);
        AskpassScripts.configureEnvironment(
                builder, "[git]", askpassSessionId, askpassKey, "GIT_ASKPASS", "SSH_ASKPASS");
        builder.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");

        // Disable the credential helper only when both username and password are set
        if (hasUsername && hasPassword) {
            // Inserted at index 1 so the -c option comes before the git subcommand.
            builder.add(1, "-c", "credential.helper=\"\"");
        }

        // Apply GPG program if needed
        builder.add(1, sc12 -> {
            if (gpgProgramPath != null && gpgProgramPath.get() != null) {
                return "-c gpg.program=\"%s\"".formatted(gpgProgramPath.get());
            }

            return null;
        });
        return builder;
    }


    /**
     * Null until the first Windows ssh probe; after that it holds the OpenSSH path or stays empty.
     */
    private static AtomicReference<String> windowsSshPath;
}
