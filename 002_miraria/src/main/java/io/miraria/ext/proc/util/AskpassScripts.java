/*
 * Builds small executable scripts on a target shell and sets environment variables for launched
 * commands. The scripts either run the application's CLI `askpass` command, pass stderr through,
 * or supply fixed secrets. Script creation goes through one PowerShell check: content is generated
 * and written inside a CMD subshell on Windows or an sh subshell elsewhere, so the script uses
 * that dialect's syntax and file ending. The CLI commands embed the running beacon server's port.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;

import lombok.SneakyThrows;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class AskpassScripts {

    /**
     * Resolves the current installation's CLI executable as a local-system path; callers translate
     * it into the target shell's view before using it.
     */
    private static FilePath cliExecutablePath() {
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    /**
     * PowerShell shells are swapped for CMD on Windows or sh otherwise, and all other dialects are
     * used as they are. The content function receives whichever shell the script is written from,
     * so it must produce content in that shell's dialect. SneakyThrows lets the function's checked
     * exceptions propagate without a throws clause.
     */
    @SneakyThrows
    public static FilePath createExecScript(
            ShellControl sc, FailableFunction<ShellControl, String, Exception> contentFunc) {
        var effectiveDialect = sc.getShellDialect();
        if (ShellDialects.isPowershell(sc)) {
            effectiveDialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        if (effectiveDialect != sc.getShellDialect()) {
            // The subshell stays open only while content is built and the script file is written,
            // then try-with-resources closes it.
            try (var sub = sc.subShell(effectiveDialect).start()) {
                var content = contentFunc.apply(sub);
                return ScriptHelper.createExecScript(sub, content);
            }
        }

        var content = contentFunc.apply(sc);
        return ScriptHelper.createExecScript(sc, content);
    }

    /**
     * The script runs the askpass command with stdin detached through the dialect's null-stdin
     * form.
     */
    public static FilePath createAskpassScript(ShellControl shellControl, UUID request, UUID id, String prefix) {
        return createExecScript(shellControl, sc -> {
            var command = buildAskpassCommand(sc, request, id, prefix);
            return sc.getShellDialect().nullStdin(command);
        });
    }

    /**
     * Content comes from the dialect's askpass helper and then passes through the dialect's script
     * preparation step, like the secrets scripts.
     */
    public static FilePath createStderrPassthroughScript(
            ShellControl shellControl, UUID request, String targetContext) {
        return createExecScript(shellControl, sc -> {
            var content =
                    sc.getShellDialect().getAskpass().prepareStderrPassthroughContent(request, targetContext);
            content = sc.getShellDialect().prepareScriptContent(sc, content);
            return content;
        });
    }

    /**
     * A null secret yields a script built from an empty secrets list.
     */
    public static FilePath createSecretScript(SecretValue secret, ShellControl sc, boolean workaroundPowershell)
            throws Exception {
        return createSecretsScript(secret != null ? List.of(secret) : List.of(), sc, workaroundPowershell);
    }

    /**
     * Unlike createExecScript, the PowerShell swap only happens when workaroundPowershell is true;
     * otherwise the script is written in PowerShell's own dialect.
     */
    public static FilePath createSecretsScript(
            List<SecretValue> secrets, ShellControl sc, boolean workaroundPowershell) throws Exception {
        var effectiveDialect = sc.getShellDialect();
        if (workaroundPowershell && ShellDialects.isPowershell(sc)) {
            effectiveDialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        return createSecretsScriptForDialect(secrets, sc, effectiveDialect);
    }

    private static FilePath createSecretsScriptForDialect(
            List<SecretValue> secrets, ShellControl sc, ShellDialect effectiveDialect) throws Exception {
        // One random suffix names both the secrets file and the script, which is the suffix plus
        // "." plus the dialect's file ending, e.g. miraria-12345 and miraria-12345.<ending>.
        var suffix = "miraria-" + Math.abs(new Random().nextInt());
        // The secrets file path comes from the outer shell's temporary directory even when the
        // script itself is written through a subshell.
        var secretsFile = sc.getSystemTemporaryDirectory().join(suffix);
        if (effectiveDialect != sc.getShellDialect()) {
            try (var sub = sc.subShell(effectiveDialect).start()) {
                // Secrets are unwrapped to plain strings, in list order, for the dialect's
                // fixed-content builder.
                var askpassContent = sub.getShellDialect()
                        .getAskpass()
                        .prepareFixedContent(
                                sub,
                                secretsFile.toString(),
                                secrets.stream().map(SecretValue::getSecretValue).toList());
                askpassContent = sub.getShellDialect().prepareScriptContent(sub, askpassContent);
                return ScriptHelper.createExecScriptRaw(
                        sub,
                        sub.getSystemTemporaryDirectory()
                                .join(
                                        suffix + "."
                                                + sub.getShellDialect().getScriptFileEnding()),
                        askpassContent,
                        false);
            }
        }

        var content = sc.getShellDialect()
                .getAskpass()
                .prepareFixedContent(
                        sc, secretsFile.toString(), secrets.stream().map(SecretValue::getSecretValue).toList());
        content = sc.getShellDialect().prepareScriptContent(sc, content);
        return ScriptHelper.createExecScriptRaw(
                sc,
                sc.getSystemTemporaryDirectory()
                        .join(suffix + "."
                                + sc.getShellDialect().getScriptFileEnding()),
                content,
                false);
    }

    /**
     * Does nothing when no beacon server is running. Each listed name gets the CLI path, computed
     * per shell so it is translated into that shell's view of the local file. The prefix, request
     * and id variables fall back to empty strings when null.
     */
    public static void addAskpassEnvironment(
            CommandBuilder builder, String targetContext, UUID connectionRequest, UUID askpassId, String... names) {
        if (AppBeaconServer.get() != null) {
            for (String name : names) {
                builder.environment(name, sc -> {
                    return sc.getLocalSystemAccess()
                            .translateFromLocalSystemPath(cliExecutablePath())
                            .toString();
                });
            }
            builder.fixedEnvironment("ASKPASS_PREFIX", targetContext != null ? targetContext : "");
            builder.fixedEnvironment("ASKPASS_REQUEST", connectionRequest != null ? connectionRequest.toString() : "");
            builder.fixedEnvironment("ASKPASS_REF", askpassId != null ? askpassId.toString() : "");
            builder.fixedEnvironment("MIRARIA_BEACON_PORT", "" + AppBeaconServer.get().getPort());
        }
    }

    public static String buildAskpassCommand(
            ShellControl sc, UUID connectionRequest, UUID askpassId, String targetContext) throws Exception {
        // Produces: translated CLI path, askpass, --port P, then optional --request and --id.
        // These are followed by the quoted target context and the dialect's catch-all variable, so
        // the script's own arguments are forwarded. The port is read directly, so the beacon
        // server must be running.
        var cliPath = sc.getLocalSystemAccess().translateFromLocalSystemPath(cliExecutablePath()).toString();
        var builder = CommandBuilder.of()
                .addFile(cliPath)
                .add("askpass")
                .add("--port", "" + AppBeaconServer.get().getPort());
        if (connectionRequest != null) {
            builder.add("--request", connectionRequest.toString());
        }
        if (askpassId != null) {
            builder.add("--id", askpassId.toString());
        }
        return builder.addQuoted(targetContext)
                .add(sc.getShellDialect().getCatchAllVariable())
                .buildFull(sc);
    }
}
