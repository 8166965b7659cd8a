/*
 * Builds elevation commands for the Windows cmd shell that never prompt for a password: the
 * generated script runs the command only when the current process already has administrator
 * rights. The terminal entry point delegates to the dumb entry point with a fresh request id, a
 * new countdown and a directory configuration built from the hostname. It also produces a batch
 * askpass body that echoes a tagged prompt to stderr and scans stdin for the askpass marker.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.ext.proc.DirectoryCommandConfiguration;

import java.util.List;
import java.util.UUID;

public final class CmdDialectAskpass implements ShellDialectAskpass {

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl shellControl,
            ElevationHandler elevationHandler,
            String hostname,
            String prompt,
            String cmd) {
        return elevateDumbCommand(
                shellControl, UUID.randomUUID(), elevationHandler, CountDown.of(), prompt, cmd, new DirectoryCommandConfiguration(hostname, null));
    }

    @Override
    public String elevateDumbCommand(
            ShellControl shellControl,
            UUID requestId,
            ElevationHandler elevationHandler,
            CountDown countDown,
            String prompt,
            String cmd,
            CommandConfiguration command) {
        // `net.exe session` succeeds only for an administrator, so without those rights the
        // message goes to stderr and `Exit /b 1` stops the script before the configured full
        // command runs.
        var script = ScriptHelper.createExecScript(
                shellControl,
                """
            net.exe session 1>NUL 2>NUL || (echo %s 1>&2 & Exit /b 1)
            %s
            """
                        .formatted(
                                "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.",
                                command.fullCommand(shellControl)));
        return shellControl.getShellDialect().runScriptCommand(shellControl, script.toString());
    }

    @Override
    public String prepareStderrPassthroughContent(UUID requestId, String errorMessage) {
        // A null error message becomes empty, so the echoed prompt is just the bracketed id
        // followed by the arguments.
        var sb = errorMessage != null ? errorMessage : "";
        // The doubled `%%*` survives formatting as `%*`, so cmd appends the script's arguments to
        // the echoed prompt. The loop stops on an empty line; otherwise chars 1..7 must read
        // askpass, e.g. `[askpass] abc` gives start=askpass and pw=abc from char 10, and `FOR /F
        // ... delims==` over `SET pw` prints only the text after the first equals sign.
        return ShellDialects.CMD.getEchoCommand("[%s] %s %%*".formatted(requestId, sb), true)
                + "\n"
                + """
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
    public String prepareFixedContent(ShellControl shellControl, String title, List<String> pw) {
        // This dialect offers no fixed password content, so every call throws.
        throw new UnsupportedOperationException();
    }
}
