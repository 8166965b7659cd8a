/*
 * Builds shell command strings that run a given command through sudo, optionally as another user,
 * and returns them without executing anything. Each builder wraps the command with the shell
 * dialect so that it runs in a subshell ending with the dialect's normal exit command, and puts
 * the sudo executable from the shell's sudo cache in front. The askpass variants pass -A and set
 * SUDO_ASKPASS, either to a prepared askpass file that is deleted again or to an environment set
 * up by AskpassHelper. buildElevatedCommand chooses between these two depending on whether the
 * local system supports an executable environment.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;

import lombok.SneakyThrows;

import java.util.UUID;

public final class SudoCommands {

    @SneakyThrows
    private static FilePath requireSudoExecutable(ShellControl pc) {
        return pc.getSudoCache()
                .getSudoExecutable()
                .orElseThrow(() -> ErrorEventFactory.expected(
                        new IllegalStateException("Sudo is not installed on the system but required for elevation")));
    }

    @SneakyThrows
    private static String buildAskpassCommand(
            ShellControl proc, String user, FilePath askPassFile, boolean removeCache, String command) {
        var sh = proc.getShellDialect();

        // Deletes by base name with a trailing wildcard, so any files sharing that prefix go too;
        // it runs before the optional cd /, against whatever directory sudo starts in.
        var removeAskPass = "rm -f \"" + askPassFile.getBaseName() + "\"*";

        // For another user the subshell first changes to the root directory with that step's error
        // output discarded, then runs the command and the normal exit.
        var escaped = sh.executeCommandWithShell(removeAskPass
                + sh.getConcatenationOperator()
                + (user != null ? "cd / 2> /dev/null" + sh.getConcatenationOperator() : "")
                + command
                + sh.getConcatenationOperator()
                + sh.getNormalExitCommand());
        // removeCache adds -k, which makes sudo ignore cached credentials for this call, so the
        // askpass program is consulted.
        CommandBuilder full = CommandBuilder.of()
                .addFile(requireSudoExecutable(proc))
                .addIf(removeCache, "-k");
        if (user != null) {
            full.add("-u").addLiteral(user);
        }
        // -- ends sudo's own options so the escaped command is never read as one; SUDO_ASKPASS is
        // attached as a fixed environment value of the sudo process.
        full.add("-A", "--", escaped).fixedEnvironment("SUDO_ASKPASS", askPassFile.toString());
        return full.buildFull(proc);
    }

    /**
     * Prepares a command and returns the full command with askpass without actually executing it.
     * sudo is then called with the -A flag which will use the askpass script from the environment.
     * If sudo fails, the askpass files are removed and the command exits with code 164.
     */
    private static String buildAskpassCommandWithFallback(
            ShellControl proc, String user, FilePath askPassFile, boolean removeCache, CommandConfiguration command) {
        var sh = proc.getShellDialect();

        // Fallback command that exits with code 164
        var fallbackExit = command.withRawCommand("$(exit 164)").fullCommand(proc);
        // The fallback keeps the command's configuration but swaps its raw command for $(exit
        // 164), so running it in the shell yields exit code 164.
        var wrappedFallbackExit = sh.executeCommandWithShell(fallbackExit);

        var removeAskPass = "rm -f \"" + askPassFile.getBaseName() + "\"*";
        var full = buildAskpassCommand(proc, user, askPassFile, removeCache, command.fullCommand(proc));
        // The part after || runs whenever the sudo call exits non-zero, for example when
        // authentication fails before the inner rm could run; it removes the askpass files and
        // then exits with 164.
        return full + " || (" + removeAskPass + ";" + wrappedFallbackExit + ")";
    }

    /**
     * Plain variant: no -A, no -- and no askpass environment, with the same user and cd / handling
     * as the askpass builder.
     */
    public static String buildSudoCommand(ShellControl pc, String user, String command) throws Exception {
        var sh = pc.getShellDialect();
        var escaped = sh.executeCommandWithShell((user != null ? "cd /" + " 2> /dev/null" + sh.getConcatenationOperator() : "")
                + command
                + sh.getConcatenationOperator()
                + sh.getNormalExitCommand());
        var full = CommandBuilder.of().addFile(requireSudoExecutable(pc));
        if (user != null) {
            full.add("-u").addLiteral(user);
        }
        full.add(escaped);
        return full.buildFull(pc);
    }

    public static String buildSecretSudoCommand(
            ShellControl shellProcessControl, String user, String prompt, CommandConfiguration command, UUID entryUuid) {
        // The askpass file is prepared for the secret referenced by the shell's elevation handler;
        // removeCache is false, so cached sudo credentials stay usable.
        var secretId = shellProcessControl.getElevationHandler().getSecretRef().getSecretId();
        var askpass = AskpassHelper.prepareSecretAskpass(shellProcessControl, entryUuid, secretId, prompt);
        return buildAskpassCommandWithFallback(shellProcessControl, user, askpass, false, command);
    }

    public static String buildSudoCommandWithAskpass(
            ShellControl pc, String user, String prompt, String command, UUID entryUuid) throws Exception {
        var sh = pc.getShellDialect();
        // Unlike the other builders, no cd / step is added here even when a user is given.
        var escaped = sh.executeCommandWithShell(command
                + sh.getConcatenationOperator()
                + sh.getNormalExitCommand());
        var full = CommandBuilder.of().addFile(requireSudoExecutable(pc)).add("-A");
        if (user != null) {
            full.add("-u").addLiteral(user);
        }
        full.add("--", escaped);
        // AskpassHelper supplies SUDO_ASKPASS through the builder's environment rather than a
        // prepared file, and no exit-164 fallback is appended.
        AskpassHelper.addAskpassEnvironment(full, prompt, entryUuid, null, "SUDO_ASKPASS");
        return full.buildFull(pc);
    }

    public static String buildElevatedCommand(
            ShellControl parent, String user, String prompt, CommandConfiguration command, UUID entryUuid) throws Exception {
        // On macOS the prompt gets a [sudo] suffix, or becomes just [sudo] when null; for example
        // "Password" becomes "Password [sudo]". Other systems pass the prompt unchanged, including
        // null.
        var promptEdit = parent.getOsType() == OsType.MACOS ? (prompt != null ? prompt + " [sudo]" : "[sudo]") : prompt;
        // Executable environment support selects the environment-based askpass; otherwise the
        // secret askpass file is written and the exit-164 fallback applies.
        if (parent.getLocalSystemAccess().supportsExecutableEnvironment()) {
            return buildSudoCommandWithAskpass(parent, user, promptEdit, command.fullCommand(parent), entryUuid);
        } else {
            return buildSecretSudoCommand(parent, user, promptEdit, command, entryUuid);
        }
    }

    public static String buildAskpassSudoCommand(CommandConfiguration command, ShellControl proc, UUID entryUuid, String user, String prompt) {
        // The askpass file is prepared from the entry and prompt alone, and cached credentials are
        // kept since removeCache is false.
        var askPass = AskpassHelper.prepareAskpass(proc, entryUuid, prompt);
        return buildAskpassCommandWithFallback(proc, user, askPass, false, command);
    }

    public static String buildTerminalSudoCommand(CommandConfiguration command, ShellControl proc, String user, SecretValue prompt) throws Exception {
        var askPass = ScriptHelper.createTerminalPreparedAskpassScript(prompt, proc, true);
        // The terminal variant passes removeCache true, so sudo -k ignores cached credentials and
        // the prepared script is asked.
        return buildAskpassCommandWithFallback(proc, user, askPass, true, command);
    }
}
