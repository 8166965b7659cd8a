/*
 * Holds a raw command with an optional working directory and renders it for a given shell. Without
 * a directory the command is used verbatim; with one, it is prefixed by the dialect's cd command
 * and concatenation operator. withRawCommand returns a new instance that keeps the same directory.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import lombok.NonNull;

public class RawCommandConfiguration implements CommandConfiguration {

    @NonNull protected final String command;

    protected final FilePath workingDirectory;

    public RawCommandConfiguration(@NonNull String command, FilePath workingDirectory) {
        if (command == null) {
            throw new NullPointerException("rawCommand is marked non-null but is null");
        }
        this.command = command;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String rawCommand() {
        return command;
    }

    @Override
    public String fullCommand(ShellControl shellControl) {
        return wrapWithWorkingDirectory(shellControl, command);
    }

    @Override
    public CommandConfiguration withRawCommand(String rawCommand) {
        return new RawCommandConfiguration(rawCommand, workingDirectory);
    }

    protected String wrapWithWorkingDirectory(ShellControl processControl, String c) {
        if (workingDirectory == null) {
            return c;
        }

        var d = processControl.getShellDialect();
        var base = d.getCdCommand(workingDirectory.toString());
        // For example, directory /tmp and command ls give the dialect's cd command for /tmp, then
        // its concatenation operator, then ls.
        var full = base + d.getConcatenationOperator() + c;

        // If the dialect says the combined line needs a script, it is written to an exec script,
        // and the dialect's command to run that script is returned instead.
        if (processControl.getShellDialect().requiresScript(full)) {
            var script = ScriptHelper.createExecScript(processControl, full);
            return processControl.getShellDialect().runScriptCommand(processControl, script.toString());
        } else {
            return full;
        }
    }
}
