/*
 * Generates the shell scripts and elevated commands that feed passwords to askpass-style prompts
 * for a given shell dialect. One script relays a prompt over stderr and waits for an answer line
 * on stdin. Another serves prepared secrets from one-shot files written on the target, encrypted
 * with openssl when it is available and base64-encoded otherwise. The elevation methods register a
 * request with the ElevationHandler and pick a SudoCommands builder depending on whether the local
 * system can run executables.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.util.GlobalTimer;
import io.miraria.ext.proc.BasicCommandConfiguration;
import io.miraria.ext.proc.util.SudoCommands;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class AskpassDialect implements ShellDialectAskpass {

    /**
     * Dialect used to write the secret files and to quote their paths in the generated script.
     */
    private final ShellDialect dialect;

    public AskpassDialect(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public String prepareStderrPassthroughContent(UUID request, String prompt) {
        // The script tags its stderr line with the request id, then reads stdin until a line
        // starting with "[askpass] " arrives. cut -c 11- drops that 10-character prefix, so
        // "[askpass] abc" prints abc, and end of input exits with 1.
        var s = "echo \"[" + request.toString() + "] " + (prompt != null ? prompt : "") + " $*\" 1>&2\n"
                + "while read -r line; do\n"
                + "    case \"$line\" in \"[askpass] \"*)\n"
                + "        echo \"$line\" | cut -c 11-\n"
                + "        exit 0\n"
                + "        ;;\n"
                + "    esac\n"
                + "done\n"
                + "exit 1\n";
        return s;
    }

    @Override
    public String prepareFixedContent(ShellControl parent, String tempScriptFile, List<String> secrets) throws Exception {
        var opensslInPath = parent.view().isInPath("openssl", true);

        var catString = new StringBuilder();
        // Secret i is stored in tempScriptFile.(i+1).txt. For a temp file /tmp/a and two secrets
        // that gives /tmp/a.1.txt and /tmp/a.2.txt.
        for (int i = 0; i < secrets.size(); i++) {
            var id = tempScriptFile + "." + (i + 1) + ".txt";

            String s = null;
            if (opensslInPath) {
                var secretValue = secrets.get(i);
                // The secret is encrypted on the target with the key taken from $MIRARIA_SESSION.
                var encrypt = parent.command("echo "
                                + parent.getShellDialect().literalArgument(secretValue)
                                + " | openssl enc -aes256 -pbkdf2 -a -e -k \"$MIRARIA_SESSION\"")
                        .sensitive();
                var out = encrypt.readStdoutIfPossible();
                // If encryption yields no output, openssl is dropped for this secret and every
                // later one, which then use base64.
                if (out.isEmpty()) {
                    opensslInPath = false;
                } else {
                    s = out.get();
                }
            }

            if (!opensslInPath) {
                // A newline is appended before encoding, so the decoded output is a full line.
                s = new String(
                        Base64.getEncoder()
                                .encode((secrets.get(i) + "\n").getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
            }

            var secretSetupCommand = dialect.createScriptTextFileWriteCommand(parent, s, id);
            // The command is marked sensitive because it carries the encoded or encrypted secret.
            secretSetupCommand.sensitive();
            secretSetupCommand.execute();

            // Each block prints and deletes its file and then exits, so each askpass call consumes
            // the first remaining file and successive calls return the secrets in order. Its
            // decode step matches how that secret was written.
            catString.append(String.format(
                    """
            if [ -f %s ]; then
                cat %s | %s
                rm -f %s
                exit 0
            fi
            """,
                    dialect.fileArgument(id),
                    dialect.fileArgument(id),
                    opensslInPath ? "openssl enc -aes256 -pbkdf2 -a -d -k \"$MIRARIA_SESSION\"" : "base64 -d",
                    dialect.fileArgument(id)));
        }

        // Once all files are used up, the script echoes its arguments to stderr and relays one
        // line read from stdin.
        catString.append("echo \"$*\" 1>&2\n");
        catString.append("read -r line\n");
        catString.append("echo \"$line\"\n");
        return catString.toString();
    }

    @Override
    public String elevateDumbCommand(
            ShellControl shellControl,
            UUID uuid,
            ElevationHandler run,
            CountDown countDown,
            String message,
            String command,
            CommandConfiguration configuration)
            throws Exception {
        // The request is registered with the handler before the elevated command is built.
        run.handleRequest(uuid, countDown, true, shellControl.isInteractive());

        if (shellControl.getLocalSystemAccess().supportsExecutables()) {
            return SudoCommands.buildElevatedCommand(shellControl, command, message, configuration, uuid);
        } else {
            return SudoCommands.buildAskpassSudoCommand(configuration, shellControl, uuid, command, message);
        }
    }

    @Override
    @SneakyThrows
    public String elevateTerminalCommandWithPreparedAskpass(ShellControl parent, ElevationHandler run, String askpassSecretFile, String message, String dialectSudoPrefix) {
        var request = UUID.randomUUID();
        // The request is completed after 30 seconds whether or not it was used.
        GlobalTimer.delay(() -> {
            SecretManager.completeRequest(request);
        }, Duration.ofSeconds(30));

        // When executables are supported, the prepared askpass file is placed in the command
        // configuration of the elevated command.
        if (parent.getLocalSystemAccess().supportsExecutables()) {
            run.handleRequest(request, CountDown.of(), false, parent.isInteractive());
            return SudoCommands.buildElevatedCommand(parent, dialectSudoPrefix, message, new BasicCommandConfiguration(askpassSecretFile, null), request);
        }

        // Otherwise the password is prepared only when the preference allows it and the sudo cache
        // says a password is needed. With no stored secret under the handler's ref, the plain sudo
        // command is used instead.
        if (!AppPrefs.get().disableTerminalRemotePasswordPreparation().get()
                && parent.getSudoCache().requiresPassword()) {
            var r = SecretManager.get(run.getSecretRef());
            if (r.isEmpty()) {
                return SudoCommands.buildSudoCommand(parent, dialectSudoPrefix, askpassSecretFile);
            }

            return SudoCommands.buildSecretSudoCommand(new BasicCommandConfiguration(askpassSecretFile, null), parent, dialectSudoPrefix, r.get());
        }

        return SudoCommands.buildSudoCommand(parent, dialectSudoPrefix, askpassSecretFile);
    }
}
