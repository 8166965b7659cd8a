/*
 * Dialect methods come in layers: quoting primitives such as literalArgument and fileArgument,
 * string fragments that callers join into commands, and CommandControl factories that take the
 * ShellControl they run on. The default methods assume a POSIX shell, and several fall back on a
 * sibling method, as isSourceCompatibleTo does on isCompatibleTo. The launchAsnyc and launchAsync
 * defaults call each other, as do the two prepareTerminalEnvironmentCommands variants, so an
 * implementation must override at least one method of each pair.
 */
package io.miraria.app.process;

import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.core.FilePath;
import io.miraria.core.StreamCharset;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The language of a shell: how to quote, how to write the commands the application needs, and how
 * to run scripts in it. Instances are stateless; the known ones are in {@link ShellDialects}.
 */
public interface ShellDialect {

    String getId();

    String getDisplayName();

    String getExecutableName();

    default String getLicenseFeatureId() {
        return null;
    }

    /**
     * withShellStateInit skips a marker original dialect in favour of the current one. If that is
     * a marker too, it records no shell dialect and no tty state for the store.
     */
    default boolean isMarkerDialect() {
        return false;
    }

    /**
     * By default this is equality, which for the single-instance dialects in ShellDialects means
     * identity. isSourceCompatibleTo delegates here, so widening this widens both unless that
     * method is overridden as well.
     */
    default boolean isCompatibleTo(ShellDialect other) {
        return equals(other);
    }

    default boolean isSourceCompatibleTo(ShellDialect other) {
        return isCompatibleTo(other);
    }

    String queryVersion(ShellControl shellControl) throws Exception;

    ShellDumbMode getDumbMode();

    ShellLaunchCommand getLaunchCommand();

    ShellDialectAskpass getAskpass();

    NewLine getNewLine();

    Charset determineCharset(ShellControl shellControl) throws Exception;

    StreamCharset getTextCharset();

    /**
     * Scripts use the text charset unless a dialect overrides this.
     */
    default StreamCharset getScriptCharset() {
        return getTextCharset();
    }

    boolean doesEchoInputByDefault();

    int assignMissingExitCode();

    default String formatError(String message) {
        return message;
    }

    // Quoting

    String literalArgument(String argument);

    String fileArgument(String file);

    /**
     * Renders the path with toString and quotes it like any other file name.
     */
    default String fileArgument(FilePath file) {
        return fileArgument(file.toString());
    }

    String quoteArgument(String argument);

    /**
     * Any line feed or carriage return, even a single trailing newline, makes a command count as
     * needing a script; by default a single-line command never does.
     */
    default boolean requiresScript(String command) {
        return command.contains("\n") || command.contains("\r");
    }

    // Command fragments

    String getCatchAllVariable();

    String environmentVariable(String name);

    String getDiscardStdoutOperator();

    String getDiscardAllOperator();

    default String getConcatenationOperator() {
        return ";";
    }

    /**
     * Chooses the form by dialect. A dialect with the id cmd gets the batch form that passes
     * %errorlevel% on. Any member of the PowerShell family, constrained included, gets
     * $LASTEXITCODE. Every other dialect exits with $?, the POSIX last status. The id check runs
     * first, so a dialect with id cmd never reaches the PowerShell test.
     */
    default String getPassthroughExitCommand() {
        var id = getId();
        if ("cmd".equals(id)) {
            return "exit /b %errorlevel%";
        }
        if (ShellDialects.isPowershell(this)) {
            return "exit $LASTEXITCODE";
        }
        return "exit $?";
    }

    default String getNormalExitCommand() {
        return "exit";
    }

    String nullStdin(String command);

    String getSetEnvironmentVariableCommand(String variable, String value);

    /**
     * POSIX form: the script file is run through command substitution, and its standard output
     * becomes the value, in double quotes so that spaces stay inside it. The substitution drops
     * trailing newlines, and the file has to be runnable by the shell as a command.
     */
    default String setEnvironmentVariableFromScriptCommand(String variable, FilePath scriptFile) {
        return "export " + variable + "=\"$(" + fileArgument(scriptFile.toString()) + ")\"";
    }

    String unsetEnvironmentVariableCommand(String variable);

    String addToPathVariableCommand(List<String> entries, boolean append);

    String assembleCommand(String command, Map<String, String> environmentVariables);

    String getEchoCommand(String text, boolean toStderr);

    String getPrintVariableCommand(String variable);

