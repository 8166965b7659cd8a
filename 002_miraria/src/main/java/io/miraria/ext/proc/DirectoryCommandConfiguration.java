/*
 * Turns a raw command into a shell line that first changes into an optional working directory and
 * then runs the command. The directory step is built from the target shell's dialect, and the
 * whole line is moved into an exec script when the dialect says it needs one; with no directory
 * the raw command passes through unchanged.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import lombok.NonNull;

public class DirectoryCommandConfiguration implements CommandConfiguration {

    @NonNull
    protected final String command;
    protected final FilePath workingDirectory;

    public DirectoryCommandConfiguration(@NonNull String rawCommand, FilePath workingDirectory) {
        this.command = rawCommand;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String rawCommand() {
        return command;
    }

    @Override
    public String fullCommand(ShellControl sc) {
        return prefixDirectory(sc, command);
    }

    @Override
    public CommandConfiguration withRawCommand(String command) {
        return new DirectoryCommandConfiguration(command, workingDirectory);
    }

    /**
     * Joins the dialect's cd command and concatenation operator with the command, so directory
     * /tmp and command ls become the dialect's cd to /tmp, its join operator, then ls.
     */
    protected String prefixDirectory(ShellControl sc, String command) {
        if (workingDirectory == null) {
            return command;
        }

        var dialect = sc.getShellDialect();
        var full = dialect.getCdCommand(workingDirectory.toString())
                + dialect.getConcatenationOperator()
                + command;
        // When the dialect requires a script for the joined line, that line is written to an exec
        // script and the dialect's command for running that script is returned instead.
        if (sc.getShellDialect().requiresScript(full)) {
            var script = ScriptHelper.createExecScript(sc, full);
            return sc.getShellDialect().runScriptCommand(sc, script.toString());
        } else {
            return full;
        }
    }
}
