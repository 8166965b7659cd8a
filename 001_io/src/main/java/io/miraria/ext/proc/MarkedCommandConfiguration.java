/*
 * Builds the shell line for a raw command, wrapped with per-instance random UUID markers. The line
 * first prints a start marker and, when echoOutput is set, echoes an output marker. It then runs
 * the command, prints its exit code tagged with the exit marker and, again only with echoOutput,
 * echoes an end marker. The dialect supplies every print, echo and concatenation piece, and the
 * finished line is cached on the instance. withRawCommand keeps the same markers for a new
 * command.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;

import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;

@Getter
public final class MarkedCommandConfiguration extends RawCommandConfiguration {

    private final UUID startMarker;
    private final UUID exitMarker;
    private final UUID outputMarker;
    private final UUID endMarker;
    private final boolean echoOutput;
    private final boolean scriptBased;
    /**
     * Filled on the first fullCommand call and never cleared, so the first parent shell fixes the
     * result for this instance.
     */
    private String cachedCommand;

    public MarkedCommandConfiguration(@NonNull String rawCommand, FilePath workingDirectory, boolean echoOutput, boolean scriptBased) {
        super(rawCommand, workingDirectory);
        this.echoOutput = echoOutput;
        this.scriptBased = scriptBased;
        this.startMarker = UUID.randomUUID();
        this.exitMarker = UUID.randomUUID();
        // The output and end markers exist only with echoOutput; fullCommand reads them only in
        // that case, so null is never dereferenced.
        this.outputMarker = echoOutput ? UUID.randomUUID() : null;
        this.endMarker = echoOutput ? UUID.randomUUID() : null;
    }

    /**
     * Takes the markers as given; outputMarker and endMarker must be non-null when echoOutput is
     * true, or fullCommand fails.
     */
    public MarkedCommandConfiguration(
            UUID startMarker,
            UUID exitMarker,
            UUID outputMarker,
            UUID endMarker,
            @NonNull String rawCommand,
            FilePath workingDirectory,
            boolean echoOutput,
            boolean scriptBased) {
        super(rawCommand, workingDirectory);
        this.startMarker = startMarker;
        this.exitMarker = exitMarker;
        this.outputMarker = outputMarker;
        this.endMarker = endMarker;
        this.echoOutput = echoOutput;
        this.scriptBased = scriptBased;
    }

    @Override
    public final String fullCommand(ShellControl parent) {
        if (cachedCommand != null) {
            return cachedCommand;
        }

        var d = parent.getShellDialect();
        String command = rawCommand();
        // The raw command goes into an exec script, and the dialect's run-script command for that
        // script replaces it in the line.
        if (scriptBased) {
            var script = ScriptHelper.createExecScript(parent, command);
            command = d.runScriptCommand(parent, script.toString());
        }

        // Without echo the line is: space, start echo, operator, command, operator, exit-code
        // print. With echo, the output-marker echo follows the start echo, and the end-marker echo
        // follows the exit-code print, each joined by the dialect's concatenation operator.
        cachedCommand = wrapWithWorkingDirectory(
                parent,
                " "
                        + (echoOutput
                                ? String.format(
                                        "%s%s%s%s",
                                        d.getPrintStartEchoCommand(startMarker.toString()),
                                        d.getConcatenationOperator(),
                                        d.getEchoCommand(outputMarker.toString(), true),
                                        d.getConcatenationOperator())
                                : d.getPrintStartEchoCommand(startMarker.toString()) + d.getConcatenationOperator())
                        + command
                        + (echoOutput
                                ? String.format(
                                        "%s%s%s%s",
                                        d.getConcatenationOperator(),
                                        d.getPrintExitCodeCommand(exitMarker.toString(), "EXIT", "END"),
                                        d.getConcatenationOperator(),
                                        d.getEchoCommand(endMarker.toString(), true))
                                : d.getConcatenationOperator()
                                        + d.getPrintExitCodeCommand(exitMarker.toString(), "EXIT", "END")));
        return cachedCommand;
    }

    @Override
    public final CommandConfiguration withRawCommand(String newCmd) {
        // The cached line is not copied, so the new instance builds its own line around the same
        // markers.
        return new MarkedCommandConfiguration(
                startMarker, exitMarker, outputMarker, endMarker, newCmd, workingDirectory, echoOutput, scriptBased);
    }
}
