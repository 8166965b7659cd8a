/*
 * Builds askpass scripts and elevation commands for POSIX shells, writing script text through the
 * dialect passed at construction. The passthrough script echoes a tagged prompt to stderr and
 * waits on stdin for a line with the askpass prefix. The fixed script stores each known password
 * in a numbered file, encoded with openssl when the target has it and base64 otherwise. At run
 * time it prints and deletes the first file it finds and falls back to a prompt. Elevation chooses
 * executable or script askpass depending on whether the local system can run executables.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.secret.SecretManager;
import io.miraria.ext.proc.RawCommandConfiguration;
import io.miraria.ext.proc.util.ElevationUtil;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class PosixAskpass implements ShellDialectAskpass {

    private final ShellDialect dialect;

    public PosixAskpass(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public String prepareStderrPassthroughContent(UUID requestUUID, String prompt) {
        // A null prompt leaves the prompt part empty. For the line "[askpass] abc", cut -c 11-
        // prints abc, because the prefix is ten characters long. If stdin ends without such a
        // line, the script exits 1.
        return """
                echo "[%s] %s $*" 1>&2
                while read -r line; do
                    case "$line" in "[askpass] "*)
                        echo "$line" | cut -c 11-
                        exit 0
                        ;;
                    esac
                done
                exit 1
                """
                .formatted(requestUUID.toString(), prompt != null ? prompt : "");
    }

    @Override
    public String prepareFixedContent(ShellControl sc, String initialFile, List<String> pwList) throws Exception {
        // The exit status of the which check decides the encoding for every password in this call,
        // so the encoding and decoding commands always match.
        var useOpenssl = sc.command(
                        sc.getShellDialect().getWhichCommand("openssl"))
                .sensitive()
                .executeAndCheck();

        var content = new StringBuilder();
        for (int i = 0; i < pwList.size(); i++) {
            // Files are numbered from 1: with initialFile /tmp/ap and two passwords they are
            // /tmp/ap.1.txt and /tmp/ap.2.txt.
            var file = initialFile + "." + (i + 1) + ".txt";

            String encoded;
            if (useOpenssl) {
                // Encrypted with $MIRARIA_SESSION as the key, so the script decrypting it needs the
                // same variable.
                encoded = sc.command("echo " + sc.getShellDialect().literalArgument(pwList.get(i))
                                + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                        .sensitive()
                        .readStdoutOrThrow();
            } else {
                // A newline is appended before encoding, so base64 -d outputs the password as a
                // complete line.
                encoded = new String(Base64.getEncoder().encode((pwList.get(i) + "\n").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            }

            // Each file is written on the target by a command marked sensitive before its check
            // block is appended to the script.
            var cmd = dialect.createScriptTextFileWriteCommand(sc, encoded, file);
            cmd.sensitive();
            cmd.execute();

            // The blocks are tried in order at run time. Each run uses the lowest-numbered file
            // still present, because that file is removed after printing. With two passwords, the
            // first run prints password 1, the second prints password 2, and the third reaches the
            // prompt.
            content.append(String.format(
                    """
 if [ -f %s ]; then
     cat %s | %s
     rm -f %s
     exit 0
 fi
 """,
                    dialect.fileArgument(file),
                    dialect.fileArgument(file),
                    useOpenssl ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\"" : "base64 -d",
                    dialect.fileArgument(file)));
        }
        // Once every file has been used, the script asks interactively. Its arguments go to stderr
        // as the prompt, and one line read from stdin is echoed back.
        content.append("echo \"$*\" 1>&2\n");
        content.append("read -r line\n");
        content.append("echo \"$line\"\n");
        return content.toString();
    }

    @Override
    public String elevateDumbCommand(
            ShellControl parent,
            UUID requestUUID,
            ElevationHandler elevationHandler,
            CountDown countDown,
            String askpassFile,
            String echoPasswordScript,
            CommandConfiguration config)
            throws Exception {
        // The request is registered with the handler before the command is built. The third flag
        // is true here, while the terminal path below passes false.
        elevationHandler.handleRequest(requestUUID, countDown, true, parent.isInteractive());

        // Local executable support selects the askpass form. Both helpers receive the same
        // configuration, request id and scripts.
        if (parent.getLocalSystemAccess().supportsExecutables()) {
            return ElevationUtil.elevateWithExecutableAskpass(parent, echoPasswordScript, askpassFile, config, requestUUID);
        } else {
            return ElevationUtil.elevateWithScriptAskpass(config, parent, requestUUID, echoPasswordScript, askpassFile);
        }
    }

    @SneakyThrows
    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl parent,
            ElevationHandler elevationHandler,
            String apFile,
            String askpassFile,
            String echoPasswordScript) {
        var requestUUID = UUID.randomUUID();
        // A timer completes the request after 30 seconds no matter which branch is taken below.
        GlobalTimer.delay(() -> SecretManager.completeRequest(requestUUID), Duration.ofSeconds(30));

        if (parent.getLocalSystemAccess().supportsExecutables()) {
            // Within this method, only the executable branch registers the request with the
            // handler.
            elevationHandler.handleRequest(requestUUID, CountDown.of(), false, parent.isInteractive());
            return ElevationUtil.elevateWithExecutableAskpass(
                    parent, echoPasswordScript, askpassFile, new RawCommandConfiguration(apFile, null), requestUUID);
        }

        // Password preparation is skipped when the preference disables it or the sudo cache
        // reports that no password is needed. In that case the plain terminal command is returned.
        if (AppPrefs.get().disableTerminalRemotePasswordPreparation().get()
                || !parent.getSudoCache().requiresPassword()) {
            return ElevationUtil.elevateTerminalCommand(parent, echoPasswordScript, apFile);
        }

        var secret = SecretManager.get(elevationHandler.getSecretRef());
        // If no secret is stored for the handler's reference, the method also falls back to the
        // plain terminal command.
        if (secret.isEmpty()) {
            return ElevationUtil.elevateTerminalCommand(parent, echoPasswordScript, apFile);
        }

        // Otherwise the stored secret is passed on together with the prepared file, which is
        // wrapped as a raw command.
        return ElevationUtil.elevateTerminalCommandWithSecret(
                new RawCommandConfiguration(apFile, null), parent, echoPasswordScript, secret.get());
    }
}
