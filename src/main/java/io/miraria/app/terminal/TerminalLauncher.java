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

    public static FilePath constructTerminalInitFile(
            ShellDialect dialect,
            ShellControl sc,
            WorkingDirectoryFunction workingDirectory,
            List<String> preInit,
            List<String> postInit,
            TerminalInitScriptConfig config,
            boolean exit)
            throws Exception {
        var lines = new ArrayList<String>();
        if (config.isClearScreen()) {
            lines.add(dialect.clearDisplayCommand());
        }
        if (config.getDisplayName() != null) {
            lines.add(dialect.changeTitleCommand(config.getDisplayName()));
        }
        lines.addAll(preInit);
        if (workingDirectory != null && workingDirectory.isSpecified()) {
            var dir = workingDirectory.apply(sc);
            if (dir != null) {
                lines.add(dialect.getCdCommand(dir.toString()));
            }
        }
        lines.addAll(postInit);
        var content = String.join(dialect.getNewLine().getNewLineString(), lines);
        return ScriptHelper.createExecScript(dialect, sc, content);
    }
}