    /**
     * Environment variables and shell variables print the same way unless a dialect separates
     * them.
     */
    default String getPrintEnvironmentVariableCommand(String variable) {
        return getPrintVariableCommand(variable);
    }

    String getPrintStartEchoCommand(String marker);

    String getPrintExitCodeCommand(String marker, String prefix, String suffix);

    String getPrintWorkingDirectoryCommand();

    /**
     * Both cd here and which below quote their argument with fileArgument, so a path containing
     * spaces stays one word.
     */
    default String getCdCommand(String directory) {
        return "cd " + fileArgument(directory);
    }

    String getMkdirsCommand(String directory);

    default String getWhichCommand(String executable) {
        return "which " + fileArgument(executable);
    }

    /**
     * The shell control is ignored by default, which makes this identical to getWhichCommand
     * unless a dialect overrides it.
     */
    default String whichCommand(ShellControl shellControl, String executable) {
        return getWhichCommand(executable);
    }

    String getPauseCommand();

    String clearDisplayCommand();

    String changeTitleCommand(String title);

    String executeCommandWithShell(String command);

    // Launching and scripts

    default CommandBuilder launchAsnyc(CommandBuilder builder) {
        return launchAsync(builder, false);
    }

    default CommandBuilder launchAsync(CommandBuilder builder, boolean detach) {
        return launchAsnyc(builder);
    }

    String getScriptFileEnding();

    String prepareScriptContent(ShellControl shellControl, String content);

    CommandBuilder getOpenScriptCommand(String file);

    String runScriptCommand(ShellControl shellControl, String file);

    /**
     * By default, running a script from another dialect works the same as running one of this
     * dialect.
     */
    default String runScriptInOtherDialectCommand(ShellControl shellControl, String file) {
        return runScriptCommand(shellControl, file);
    }

    String sourceScriptCommand(ShellControl shellControl, String file);

    FilePath getInitFileName(ShellControl shellControl, int id);

    /**
     * Null unless a dialect supplies a command.
     */
    default String applyInitFileCommand(ShellControl shellControl) {
        return null;
    }

    String terminalInitCommand(ShellControl shellControl, String file, boolean exit);

    String terminalLauncherScript(UUID request, String title, boolean alwaysPromptRestart);

    /**
     * Implementations override one of the two variants.
     */
    default String prepareTerminalEnvironmentCommands() {
        return prepareTerminalEnvironmentCommands(true);
    }

    /**
     * This default ignores the colored flag.
     */
    default String prepareTerminalEnvironmentCommands(boolean colored) {
        return prepareTerminalEnvironmentCommands();
    }

    /**
     * By default, custom terminal scripts get the same environment as ordinary terminals.
     */
    default String prepareEnvironmentForCustomTerminalScripts() {
        return prepareTerminalEnvironmentCommands();
    }

    // Commands run through a shell control

    Optional<String> executeRobustBootstrapOutputCommand(ShellControl shellControl, String command) throws Exception;

    CommandControl printUsernameCommand(ShellControl shellControl);

    CommandControl evaluateExpression(ShellControl shellControl, String expression);

    CommandControl resolveDirectory(ShellControl shellControl, String directory);

    CommandControl directoryExists(ShellControl shellControl, String directory);

    CommandControl createFileExistsCommand(ShellControl shellControl, String file);

    CommandControl queryFileSize(ShellControl shellControl, String file);

    long queryDirectorySize(ShellControl shellControl, String directory) throws Exception;

    CommandControl prepareUserTempDirectory(ShellControl shellControl, String directory);

    CommandControl getFileReadCommand(ShellControl shellControl, String file);

    CommandControl getFileCopyCommand(ShellControl shellControl, String source, String target);

    CommandControl getFileMoveCommand(ShellControl shellControl, String source, String target);

    CommandControl getFileDeleteCommand(ShellControl shellControl, String file);

    CommandControl getFileTouchCommand(ShellControl shellControl, String file);

    CommandControl deleteFileOrDirectory(ShellControl shellControl, String file);

    CommandControl symbolicLink(ShellControl shellControl, String link, String target);

    CommandControl createTextFileWriteCommand(ShellControl shellControl, String content, String file);

    CommandControl createScriptTextFileWriteCommand(ShellControl shellControl, String content, String file);

    CommandControl createStreamFileWriteCommand(ShellControl shellControl, String file, long totalBytes);

    Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl shellControl, String directory, boolean hidden)
            throws Exception;

    Stream<String> listRoots(ShellControl shellControl) throws Exception;
}
