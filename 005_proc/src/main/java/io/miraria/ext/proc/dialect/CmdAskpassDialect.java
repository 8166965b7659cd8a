/*
 * Provides askpass support for the Windows cmd dialect. The passthrough script echoes a tagged
 * prompt to stderr, then reads stdin lines until one carries the askpass prefix, and prints only
 * the password part. Elevation never prompts. It puts an administrator check in front of the
 * command and runs both as one script through the parent's dialect.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ScriptHelper;
import io.miraria.ext.proc.RawCommandConfiguration;

import java.util.List;
import java.util.UUID;

public final class CmdAskpassDialect implements ShellDialectAskpass {

    @Override
    public String prepareStderrPassthroughContent(UUID requestUUID, String prompt) {
        // The prompt line is tagged with the request UUID and passes the script's own arguments
        // through %*. The loop expects lines like "[askpass] abc": characters 1 to 7 give start =
        // askpass, and everything from index 10 gives pw = abc. An empty line ends the script.
        return ShellDialects.CMD.getEchoCommand("[" + requestUUID + "] " + (prompt != null ? prompt : "") + " %*", true)
                + "\n" + """
                :again
                SET line=
                SET /p line=""
                IF "%line%"=="" GOTO :eof

                SET start=
                SET "start=%line:~1,7%"
                SET pw=
                SET "pw=%line:~10%"
                IF "%start%" == "askpass" (
                    FOR /F "tokens=1* delims==" %%A in ('SET pw') DO ECHO %%B
                    EXIT /b 0
                )
                GOTO again
                """;
    }

    @Override
    public String prepareFixedContent(ShellControl sc, String initialFile, List<String> pwList) {
        // Fixed, pre-written password content is not supported for cmd, and this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String elevateDumbCommand(ShellControl parent, UUID requestUUID, ElevationHandler elevationHandler, CountDown countDown, String askpassFile, String echoPasswordScript, CommandConfiguration config) {
        var msg = "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.";
        // Fail early if the process is not running as an administrator
        var permissionCheck = "net.exe session 1>NUL 2>NUL || (echo %s 1>&2 & Exit /b 1)\n".formatted(msg);
        // The check and the command go into one script, so a failed check exits before the command
        // runs. Both output streams of net.exe are discarded, so only the message reaches stderr.
        var script = permissionCheck + config.fullCommand(parent) + "\n";
        var apFile = ScriptHelper.createExecScript(parent, script);
        // The returned string is the dialect's command for running the written script file, not
        // the script's output.
        return parent.getShellDialect().runScriptCommand(parent, apFile.toString());
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(ShellControl parent, ElevationHandler elevationHandler, String apFile, String askpassFile, String echoPasswordScript) {
        // Terminal elevation reuses the dumb path with a fresh request UUID and an empty
        // countdown, and wraps the prepared file name as a raw command. The dumb path above reads
        // only the parent and the configuration.
        return elevateDumbCommand(parent, UUID.randomUUID(), elevationHandler, CountDown.of(), askpassFile, echoPasswordScript, new RawCommandConfiguration(apFile, null));
    }
}
