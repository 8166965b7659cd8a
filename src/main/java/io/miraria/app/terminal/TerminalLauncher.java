/*
 * Writes the script a shell runs when a terminal opens and returns that script's path. Lines are
 * collected in a fixed order: clear screen, title, preInit, directory change, postInit, exit.
 * Empty ones are dropped, the rest joined with the dialect's newline and passed through the
 * dialect's content preparation. The result is written under a file name the dialect derives from
 * the prepared content's hash.
 */
package io.miraria.app.terminal;

import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.List;

public final class TerminalLauncher {

    private TerminalLauncher() {}

    public static FilePath constructTerminalInitFile(
            ShellDialect dialect,
            ShellControl shellControl,
            WorkingDirectoryFunction workingDirectory,
            List<String> preInit,
            List<String> postInit,
            TerminalInitScriptConfig config,
            boolean exit)
            throws Exception {
        var lines = new ArrayList<String>();
        if (config.isClearScreen()) {
            addIfPresent(lines, dialect.clearDisplayCommand());
        }
        if (config.getDisplayName() != null) {
            addIfPresent(lines, dialect.changeTitleCommand(config.getDisplayName()));
        }
        preInit.forEach(s -> addIfPresent(lines, s));

        // The directory is resolved through the shell control only when one is specified, and a
        // null result adds no cd line.
        if (workingDirectory != null && workingDirectory.isSpecified()) {
            var directory = workingDirectory.apply(shellControl);
            if (directory != null) {
                addIfPresent(lines, dialect.getCdCommand(directory.toString()));
            }
        }

        postInit.forEach(s -> addIfPresent(lines, s));
        if (exit) {
            addIfPresent(lines, dialect.getNormalExitCommand());
        }

        // Every line ends with a newline, the last one too; for example, lines "clear" and "cd /x"
        // with a dialect whose newline is \n give "clear\ncd /x\n".
        var content = String.join(dialect.getNewLine().getNewLineString(), lines)
                + dialect.getNewLine().getNewLineString();
        // The dialect names the file its shell reads at start, e.g. a .zshrc in a folder of its own for zsh
        var prepared = dialect.prepareScriptContent(shellControl, content);
        // The name depends on the prepared content's hashCode, so identical content maps to the
        // same file name.
        return ScriptHelper.createExecScriptRaw(
                shellControl, dialect.getInitFileName(shellControl, prepared.hashCode()), prepared);
    }

    /**
     * Null and blank lines, such as a dialect command that returns null, are skipped rather than
     * written as empty lines.
     */
    private static void addIfPresent(List<String> lines, String line) {
        if (line != null && !line.isBlank()) {
            lines.add(line);
        }
    }
}
