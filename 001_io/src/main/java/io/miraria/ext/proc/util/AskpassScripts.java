/*
 * Creates askpass and fixed-secret scripts on a target shell, and builds the command line and
 * environment that point password prompts at the local CLI's askpass command. Scripts are produced
 * either through createExecScript or through createSecretsScriptForDialect. Either path may first
 * open a sub-shell in another dialect when the parent runs PowerShell, then writes the generated
 * content via ScriptHelper. Both the command and the environment carry the beacon server port plus
 * optional request and reference identifiers.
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

import java.util.List;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;

public final class AskpassScripts {

    /**
     * Resolves the installed CLI as a local path. Callers translate it into the form the target
     * shell sees.
     */
    private static FilePath getCliExecutablePath2() {
        return FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath());
    }

    @SneakyThrows
    public static FilePath createExecScript(ShellControl sc, FailableFunction<ShellControl, String, Exception> content) {
        // PowerShell is replaced by cmd on Windows and sh elsewhere
        var dialect = sc.getShellDialect();
        // The replacement dialect depends on the OS type: cmd on Windows, sh everywhere else.
        if (ShellDialects.isPowershell(sc)) {
            dialect = sc.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        // The content is generated inside the sub-shell, so its syntax matches the shell that runs
        // the script. Try-with-resources closes the sub-shell once the file exists.
        if (dialect != sc.getShellDialect()) {
            try (var sub = sc.subShell(dialect).start()) {
                return ScriptHelper.createExecScript(sub, content.apply(sub));
            }
        }

        return ScriptHelper.createExecScript(sc, content.apply(sc));
    }

    public static FilePath createAskpassScript(ShellControl sc, UUID sshBeacon, UUID ref, String prefix) {
        return createExecScript(sc, shellControl -> {
            var command = buildAskpassCommand(shellControl, sshBeacon, ref, prefix);
            return shellControl.getShellDialect().nullStdin(command);
        });
    }

    public static FilePath createStderrAskpassScript(ShellControl sc, UUID sshBeacon, String prefix) {
        return createExecScript(sc, shellControl -> {
            return shellControl.getShellDialect()
                    .prepareScriptContent(
                            shellControl,
                            shellControl.getShellDialect()
                                    .getAskpass()
                                    .prepareStderrPassthroughContent(sshBeacon, prefix));
        });
    }

    public static FilePath createSecretScript(SecretValue val, ShellControl parent, boolean withFallback)
            throws Exception {
        // A null secret becomes an empty list, so a script is still created, just with no values.
        return createSecretsScript(val != null ? List.of(val) : List.of(), parent, withFallback);
    }

    public static FilePath createSecretsScript(List<SecretValue> vals, ShellControl parent, boolean withFallback)
            throws Exception {
        var dialect = parent.getShellDialect();
        // The fallback only matters for PowerShell parents. It uses the same Windows/other split
        // as createExecScript.
        if (withFallback && ShellDialects.isPowershell(parent)) {
            dialect = parent.getOsType() == OsType.WINDOWS ? ShellDialects.CMD : ShellDialects.SH;
        }

        return createSecretsScriptForDialect(vals, parent, dialect);
    }

    private static FilePath createSecretsScriptForDialect(
            List<SecretValue> vals, ShellControl parent, ShellDialect dialect) throws Exception {
        // The same base name serves two purposes. Without an extension, it is the path handed to
        // the askpass content. With the dialect's script ending, it is the file that is actually
        // written.
        var name = "miraria-" + Math.abs(new Random().nextInt());
        var askpass = parent.getSystemTemporaryDirectory().join(name);
        // This branch repeats the steps below, but runs every call against the sub-shell instead
        // of the parent.
        if (dialect != parent.getShellDialect()) {
            try (var sub = parent.subShell(dialect).start()) {
                var content = sub.getShellDialect()
                        .getAskpass()
                        .prepareFixedContent(
                                sub,
                                askpass.toString(),
                                vals.stream().map(secretValue -> secretValue.getSecretValue())
                                        .toList());
                var file = sub.getShellDialect().prepareScriptContent(sub, content);
                return ScriptHelper.createExecScriptRaw(
                        sub,
                        sub.getSystemTemporaryDirectory()
                                .join(name + "."
                                        + sub.getShellDialect().getScriptFileEnding()),
                        file);
            }
        }

        var content = parent.getShellDialect()
                .getAskpass()
                .prepareFixedContent(
                        parent,
                        askpass.toString(),
                        vals.stream().map(secretValue -> secretValue.getSecretValue())
                                .toList());
        var file = parent.getShellDialect().prepareScriptContent(parent, content);

        return ScriptHelper.createExecScriptRaw(
                parent,
                parent.getSystemTemporaryDirectory()
                        .join(name + "." + parent.getShellDialect().getScriptFileEnding()),
                file);
    }

    /**
     * Each listed variable gets a value computed per shell when the command is built: the local
     * CLI path translated for that shell. Null prefix and identifiers become empty strings, so all
     * four fixed variables are always set.
     */
    public static void configureEnvironment(
            CommandBuilder b, String prefix, UUID requestId, UUID refId, String... envNames) {
        for (var q : envNames) {
            b.environment(q, sc -> {
                var localExecutable = getCliExecutablePath2();
                var target = sc.getLocalSystemAccess().translateFromLocalSystemPath(localExecutable);
                return target.toString();
            });
        }
        b.fixedEnvironment("ASKPASS_PREFIX", prefix != null ? prefix : "");
        b.fixedEnvironment("ASKPASS_REQUEST", requestId != null ? requestId.toString() : "");
        b.fixedEnvironment("ASKPASS_REF", refId != null ? refId.toString() : "");
        b.fixedEnvironment("BEACON_PORT", AppBeaconServer.get().getPort() + "");
    }

    public static String buildAskpassCommand(ShellControl sc, UUID requestId, UUID refId, String prefix)
            throws Exception {

        var localExecutable = getCliExecutablePath2();
        var target = sc.getLocalSystemAccess().translateFromLocalSystemPath(localExecutable);
        var queryEntryRef = refId;

        // The resulting command is: the CLI path, askpass, --port with the beacon port, an
        // optional --request and an optional --id, then the quoted prefix and the dialect's
        // catch-all variable. buildFull renders it in sc's dialect.
        var i = CommandBuilder.of().addFile(target.toString()).add("askpass");
        i.add("--port", AppBeaconServer.get().getPort() + "");
        if (requestId != null) {
            i.add("--request", requestId.toString());
        }
        if (queryEntryRef != null) {
            i.add("--id", queryEntryRef.toString());
        }
        i.addQuoted(prefix).add(sc.getShellDialect().getCatchAllVariable());
        return i.buildFull(sc);
    }
}
