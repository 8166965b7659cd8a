/*
 * Builds executable scripts and environment variables that send password prompts from a shell
 * session to the application's CLI executable, which reaches the application through the beacon
 * server port. createScript chooses the shell dialect, lets a caller-supplied function build the
 * script text in that dialect, and passes the text to ScriptHelper.createExecScript.
 * createAskpassScript uses buildAskpassCommand for the text, and createPassthroughScript uses the
 * dialect's own askpass content. addAskpassEnvironment passes the same port and identifiers to a
 * command as variables instead of as a script.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import lombok.SneakyThrows;

import java.util.UUID;

public final class AskpassScripts {

    private static FilePath getCliPath() {
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    @SneakyThrows
    public static FilePath createScript(
            ShellControl processControl, FailableFunction<ShellControl, String, Exception> scriptSupplier) {
        ShellDialect sc = processControl.getShellDialect();
        // Powershell scripts are written as CMD on Windows and as SH elsewhere
        if (ShellDialects.isPowershell(processControl)) {
            sc =
                    processControl.getOsType() == OsType.WINDOWS
                            ? ShellDialects.CMD
                            : ShellDialects.SH;
        }

        // The dialect differs only in the PowerShell case, so only then is a sub shell started.
        // Try-with-resources closes it once the script exists.
        if (sc != processControl.getShellDialect()) {
            try (var c = processControl.subShell(sc).start()) {
                // The supplier receives the sub shell rather than processControl, so the generated
                // text uses CMD or SH syntax and matches the shell that writes the file.
                return ScriptHelper.createExecScript(c, scriptSupplier.apply(c));
            }
        } else {
            return ScriptHelper.createExecScript(processControl, scriptSupplier.apply(processControl));
        }
    }

    public static FilePath createAskpassScript(
            ShellControl processControl, UUID request, UUID id, String prompt) {
        return createScript(
                processControl,
                pc -> {
                    var cmd = buildAskpassCommand(pc, request, id, prompt);
                    // The askpass command goes through the dialect's nullStdin wrapper before it
                    // becomes the script body.
                    return pc.getShellDialect().nullStdin(cmd);
                });
    }

    public static FilePath createPassthroughScript(ShellControl processControl, UUID id, String prompt) {
        return createScript(
                processControl,
                pc -> {
                    return pc.getShellDialect()
                            .prepareScriptContent(
                                    pc, pc.getShellDialect()
                                            .getAskpass()
                                            .prepareStderrPassthroughContent(id, prompt));
                });
    }

    /**
     * Each entry in files names an environment variable whose value is the CLI path, translated
     * for each target shell. A null req or id becomes an empty string. request is dereferenced
     * unconditionally, so it must not be null.
     */
    public static void addAskpassEnvironment(CommandBuilder builder, String req, UUID request, UUID id, String ...files) {
        for (String file : files) {
            builder.environment(file, pc -> {
                return pc.getLocalSystemAccess().translateFromLocalSystemPath(getCliPath()).toString();
            });
        }
        builder.fixedEnvironment("ASKPASS_PREFIX", req != null ? req : "");
        builder.fixedEnvironment("ASKPASS_REQUEST", request.toString());
        builder.fixedEnvironment("ASKPASS_REF", id != null ? id.toString() : "");
        builder.fixedEnvironment("BEACON_PORT", AppBeaconServer.get().getPort() + "");
    }

    /**
     * With both UUIDs set this builds: cli askpass --port <port> --request <request> --id <id>
     * "<prompt>", followed by the dialect's catch-all variable. A null UUID drops its flag pair.
     */
    public static String buildAskpassCommand(
            ShellControl processControl, UUID request, UUID id, String prompt)
            throws Exception {
        // The CLI path is local to the application, so it is translated into the form the target
        // shell sees.
        var cli = processControl.getLocalSystemAccess().translateFromLocalSystemPath(getCliPath()).toString();
        var builder = CommandBuilder.of()
                .addFile(cli)
                .add("askpass")
                .add("--port")
                .add(AppBeaconServer.get().getPort() + "");
        if (request != null) {
            builder.add("--request").add(request.toString());
        }
        if (id != null) {
            builder.add("--id").add(id.toString());
        }
        builder.addQuoted(prompt).add(processControl.getShellDialect().getCatchAllVariable());
        return builder.buildFull(processControl);
    }
}
