/*
 * Builds the final shell command line for a raw command, framing it with dialect-specific echo
 * markers so the output stream can be split into the command's output and its exit code. Marker
 * IDs are random UUIDs chosen at construction, and pre and post markers exist only when markers
 * are enabled. The assembled string is cached on the first fullCommand call. withRawCommand passes
 * the same IDs to the explicit constructor, so a copy prints the same markers.
 */
package io.miraria.ext.proc;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ScriptHelper;
import io.miraria.core.FilePath;

import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;

public final class MarkedCommand extends RawCommandConfiguration {

    @Getter
    private final UUID startMarkerId;

    @Getter
    private final UUID exitMarkerId;

    @Getter
    private final UUID preMarkerId;

    @Getter
    private final UUID postMarkerId;

    @Getter
    private final boolean markersEnabled;

    @Getter
    private final boolean wrapInScript;

    /**
     * Set by the first fullCommand call and never cleared, so later calls return that string
     * unchanged.
     */
    @Getter
    private String cachedCommand;

    public MarkedCommand(@NonNull String rawCommand, FilePath path, boolean markersEnabled, boolean wrapInScript) {
        super(rawCommand, path);
        this.markersEnabled = markersEnabled;
        this.wrapInScript = wrapInScript;
        this.startMarkerId = UUID.randomUUID();
        exitMarkerId = UUID.randomUUID();
        // Pre and post IDs stay null when markers are disabled; fullCommand dereferences them only
        // when markersEnabled is true.
        preMarkerId = markersEnabled ? UUID.randomUUID() : null;
        postMarkerId = markersEnabled ? UUID.randomUUID() : null;
    }

    /**
     * Generates no IDs; the caller supplies them, which lets copies keep the markers of the
     * instance they came from.
     */
    public MarkedCommand(
            UUID startMarkerId,
            UUID exitMarkerId,
            UUID preMarkerId,
            UUID postMarkerId,
            @NonNull String rawCommand,
            FilePath path,
            boolean markersEnabled,
            boolean wrapInScript) {
        super(rawCommand, path);
        this.startMarkerId = startMarkerId;
        this.exitMarkerId = exitMarkerId;
        this.preMarkerId = preMarkerId;
        this.postMarkerId = postMarkerId;
        this.markersEnabled = markersEnabled;
        this.wrapInScript = wrapInScript;
    }

    @Override
    public final String fullCommand(ShellControl parent) {
        // The cache ignores the parent argument, so the dialect of the first caller fixes the
        // result.
        if (cachedCommand != null) {
            return cachedCommand;
        }

        ShellDialect d = parent.getShellDialect();
        var cmd = rawCommand();
        // The raw command is written into an exec script, and cmd becomes the dialect's command
        // that runs that script.
        if (wrapInScript) {
            cmd = d.runScriptCommand(
                    parent, ScriptHelper.createExecScript(parent, cmd).toString());
        }

        // Surround the command with a start marker, an exit code line and, if enabled, echoed pre and post markers
        var prefix = markersEnabled
                ? String.format(
                        "%s%s%s%s",
                        d.getPrintStartEchoCommand(startMarkerId.toString()),
                        d.getConcatenationOperator(),
                        d.getEchoCommand(preMarkerId.toString(), true),
                        d.getConcatenationOperator())
                : d.getPrintStartEchoCommand(startMarkerId.toString()) + d.getConcatenationOperator();
        // With markers the sequence is start, op, pre, op, cmd, op, exit code, op, post, where op
        // is the dialect's concatenation operator; without markers it is start, op, cmd, op, exit
        // code.
        var suffix = markersEnabled
                ? String.format(
                        "%s%s%s%s",
                        d.getConcatenationOperator(),
                        d.getPrintExitCodeCommand(exitMarkerId.toString(), "EXIT", "END"),
                        d.getConcatenationOperator(),
                        d.getEchoCommand(postMarkerId.toString(), true))
                : d.getConcatenationOperator()
                        + d.getPrintExitCodeCommand(exitMarkerId.toString(), "EXIT", "END");
        // The marked command gets a leading space before it is handed to wrapWithWorkingDirectory.
        cachedCommand = wrapWithWorkingDirectory(parent, " " + prefix + cmd + suffix);
        return cachedCommand;
    }

    @Override
    public final CommandConfiguration withRawCommand(String rawCommand) {
        // The new instance starts with an empty cache, so its first fullCommand call builds the
        // string again with the new raw command.
        return new MarkedCommand(
                this.startMarkerId,
                exitMarkerId,
                preMarkerId,
                postMarkerId,
                rawCommand,
                workingDirectory,
                markersEnabled,
                wrapInScript);
    }
}
