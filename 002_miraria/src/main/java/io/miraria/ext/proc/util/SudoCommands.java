/*
 * Builds shell command strings that run content under sudo on a parent shell. Each builder looks
 * sudo up through the shell's sudo cache and fails with an expected error when none exists. The
 * askpass variants pass -A so sudo reads the password from a helper named in SUDO_ASKPASS.
 * buildSudoScript also removes the helper's files before and after the content, and
 * buildSudoCommandWithFallback appends a branch that runs when that sudo command fails.
 * buildElevatedCommandForOs picks between the direct askpass form and the fallback form.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;

import java.util.UUID;

import lombok.SneakyThrows;

/**
 * Utility class for sudo command operations.
 */
public final class SudoCommands {

    @SneakyThrows
    private static FilePath requireSudoExecutable(ShellControl shell) {
        return shell.getSudoCache()
                .getSudoExecutable()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("Sudo is not installed on the system but required for elevation")));
    }

    @SneakyThrows
    private static String buildSudoScript(
            ShellControl parent, String user, FilePath askpass, boolean safePassword, String content) {
        ShellDialect sh = parent.getShellDialect();
        // Removes each file whose name starts with the askpass helper's base name. It runs first
        // inside the elevated script and again after sudo succeeds.
        var cleanEnv =
                "rm -f \"" + askpass.getBaseName() + "\"* 2>/dev/null";
        var script = sh.executeCommandWithShell(cleanEnv + sh.getConcatenationOperator()
                // Change to the root directory when running as another user
                + (user != null ? "cd / 2> /dev/null" + sh.getConcatenationOperator() : "")
                + content
                + sh.getConcatenationOperator()
                + sh.getNormalExitCommand());
        var builder = CommandBuilder.of()
                .addFile(requireSudoExecutable(parent))
                .addIf(safePassword, "-k");
        var ok = parent.command(CommandBuilder.of().add("test", "-x").addFile(askpass))
                .executeAndCheck();
        // When the helper is not executable, sudo gets SUDO_ASKPASS=/bin/sh and a prompt that is
        // the exec script's path. Sudo passes the prompt to the askpass program as its argument,
        // so /bin/sh runs that script.
        if (!ok) {
            // Create an exec script as the prompt if the askpass file isn't executable
            var exec = ScriptHelper.createExecScript(
                    ShellDialects.SH,
                    parent,
                    "sh \"" + askpass + "\" " + "\"[sudo] password for " + parent.view().user() + "\"");
            builder.add("-p").addQuoted(exec.toString());
        }
        if (user != null) {
            builder.add("-u").addLiteral(user);
        }
        // -- ends sudo's options, so the script is never read as an option. The cleanup follows with &&, so a
        // failing sudo keeps its exit status for the fallback.
        builder.add("-A", "--", script, "&&", cleanEnv);
        builder.fixedEnvironment("SUDO_ASKPASS", ok ? askpass.toString() : "/bin/sh");
        return builder.buildFull(parent);
    }

    private static String buildSudoCommandWithFallback(
            ShellControl parent,
            String user,
            FilePath askpass,
            boolean safePassword,
            CommandConfiguration configuration) {
        var sh = parent.getShellDialect();
        var script = buildSudoScript(parent, user, askpass, safePassword, configuration.fullCommand(parent));
        // If sudo or the script fails, the configuration runs again with its raw command replaced
        // by $(exit 164), which produces status 164 inside whatever wrapping fullCommand adds.
        return script + " || "
                + sh.executeCommandWithShell(configuration
                        .withRawCommand("$(exit 164)")
                        .fullCommand(parent));
    }

    public static String buildSudoCommand(ShellControl parent, String user, String content) throws Exception {
        var sh = parent.getShellDialect();
        // Unlike the askpass builders, this adds no -A and no helper, so sudo prompts in its usual
        // way. cd / runs only when switching user.
        var script = sh.executeCommandWithShell((user != null
                        ? "cd / 2> /dev/null" + sh.getConcatenationOperator()
                        : "")
                + content
                + sh.getConcatenationOperator()
                + sh.getNormalExitCommand());
        var builder = CommandBuilder.of().addFile(requireSudoExecutable(parent));
        if (user != null) {
            builder.add("-u").addLiteral(user);
        }
        builder.add(script);
        return builder.buildFull(parent);
    }

    public static String buildElevatedCommand(
            ShellControl parent,
            String user,
            String cmdDisplayName,
            CommandConfiguration configuration,
            UUID request) {
        // The helper script is tied to the request and to the elevation handler's secret id, and
        // sudo runs it without -k.
        var script = AskpassScripts.createAskpassScript(
                parent, request, parent.getElevationHandler().getSecretRef().getSecretId(), cmdDisplayName);
        return buildSudoCommandWithFallback(parent, user, script, false, configuration);
    }

    public static String buildAskpassCommand(
            ShellControl parent, String user, String cmdDisplayName, String content, UUID request)
            throws Exception {
        var sh = parent.getShellDialect();
        // Runs the content through sudo -A with the askpass environment set on the builder, and
        // adds no file cleanup and no fallback branch.
        var script = sh.executeCommandWithShell(content + sh.getConcatenationOperator() + sh.getNormalExitCommand());
        var builder = CommandBuilder.of().addFile(requireSudoExecutable(parent)).add("-A");
        if (user != null) {
            builder.add("-u").addLiteral(user);
        }
        builder.add("--", script);
        AskpassScripts.addAskpassEnvironment(builder, cmdDisplayName, request, null, "SUDO_ASKPASS");
        return builder.buildFull(parent);
    }

    public static String buildElevatedCommandForOs(
            ShellControl parent,
            String user,
            String cmdDisplayName,
            CommandConfiguration configuration,
            UUID request)
            throws Exception {
        // On macOS the display name gets a [sudo] suffix, or becomes [sudo] when none is given.
        var updatedCmdDisplayName =
                parent.getOsType() == OsType.MACOS ? (cmdDisplayName != null ? cmdDisplayName + " [sudo]" : "[sudo]") : cmdDisplayName;
        // Uses the direct askpass form when the local system supports an executable environment,
        // and otherwise the fallback form with a generated helper script.
        return parent.getLocalSystemAccess().supportsExecutableEnvironment()
                ? buildAskpassCommand(parent, user, updatedCmdDisplayName, configuration.fullCommand(parent), request)
                : buildElevatedCommand(parent, user, updatedCmdDisplayName, configuration, request);
    }

    public static String buildElevatedCommandWithSecret(
            CommandConfiguration configuration,
            ShellControl shellControl,
            UUID secretCommandRequestId,
            String user,
            String cmdDisplayName) {
        var askpassScript =
                AskpassScripts.createStderrPassthroughScript(shellControl, secretCommandRequestId, cmdDisplayName);
        return buildSudoCommandWithFallback(shellControl, user, askpassScript, false, configuration);
    }

    public static String buildElevatedCommandWithSecretValue(
            CommandConfiguration configuration, ShellControl shellControl, String user, SecretValue password)
            throws Exception {
        // The password goes into a secret script and -k is set, so sudo checks this password
        // instead of reusing cached credentials.
        var secretScript = AskpassScripts.createSecretScript(password, shellControl, true);
        return buildSudoCommandWithFallback(shellControl, user, secretScript, true, configuration);
    }
}
