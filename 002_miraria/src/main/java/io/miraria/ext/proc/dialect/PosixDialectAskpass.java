/*
 * Builds sudo-style elevation commands for POSIX shells, and askpass script bodies that feed those
 * commands a password. The terminal path always schedules completion of its request after 30
 * seconds. It registers the request only when local executables are supported; otherwise it uses
 * the handler's stored secret, or a plain sudo command when there is none. prepareFixedContent
 * returns a script that hands out a list of passwords in order, through per-index unix sockets
 * served by nc or through per-index files written in advance. The values are openssl-encrypted
 * with `$MIRARIA_SESSION` as the key when openssl is on the PATH, and plain base64 otherwise.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.secret.SecretManager;
import io.miraria.core.FilePath;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.ThreadHelper;
import io.miraria.ext.proc.DirectoryCommandConfiguration;
import io.miraria.ext.proc.util.SudoCommands;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class PosixDialectAskpass implements ShellDialectAskpass {

    /**
     * The wrapped dialect quotes file arguments and writes the password files in the file branch.
     */
    private final ShellDialect dialect;

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl shellControl,
            ElevationHandler eh,
            String hostname,
            String prompt,
            String cmd)
            throws Exception {
        var requestId = UUID.randomUUID();
        // The request is completed after 30 seconds whether or not it has been answered.
        GlobalTimer.delay(
                () -> {
                    SecretManager.completeRequest(requestId);
                },
                Duration.ofSeconds(30));
        if (shellControl.getLocalSystemAccess().supportsExecutables()) {
            eh.handleRequest(requestId, CountDown.of(), false, shellControl.isInteractive());
            return SudoCommands.buildElevatedCommandForOs(
                    shellControl, cmd, prompt, new DirectoryCommandConfiguration(hostname, null), requestId);
        } else {
            // Without local executables no request is registered; an empty stored secret leads to
            // a plain sudo command.
            var secret = SecretManager.get(eh.getSecretRef());
            if (secret.isEmpty()) {
                return SudoCommands.buildSudoCommand(shellControl, cmd, hostname);
            } else {
                return SudoCommands.buildElevatedCommandWithSecretValue(
                        new DirectoryCommandConfiguration(hostname, null), shellControl, cmd, secret.get());
            }
        }
    }

    @Override
    public String elevateDumbCommand(
            ShellControl shellControl,
            UUID requestId,
            ElevationHandler eh,
            CountDown countDown,
            String prompt,
            String cmd,
            CommandConfiguration command)
            throws Exception {
        // Unlike the terminal path, the request is registered before either branch, with the third
        // argument true.
        eh.handleRequest(requestId, countDown, true, shellControl.isInteractive());
        if (shellControl.getLocalSystemAccess().supportsExecutables()) {
            return SudoCommands.buildElevatedCommandForOs(shellControl, cmd, prompt, command, requestId);
        } else {
            return SudoCommands.buildElevatedCommandWithSecret(command, shellControl, requestId, cmd, prompt);
        }
    }

    @Override
    public String prepareStderrPassthroughContent(UUID requestId, String errorMessage) {
        // `cut -c 11-` drops the ten characters of `[askpass] `, so `[askpass] abc` prints `abc`;
        // if stdin ends without such a line the script exits with 1.
        return "echo \"[" + requestId.toString() + "] " + (errorMessage != null ? errorMessage : "")
                + " $*\" 1>&2\n"
                + """
                while read -r line; do
                    case "$line" in "[askpass] "*)
                        echo "$line" | cut -c 11-
                        exit 0
                        ;;
                    esac
                done
                exit 1
                """;
    }

    @Override
    public String prepareFixedContent(ShellControl sc, String filePrefix, List<String> pwList) throws Exception {
        // The result is cached per view under ncAvailable: nc must be found and `nc -zU
        // miraria.sock` must print nothing on stdout or stderr.
        var nc = sc.view()
                        .getCachedPredicate(
                                "ncAvailable",
                                () -> {
                                    var found = sc.view().findProgram("nc");
                                    if (found.isEmpty()) {
                                        return false;
                                    }

                                    var test = sc.command(
                                                            (sc.view().fileExists(FilePath.of("/usr/bin/nc"))
                                                                            ? "/usr/bin/nc"
                                                                            : "nc") + " -zU miraria.sock")
                                                    .readStdoutAndStderr();
                                    return test[0].isEmpty() && test[1].isEmpty();
                                });
        if (nc) {
            var b = openSslEnvPresent(sc);
            var w = new StringBuilder();
            for (var i = 0; i < pwList.size(); i++) {
                // Sockets are numbered from one, e.g. prefix.1.sock and prefix.2.sock for two
                // passwords.
                var randomSock = filePrefix + "." + (i + 1) + ".sock";
                // Fall back to plain base64 once openssl encryption fails
                String encrypted = null;
                // Once b turns false it stays false, so with three passwords and a failure on the
                // second, the first line decodes with openssl and the second and third with
                // base64.
                if (b) {
                    var result = encryptSensitive(sc, pwList.get(i));
                    if (result.isEmpty()) {
                        b = false;
                    } else {
                        encrypted = result.get();
                    }
                }
                var content = b ? encrypted : quickEncode(pwList.get(i));

                // Each line listens on its socket and pipes what arrives into the decoder chosen
                // for that index, so the script yields the passwords in list order.
                w.append(String.format(
                        "%s -lU %s | %s\n",
                        sc.view().fileExists(FilePath.of("/usr/bin/nc")) ? "/usr/bin/nc" : "nc",
                        dialect.fileArgument(randomSock),
                        b ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\"" : "base64 -d"));
                // The sender polls up to 30 times, one second apart, for a replacement background
                // session in which the socket exists. It then echoes the content into the socket
                // with a one-second timeout; if nothing is found it gives up silently.
                ThreadHelper.runFailableAsync(() -> {
                    for (var t = 0; t < 30; t++) {
                        var fo = sc.getActiveReplacementBackgroundSession();
                        if (fo.isPresent()
                                && fo.get().command(CommandBuilder.of()
                                        .add("test", "-S")
                                        .addFile(randomSock))
                                        .sensitive()
                                        .executeAndCheck()) {
                            fo.get().command(CommandBuilder.of()
                                            .add("echo")
                                            .addLiteral(content)
                                            .add("|", fo.get().view().fileExists(FilePath.of("/usr/bin/nc")) ? "/usr/bin/nc" : "nc")
                                            .add("-w1", "-U")
                                            .addFile(randomSock))
                                    .sensitive()
                                    .execute();
                            break;
                        }
                        ThreadHelper.sleep(1000);
                    }
                });
            }
            return w.toString();
        } else {
            var b = openSslEnvPresent(sc);
            var w = new StringBuilder();
            for (var i = 0; i < pwList.size(); i++) {
                // In the file branch each password file is written before the script is returned,
                // and the plaintext gets a trailing newline before base64 encoding.
                var randomFile = filePrefix + "." + (i + 1) + ".txt";
                // Fall back to plain base64 once openssl encryption fails
                String encrypted = null;
                if (b) {
                    var result = encryptSensitive(sc, pwList.get(i));
                    if (result.isEmpty()) {
                        b = false;
                    } else {
                        encrypted = result.get();
                    }
                }
                var content = b ? encrypted : quickEncode(pwList.get(i) + "\n");

                var c = dialect.createScriptTextFileWriteCommand(sc, content, randomFile);
                c.sensitive().execute();

                // Each run decodes the first file still present, deletes it and exits 0; e.g. with
                // two passwords, the first run uses prefix.1.txt and the next finds it gone and
                // uses prefix.2.txt.
                w.append(String.format(
                        "if [ -f %s ]; then\n    cat %s | %s\n    rm -f %s\n    exit 0\nfi\n",
                        dialect.fileArgument(randomFile),
                        dialect.fileArgument(randomFile),
                        b ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\"" : "base64 -d",
                        dialect.fileArgument(randomFile)));
            }
            // Once every file is used up, the script echoes its arguments to stderr and returns
            // one line read from stdin.
            w.append("echo \"$*\" 1>&2\n");
            w.append("read -r line\n");
            w.append("echo \"$line\"\n");
            return w.toString();
        }
    }

    private static String quickEncode(String pw) {
        return new String(Base64.getEncoder().encode(pw.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * The `-a` flag makes openssl emit base64 text, which the `-a -d` in the generated decoders
     * expects.
     */
    private Optional<String> encryptSensitive(ShellControl sc, String s) throws Exception {
        // $MIRARIA_SESSION is expanded by the remote shell. The decoding script must see the same
        // value, since it is the key for both directions. An empty result is treated as a failed
        // encryption.
        return sc.command("echo " + sc.getShellDialect().literalArgument(s)
                        + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                .sensitive()
                .readStdoutIfPossible();
    }

    /**
     * Only the presence of openssl on the PATH is checked.
     */
    private boolean openSslEnvPresent(ShellControl sc) throws Exception {
        return sc.view().isInPath("openssl", true);
    }
}
