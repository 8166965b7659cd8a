/*
 * Generates POSIX shell command text for a process layer: quoting, file operations, environment
 * setup, init-file sourcing and terminal launch scripts. Results are either plain strings or
 * CommandControl objects bound to a ShellControl. The abstract base holds the sh-compatible
 * defaults. Nested subclasses for sh, ash, dash, csh, opnsense, pfSense, bash and zsh override the
 * executable name, id, init files, key reading, dumb-mode setup and terminal startup. Most file
 * commands quote paths with fileArgument and attach a PermissionErrorConverter. Shared builders
 * such as terminalLauncherScript and applyInitFileCommand call back into per-dialect hooks like
 * readKeyCommand, getPauseCommand, getDefaultInitFiles and getExecutableName.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellTemp;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

/**
 * Subclasses supply getId and getDefaultInitFiles, and the concrete dialects supply
 * getExecutableName and getPauseCommand, which the shared builders here call.
 */
public abstract class PosixDialect implements ShellDialect {

    /**
     * Shared prompt text printed by the pause commands of the sh and bash dialects, and by zsh.
     */
    public static final String PAUSE_PROMPT = "Press enter to close this session ...";

    @Override
    public String unsetEnvironmentVariableCommand(String s) {
        return "unset " + s;
    }

    @Override
    public CommandBuilder launchAsnyc(CommandBuilder builder) {
        // Runs the command detached: nohup ignores hangup, stdin and all output go to /dev/null,
        // and disown removes the background job from the shell's job table. The environment
        // variables are carried over through the builder rather than written inline.
        return CommandBuilder.of()
                .environment(builder.getEnvironmentVariables())
                .add("nohup")
                .add(c -> builder.buildBase(c))
                .add("</dev/null")
                .add("&>/dev/null")
                .add("&", "disown");
    }

    @Override
    public String terminalLauncherScript(UUID request, String title, boolean clear) {
        // The generated script calls back into the local CLI, which talks to the beacon server on
        // this port about the given request id.
        var port = AppBeaconServer.get().getPort();
        var cli = AppInstallation.ofCurrent().getCliExecutablePath();
        // Restart prompt reused in every failure branch: after readKeyCommand fills PROMPT_KEY,
        // the value "r" jumps to the next loop iteration via continue, and any other key falls
        // through to the exit that follows.
        var cmd = "echo \"Press [r] to restart or any other key to close this session ...\"\n" + "%s\nif [ \"$PROMPT_KEY\" = \"r\" ]; then\n  unset PROMPT_KEY\n  continue\nfi\nunset PROMPT_KEY\n"
                .formatted(readKeyCommand());

        // Loop order: wait for the request, ask the CLI for a script path, then source that script
        // in the current shell. A nonzero status from either CLI call shows the prompt and exits
        // with that status. When clear is false, each prompt is wrapped in an extra check that $?
        // is nonzero. If the returned path is not a regular file, the pause command runs and the
        // script exits with 1.
        return "while true\n" + "do\n" + "'%s' terminal-wait --port %s --request %s\n".formatted(cli, port, request)
                + "r=$?\n"
                + "if [ $r -ne 0 ]; then\n"
                + "  %s\n".formatted(clear ? cmd : "if [ \"$?\" != 0 ]; then\n%s\nfi\n".formatted(cmd.strip()))
                + "  exit $r\n"
                + "fi\n\n"
                + "SCRIPT=\"$('%s' terminal-launch --port %s --request %s)\"\n".formatted(cli, port, request)
                + "r=$?\n"
                + "if [ $r -ne 0 ]; then\n"
                + "  %s\n".formatted(clear ? cmd : "if [ \"$?\" != 0 ]; then\n%s\nfi\n".formatted(cmd.strip()))
                + "  exit $r\n"
                + "fi\n\n"
                + "if [ -f \"$SCRIPT\" ]; then\n"
                + "  . \"$SCRIPT\"\n"
                + "  %s\n".formatted(clear ? cmd : "if [ \"$?\" != 0 ]; then\n%s\nfi\n".formatted(cmd.strip()))
                + "  exit 0\n"
                + "else\n"
                + "  %s\n".formatted(getPauseCommand())
                + "  exit 1\n"
                + "fi\n"
                + "done\n";
    }

    @Override
    public String getCatchAllVariable() {
        // Expands to all positional parameters, each kept as a separate quoted word.
        return "\"$@\"";
    }

    @Override
    public CommandControl queryFileSize(ShellControl parent, String file) {
        // BSD and macOS stat print the size with -f %z, while GNU stat uses -c %s. Both branches
        // fall back to wc -c when stat is absent or fails. wc reads the file through stdin, so it
        // prints only the byte count without a file name.
        if (parent.getOsType() == OsType.BSD || parent.getOsType() == OsType.MACOS) {
            return parent.command(CommandBuilder.of()
                    .add("which", "stat", "> /dev/null 2>&1", "&&", "stat", "-f")
                    .addQuoted("%z")
                    .addFile(file)
                    .add("||", "wc", "-c", "<")
                    .addFile(file));
        } else {
            return parent.command(CommandBuilder.of()
                    .add("which", "stat", "> /dev/null 2>&1", "&&", "stat", "-c")
                    .addQuoted("%s")
                    .addFile(file)
                    .add("||", "wc", "-c", "<")
                    .addFile(file));
        }
    }

    @Override
    public long queryDirectorySize(ShellControl parent, String directory) throws Exception {
        // du -s prints a single summary line of the form "<blocks><whitespace><path>".
        var out = parent.command(CommandBuilder.of().add("du", "-s").addFile(directory))
                .readStdoutAndStderr();
        // Empty or whitespace-only output, for example when du printed only errors, yields 0
        // instead of a parse failure.
        if (out[0].isEmpty() || out[0].isBlank()) {
            return 0;
        }

        // For output "8\t/tmp/x" the split gives ["8", "/tmp/x"], and shifting by 10 turns 8 into
        // 8192 bytes. A line without a path column is treated as unusable and gives 0.
        var results = out[0].split("\\s+");
        if (results.length < 2) {
            return 0;
        }

        // The first column is taken as a count of 1024 byte blocks
        return Long.parseLong(results[0]) << 10;
    }

    @Override
    public CommandControl prepareUserTempDirectory(ShellControl parent, String dir) {
        // Creates the directory tree first, and only on success restricts it to the owner with
        // mode 700.
        return parent.command(getMkdirsCommand(dir) + " && chmod 700 " + fileArgument(dir));
    }

    @Override
    public FilePath getInitFileName(ShellControl parent, int port) {
        // Example: port 4000 on a dialect with ending "sh" gives <system temp>/miraria-4000.sh.
        // The zsh dialect overrides this with a .zshrc inside a subdirectory.
        return parent.getSystemTemporaryDirectory()
                .join("miraria-" + port + "." + this.getScriptFileEnding());
    }

    @Override
    public CommandControl directoryExists(ShellControl parent, String directory) {
        // Success or failure is reported only through the exit status of test -d.
        return parent.command(String.format("test -d %s", fileArgument(directory)))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public CommandControl evaluateExpression(ShellControl parent, String expression) {
        // Only double quotes are escaped, so $ expansions and backticks inside the expression are
        // still evaluated by echo's shell.
        var escaped = expression.replaceAll("[\"]", "\\\\$0");
        // A leading "~/" stays outside the quotes so the shell still expands the home directory:
        // "~/a b" becomes ~/"a b", a bare "~" stays unquoted, and anything else is wrapped whole
        // in double quotes.
        var formatted = escaped.startsWith("~/")
                ? "~/\"" + escaped.substring(2) + "\""
                : escaped.equals("~") ? "~" : "\"" + escaped + "\"";
        return parent.command("echo " + formatted);
    }

    @Override
    public CommandControl resolveDirectory(ShellControl pc, String path) {
        // Tries realpath, then readlink -m, and finally echoes the path unchanged, so a result
        // line is still printed when neither resolver exists.
        return CommandBuilder.of()
                .add("realpath")
                .addFile(path)
                .add("||")
                .add("readlink", "-m")
                .addFile(path)
                .add("||")
                .add("echo")
                .addFile(path)
                .build(pc);
    }

    @Override
    public String literalArgument(String s) {
        // Single quotes disable all expansion. Each embedded quote closes the string, adds an
        // escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + s.replaceAll("'", "'\\\\''") + "'";
    }

    @Override
    public String fileArgument(String s) {
        // Uses the same single-quote escaping as literalArgument, so paths with spaces, $ or
        // quotes pass through as one literal word.
        return "'" + s.replaceAll("'", "'\\\\''") + "'";
    }

    @Override
    public String quoteArgument(String s) {
        // Only double quotes are escaped, so $, backticks and backslashes keep their meaning
        // inside the resulting double-quoted string.
        var escaped = s.replaceAll("[\"]", "\\\\$0");
        return "\"" + escaped + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        // Three commands joined with newlines: export a 256-color xterm terminal type, advertise
        // truecolor, and remove NO_COLOR so programs emit colors.
        return getSetEnvironmentVariableCommand("TERM", "xterm-256color")
                + "\n"
                + getSetEnvironmentVariableCommand("COLORTERM", "truecolor")
                + "\n"
                + unsetEnvironmentVariableCommand("NO_COLOR");
    }

    @Override
    public String addToPathVariableCommand(List<String> s, boolean append) {
        // Example: ["/a", "/b"] with append false gives export PATH="/a:/b:$PATH", and with append
        // true gives export PATH="$PATH:/a:/b".
        var replacement = append ? "$PATH:" + String.join(":", s) : String.join(":", s) + ":$PATH";
        return "export PATH=\"" + replacement + "\"";
    }

    @Override
    public String applyInitFileCommand(ShellControl sc) {
        var files = getDefaultInitFiles(sc);
        // Returns null rather than an empty string when the dialect lists no init files, so
        // callers can skip init entirely.
        if (files == null || files.size() == 0) {
            return null;
        }
        // The debug echo is added only when preferences are loaded and the developer option is on.
        var print = AppPrefs.get() != null && AppPrefs.get().developerPrintInitFiles().get();
        var command = files.stream()
                .map(file -> {
                    var echo = print ? "echo \"Running %s with %s\"; ".formatted(file, getId()) : "";
                    return String.format("if [ -f %s ]; then " + echo + ". %s; fi", file, file, file);
                })
                .collect(Collectors.joining(getNewLine().getNewLineString()));
        return command;
    }

    @Override
    public String changeTitleCommand(String title) {
        // Emits the OSC 0 escape sequence (ESC ] 0 ; text BEL) that sets the terminal window
        // title.
        return String.format("printf \"\\033]0;%s\\a\"", title);
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl sc, String file, long totalBytesToRead) {
        // A size of -1 means the length is unknown. cat then copies until stdin reaches EOF, which
        // is why a control class that closes stdin is used.
        if (totalBytesToRead == -1) {
            var command = String.format("cat > %s", fileArgument(file));
            return new CloseStdinCommandControl(sc, CommandBuilder.ofString(command), null)
                    .withExceptionConverter(exceptionConverter());
        }

        // Copy the full blocks first and append the remaining bytes afterwards
        var blockSizeDev = 1024;
        // Example: 2500 bytes gives 2 full blocks (2048 bytes) and a remainder of 452. The first
        // dd writes the 2 blocks to the file, and the second reads one 452-byte block and appends
        // it with >>.
        var blockSizeRem = totalBytesToRead % blockSizeDev;
        var blockSize = totalBytesToRead / blockSizeDev;
        // iflag=fullblock makes dd keep reading from the pipe until each input block is full, so
        // count limits the copy to exactly the requested bytes. When the size is 0, both values
        // are 0 and dd runs with count=0, copying nothing.
        var command = blockSizeRem != 0
                ? String.format(
                        "dd iflag=fullblock ibs=%s count=%s of=%s;" + "dd iflag=fullblock ibs=%s count=1 >> %s",
                        blockSizeDev, blockSize, fileArgument(file), blockSizeRem, fileArgument(file))
                : String.format("dd iflag=fullblock ibs=%s count=%s of=%s", blockSizeDev, blockSize, fileArgument(file));
        return new PosixCommandControl(sc, CommandBuilder.ofString(command), null)
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public String getCdCommand(String path) {
        // The path is single-quoted, so tilde and variables in it are not expanded.
        return "cd " + fileArgument(path);
    }

    @Override
    public String getScriptFileEnding() {
        return "sh";
    }

    @Override
    public String assembleCommand(String executable, Map<String, String> args) {
        // Produces assignments placed before the executable in the map's iteration order. Example:
        // {A=x} and "env" gives A='x' env.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : args.entrySet()) {
            builder.append(entry.getKey())
                    .append("=")
                    .append(literalArgument(entry.getValue()))
                    .append(" ");
        }
        builder.append(executable);
        return builder.toString();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, ShellControl parent, String directory, boolean includeHidden)
            throws Exception {
        // Listing is delegated to PosixFileListing, with the directory string converted to a
        // FilePath.
        return PosixFileListing.listFiles(fileSystem, parent, FilePath.of(directory), includeHidden);
    }

    @Override
    public Stream<String> listRoots(ShellControl sc) {
        // POSIX file systems have a single root.
        return Stream.of("/");
    }

    @Override
    public String prepareScriptContent(ShellControl parent, String content) {
        // The shebang resolves the dialect's executable through env, so the script runs under the
        // same shell regardless of its install path.
        return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
    }

    @Override
    public String environmentVariable(String name) {
        return "$" + name;
    }

    @Override
    public String getDiscardStdoutOperator() {
        return "> /dev/null";
    }

    @Override
    public String getDiscardAllOperator() {
        return "> /dev/null 2>&1";
    }

    @Override
    public String nullStdin(String command) {
        // Attaches an empty stdin, so the command cannot block waiting for input.
        return command + " </dev/null";
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new PosixDialectAskpass(this);
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // The value is single-quoted, so it is stored literally without expansion. The key is
        // inserted as is.
        return String.format("export %s=%s", key, fileArgument(value));
    }

    @Override
    public String getEchoCommand(String string, boolean newLine) {
        // The text is single-quoted and printed with echo. When newLine is true, the output is
        // redirected to stderr with 1>&2.
        return String.format("echo %s", fileArgument(string)) + (newLine ? " 1>&2" : "");
    }

    @Override
    public String getPrintVariableCommand(String variable) {
        // Double quotes keep whitespace in the value intact while still expanding the variable.
        return "echo \"$" + variable + "\"";
    }

    @Override
    public CommandControl printUsernameCommand(ShellControl pc) {
        // Prints the effective user name rather than the numeric id.
        return pc.command("id -u -n");
    }

    @Override
    public String getPrintStartEchoCommand(String s) {
        // ${INVALID} expands to nothing, so the echoed command itself does not contain the marker
        return "echo " + s.charAt(0) + "${INVALID}" + s.substring(1);
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl pc, String cmd) throws Exception {
        // When the TTY state preserves output, the command's stdout can be read directly without
        // markers.
        if (pc.getTtyState().isPreservesOutput()) {
            return pc.command(cmd).readStdoutIfPossible();
        }

        // Two fresh random markers per call, so stale or unrelated output cannot match the
        // extraction pattern.
        var start = UUID.randomUUID().toString();
        var end = UUID.randomUUID().toString();
        // Surrounding parentheses are removed before the command is nested inside $(...), where
        // they would otherwise open an extra subshell.
        var subCmd = cmd.startsWith("(") && cmd.endsWith(")") ? cmd.substring(1, cmd.length() - 1) : cmd;
        // Each marker is split by ${INVALID}, which expands to nothing. The printed line therefore
        // contains the full marker, but an echoed copy of the typed command does not, and only the
        // real output matches.
        var echoCommand = "output=$(%s);echo \"%s${output}%s\""
                .formatted(
                        subCmd,
                        start.charAt(0) + "${INVALID}" + start.substring(1),
                        end.charAt(0) + "${INVALID}" + end.substring(1));

        var out = pc.command(echoCommand).readStdoutIfPossible();
        if (out.isEmpty()) {
            return out;
        }

        // The lazy group with DOTALL takes everything between the first start marker and the next
        // end marker, across newlines. The result is stripped, and no match gives an empty
        // Optional.
        var pattern = Pattern.compile(start + "(.*?)" + end, Pattern.DOTALL);
        var matcher = pattern.matcher(out.get());
        if (matcher.find()) {
            return Optional.of(matcher.group(1).strip());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String getPrintExitCodeCommand(String marker, String start, String end) {
        // Example: marker "M", start "S1", end "E" produce echo 'M'S${INVALID}1${?}E. This prints
        // M, S1, the last exit status and E, while the echoed input never contains the contiguous
        // start marker.
        return String.format(
                "echo %s%s${%s}%s", fileArgument(marker), start.charAt(0) + "${INVALID}" + start.substring(1), getExitCodeVariable(), end);
    }

    public String getExitCodeVariable() {
        // Inserted as ${?} by getPrintExitCodeCommand, so it expands to the status of the previous
        // command.
        return "?";
    }

    @Override
    public int assignMissingExitCode() {
        // Fixed exit code reported for commands whose exit status could not be read.
        return 160;
    }

    @Override
    public CommandBuilder getOpenScriptCommand(String file) {
        return CommandBuilder.of().add(getExecutableName(), "-c").addFile(file);
    }

    @Override
    public String runScriptCommand(ShellControl parent, String file) {
        // Runs the script by its path alone, which needs the execute bit;
        // createScriptTextFileWriteCommand sets that with chmod +x.
        return fileArgument(file);
    }

    @Override
    public String sourceScriptCommand(ShellControl parent, String file) {
        // Dot-sourcing runs the file in the current shell, so variables and directory changes it
        // makes persist afterwards.
        return ". " + fileArgument(file);
    }

    @Override
    public String executeCommandWithShell(String cmd) {
        // Example: on bash, echo 'a b' becomes bash -c 'echo '\''a b'\''', with the whole command
        // passed as one literal argument.
        return this.getExecutableName() + String.format(" -c %s", literalArgument(cmd));
    }

    @Override
    public String getMkdirsCommand(String path) {
        // -p creates missing parents and does not fail if the directory already exists.
        return String.format("mkdir -p %s", fileArgument(path));
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String file) {
        // dd without of= writes the file to stdout, reading in 1024-byte input blocks.
        return sc.command(String.format("dd ibs=1024 if=%s", fileArgument(file)))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public String getPrintWorkingDirectoryCommand() {
        return "pwd";
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    @Override
    public CommandControl getFileCopyCommand(ShellControl sc, String source, String target) {
        // -a copies recursively and preserves attributes and links.
        return sc.command(builder -> builder.add("cp", "-a").addFile(source).addFile(target))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public CommandControl getFileMoveCommand(ShellControl sc, String source, String target) {
        // -f replaces an existing target without prompting.
        return sc.command(builder -> builder.add("mv", "-f").addFile(source).addFile(target))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public CommandControl createTextFileWriteCommand(ShellControl sc, String string, String file) {
        return createTextFileWriteCommand(sc, string, file, null);
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String string, String file) {
        // Adds chmod +x, which runs only after the file was written, so the script can later be
        // run by path through runScriptCommand.
        return createTextFileWriteCommand(sc, string, file, String.format("chmod +x %s", fileArgument(file)));
    }

    @Override
    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        // -r removes directories recursively and -f suppresses errors for missing paths.
        return sc.command(String.format("rm -rf %s", fileArgument(file)))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public String clearDisplayCommand() {
        // Falls back to ANSI escapes when clear is unavailable or fails: move the cursor to row 1,
        // column 1, then erase the whole screen.
        return "clear || printf \"\\e[1;1H\\e[2J\"";
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        return new ShellLaunchCommand() {
            @Override
            public List<String> localCommand() {
                // -l starts a login shell, so the usual profile files are read.
                return List.of(getExecutableName(), "-l");
            }

            @Override
            public List<String> loginCommand(OsType.Any osType) {
                return List.of(getExecutableName(), "-l");
            }

            @Override
            public String inlineCdCommand(String dir) {
                // The quoted directory is embedded inside a double-quoted -c string, so
                // backslashes, double quotes, $ and backticks are backslash-escaped to keep them
                // literal at the outer level. The leading ":;" is a no-op command, after which the
                // shell changes directory, starts the login command, and passes on its exit
                // status.
                var toExecute = ":;cd " + fileArgument(dir).replaceAll("[\\\\\"$`]", "\\\\$0") + ";" + loginCommand() + ";" + getPassthroughExitCommand();
                return getExecutableName() + " -c \"" + toExecute + "\"";
            }
        };
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new ShellDumbMode() {
            @Override
            public void prepareDumbInit(ShellControl sc) throws IOException {
                // Turns off colors, declares a dumb terminal and forces a C.UTF-8 locale, so the
                // controlling code sees plain, predictably encoded output. Each line is written to
                // the running shell in order.
                sc.writeLine(getSetEnvironmentVariableCommand("NO_COLOR", "true"));
                sc.writeLine(getSetEnvironmentVariableCommand("TERM", "dumb"));
                sc.writeLine(getSetEnvironmentVariableCommand("LC_ALL", "C.UTF-8"));
                sc.writeLine(getSetEnvironmentVariableCommand("LANG", "C.UTF-8"));
                sc.writeLine(getSetEnvironmentVariableCommand("LANGUAGE", "C.UTF-8"));
            }
        };
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        return sc.command(String.format("test -f %s", fileArgument(file)))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public boolean doesEchoInputByDefault() {
        return false;
    }

    @Override
    public CommandControl symbolicLink(ShellControl sc, String file, String target) {
        // Argument order is ln -s <target> <link>: the link named file is created pointing at
        // target. Both paths are quoted directly with fileArgument.
        return sc.command(CommandBuilder.of().add("ln", "-s", fileArgument(target), fileArgument(file)));
    }

    @Override
    public CommandControl getFileDeleteCommand(ShellControl sc, String file) {
        // -f makes deleting a missing file succeed.
        return sc.command(builder -> builder.add("rm", "-f").addFile(file))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public CommandControl getFileTouchCommand(ShellControl sc, String file) {
        // Creates the file when missing and otherwise only updates its timestamps.
        return sc.command(builder -> builder.add("touch").addFile(file))
                .withExceptionConverter(exceptionConverter());
    }

    @Override
    public String getWhichCommand(String file) {
        return String.format("which %s", fileArgument(file));
    }

    @Override
    public Charset determineCharset(ShellControl pc) {
        return StandardCharsets.UTF_8;
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.LF;
    }

    @Override
    public abstract String getId();

    protected String readKeyCommand() {
        // Plain read waits for a whole line, so restarting here takes "r" followed by Enter. Bash
        // and zsh override this to read a single key.
        return "read PROMPT_KEY";
    }

    /**
     * May return null or an empty list, in which case applyInitFileCommand produces null.
     */
    public abstract List<String> getDefaultInitFiles(ShellControl sc);

    private CommandControl createTextFileWriteCommand(
            ShellControl sc, String string, String file, String afterCreation) {
        // A random UUID is used as the heredoc delimiter so it cannot appear in the written text
        // by accident. Quoting the delimiter stops the shell from expanding $, backticks or
        // backslashes in the body.
        var heredoc = UUID.randomUUID().toString();
        // A trailing newline is added when missing so the delimiter lands on its own line: "abc"
        // becomes "abc\n<uuid>".
        var input = string + (string.endsWith("\n") ? "" : "\n") + heredoc;
        // The follow-up command runs only when cat succeeded, through &&. The body with the
        // delimiter is passed separately as input, so the command line stays short.
        var fileCmd = "cat << '" + heredoc + String.format("' > %s", fileArgument(file)) + (afterCreation != null ? " && " + afterCreation : "");
        return new InitCommandControl(sc, CommandBuilder.ofString(fileCmd), input);
    }

    private ProcessExceptionConverter exceptionConverter() {
        // Each call returns a fresh converter, which the file commands attach to map permission
        // errors.
        return new PermissionErrorConverter();
    }

    public static class ShDialect extends PosixDialect {

        @Override
        public ShellDumbMode getDumbMode() {
            // Wraps the base dumb-mode setup in BrewDumbMode and does not replace it.
            var bc = super.getDumbMode();
            return new BrewDumbMode(bc);
        }

        @Override
        public CommandBuilder launchAsnyc(CommandBuilder builder) {
            // POSIX sh may lack &>, so environment assignments are prefixed to nohup through
            // assembleCommand (A='x' nohup ...). The job runs in the background inside a brace
            // group, and a short sleep follows.
            return CommandBuilder.of()
                    .add("{")
                    .add(c -> assembleCommand("nohup", builder.buildEnvironmentVariables(c)))
                    .add(c -> builder.buildBase(c))
                    .add("</dev/null")
                    .add("&>/dev/null")
                    .add("&")
                    .add("}")
                    .add(";", "sleep", "0.1");
        }

        @Override
        public String prepareScriptContent(ShellControl parent, String content) {
            // Unsetting ENV stops an interactive sh started from the script from sourcing the file
            // that ENV names.
            return "#!/usr/bin/env "
                    + getExecutableName()
                    + "\n"
                    + unsetEnvironmentVariableCommand("ENV")
                    + "\n"
                    + content
                    + "\n";
        }

        @Override
        public ShellLaunchCommand getLaunchCommand() {
            var bc = super.getLaunchCommand();
            return new ShellLaunchCommand() {

                @Override
                public List<String> localCommand() {
                    return bc.localCommand();
                }

                @Override
                public List<String> loginCommand(OsType.Any os) {
                    // On BSD the shell starts without -l, and all other systems use the base login
                    // command.
                    return os == OsType.BSD ? List.of(getExecutableName()) : bc.loginCommand(os);
                }

                @Override
                public String inlineCdCommand(String dir) {
                    return bc.inlineCdCommand(dir);
                }
            };
        }

        @Override
        public String getId() {
            return "sh";
        }

        @Override
        public List<String> getDefaultInitFiles(ShellControl sc) {
            // The last entry follows the executable name, so sh reads ~/.shrc, ash ~/.ashrc and
            // dash ~/.dashrc.
            return List.of("/etc/profile", "~/.profile", "~/." + getExecutableName() + "rc");
        }

        @Override
        public String getExecutableName() {
            return "sh";
        }

        @Override
        public boolean isCompatibleTo(ShellDialect dialect) {
            // Accepts any PosixDialect, including bash and zsh.
            return dialect instanceof PosixDialect;
        }

        @Override
        public String queryVersion(ShellControl parent) {
            // No version query is done for plain sh, and null is returned.
            return null;
        }

        @Override
        public String getPauseCommand() {
            // read needs a full line, so any input ending in Enter continues.
            return String.format("echo \"%s\"; read ans", PAUSE_PROMPT);
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String script, boolean clear) {
            // An interactive sh sources the file named by ENV at startup, which is how the init
            // script gets run. For subclasses the executable name is swapped in, such as
            // "ENV=<script> ash".
            var toExecute = "ENV=" + script + " " + getExecutableName();
            var scriptFile = ScriptHelper.createExecScript(this, sc, toExecute);
            // The command only references the generated exec script: "<executable> <script path>".
            return getExecutableName() + " " + scriptFile.toString();
        }

        @Override
        public String getDisplayName() {
            return "sh";
        }

        @Override
        public String toString() {
            return "PosixDialect.Sh()";
        }

        @Override
        public boolean equals(Object o) {
            // Uses the canEqual pattern: both sides must accept each other, so a ShDialect never
            // equals an AshDialect in either direction. Any two instances of the same class
            // compare equal.
            if (o == this) {
                return true;
            }
            if (!(o instanceof ShDialect)) {
                return false;
            }
            ShDialect other = (ShDialect) o;
            return other.canEqual(this);
        }

        protected boolean canEqual(Object o) {
            return o instanceof ShDialect;
        }

        @Override
        public int hashCode() {
            // Every instance of a class compares equal, so a constant hash keeps hashCode
            // consistent with equals.
            return 1;
        }
    }

    public static final class AshDialect extends ShDialect {

        @Override
        public String getId() {
            // Inherits sh behavior with only the executable and names changed, so init files
            // include ~/.ashrc.
            return "ash";
        }

        @Override
        public String getExecutableName() {
            return "ash";
        }

        @Override
        public String getDisplayName() {
            return "ash";
        }

        @Override
        public String toString() {
            return "PosixDialect.Ash()";
        }

        /**
         * Equal only to other AshDialect instances, so a plain ShDialect is never equal to it.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof AshDialect)) {
                return false;
            }
            AshDialect other = (AshDialect) o;
            return other.canEqual(this);
        }

        @Override
        protected boolean canEqual(Object o) {
            return o instanceof AshDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class DashDialect extends ShDialect {

        @Override
        public String getId() {
            // Inherits sh behavior, so the generated init list includes ~/.dashrc.
            return "dash";
        }

        @Override
        public String getExecutableName() {
            return "dash";
        }

        @Override
        public String getDisplayName() {
            return "dash";
        }

        @Override
        public String toString() {
            return "PosixDialect.Dash()";
        }

        /**
         * Equal only to other DashDialect instances, following the same canEqual pattern as the
         * parent.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof DashDialect)) {
                return false;
            }
            DashDialect other = (DashDialect) o;
            return other.canEqual(this);
        }

        @Override
        protected boolean canEqual(Object o) {
            return o instanceof DashDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class CshDialect extends ShDialect {

        @Override
        public String executeCommandWithShell(String cmd) {
            // Commands are run with sh rather than csh, with the command passed as one
            // single-quoted argument.
            return "sh" + String.format(" -c %s", fileArgument(cmd));
        }

        @Override
        public ShellDumbMode getDumbMode() {
            return new CshDumbMode();
        }

        @Override
        public String prepareScriptContent(ShellControl parent, String content) {
            if (!content.contains("askpass") && !content.contains("SUDO_ASKPASS")) {
                // Uses csh syntax: setenv ENV '' clears ENV, so a sh started from the script does
                // not source an ENV file.
                return "#!/usr/bin/env " + getExecutableName() + "\nsetenv ENV ''\n" + content + "\n";
            }
            // Scripts that involve askpass are run with sh instead
            return "#!/usr/bin/env sh\n" + unsetEnvironmentVariableCommand("ENV") + "\n" + content + "\n";
        }

        @Override
        public String getId() {
            return "csh";
        }

        @Override
        public String getExecutableName() {
            return "csh";
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String script, boolean clear) {
            // Terminal startup goes through sh with ENV pointing at the init script, so the init
            // script must be sh syntax, and the exec script is built with the SH dialect.
            var toExecute = "ENV=" + script + " sh";
            var scriptFile = ScriptHelper.createExecScript(ShellDialects.SH, sc, toExecute);
            return "sh " + scriptFile.toString();
        }

        @Override
        public String getDisplayName() {
            return "csh";
        }

        @Override
        public String toString() {
            return "PosixDialect.Csh()";
        }

        /**
         * Equal only to other CshDialect instances, following the canEqual pattern used by every
         * dialect here.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof CshDialect)) {
                return false;
            }
            CshDialect other = (CshDialect) o;
            return other.canEqual(this);
        }

        @Override
        protected boolean canEqual(Object o) {
            return o instanceof CshDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class OpnsenseDialect extends ShDialect {

        @Override
        public String getId() {
            return "opnsense";
        }

        @Override
        public String getExecutableName() {
            // Inherits sh init handling, so the init list ends with ~/.opnsense-shellrc.
            return "opnsense-shell";
        }

        @Override
        public String getDisplayName() {
            return "opnsense";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            // Uses DigitMenuDumbMode instead of the sh environment setup.
            return new DigitMenuDumbMode();
        }

        @Override
        public String toString() {
            return "PosixDialect.Opnsense()";
        }

        /**
         * Equal only to other OpnsenseDialect instances.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof OpnsenseDialect)) {
                return false;
            }
            OpnsenseDialect other = (OpnsenseDialect) o;
            return other.canEqual(this);
        }

        @Override
        protected boolean canEqual(Object o) {
            return o instanceof OpnsenseDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class PfSenseDialect extends ShDialect {

        @Override
        public ShellDumbMode getDumbMode() {
            // Uses DigitMenuFallbackDumbMode instead of the sh environment setup.
            return new DigitMenuFallbackDumbMode();
        }

        @Override
        public String getId() {
            return "pfsense";
        }

        @Override
        public String getExecutableName() {
            return "pfsense-shell";
        }

        @Override
        public String getDisplayName() {
            return "pfSense";
        }

        @Override
        public String toString() {
            return "PosixDialect.PfSense()";
        }

        /**
         * Equal only to other PfSenseDialect instances.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PfSenseDialect)) {
                return false;
            }
            PfSenseDialect other = (PfSenseDialect) o;
            return other.canEqual(this);
        }

        @Override
        protected boolean canEqual(Object o) {
            return o instanceof PfSenseDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class BashDialect extends PosixDialect {

        @Override
        public String getId() {
            return "bash";
        }

        @Override
        protected String readKeyCommand() {
            // -n 1 returns after a single key, -s hides it and -r keeps backslashes literal, so
            // pressing r alone restarts the terminal loop.
            return "read -rs -n 1 PROMPT_KEY";
        }

        @Override
        @SneakyThrows
        public List<String> getDefaultInitFiles(ShellControl sc) {
            // @SneakyThrows lets the checked exceptions of the remote file checks propagate
            // without being declared.
            var home = sc.view().userHome();
            // /etc/profile always runs first and ~/.bashrc last, and one profile file is inserted
            // at index 1 between them.
            var readonlyFiles = new ArrayList<String>(List.of("/etc/profile", "~/.bashrc"));

            // Only the first existing file of .bash_profile, .bash_login and ~/.profile is chosen.
            // If none exists, ~/.profile is listed anyway, and its source line is guarded by a
            // file-exists test.
            var hasBashProfile = sc.view().fileExists(home.join(".bash_profile"));
            if (hasBashProfile) {
                readonlyFiles.add(1, "~/.bash_profile");
            } else {
                var hasBashLogin = sc.view().fileExists(home.join(".bash_login"));
                if (hasBashLogin) {
                    readonlyFiles.add(1, "~/.bash_login");
                } else {
                    readonlyFiles.add(1, "~/.profile");
                }
            }
            return readonlyFiles;
        }

        @Override
        public String getExecutableName() {
            return "bash";
        }

        @Override
        public String queryVersion(ShellControl parent) throws Exception {
            // BASH_VERSINFO holds the major, minor and patch numbers, so the output reads like
            // "bash v5.2.15".
            var out = parent.command("echo \"bash v${BASH_VERSINFO[0]}.${BASH_VERSINFO[1]}.${BASH_VERSINFO[2]}\"")
                    .readStdoutOrThrow();
            return out;
        }

        @Override
        public String getPauseCommand() {
            // Prints the prompt and returns after one silently read key.
            return String.format("read -rsp \"%s\" -n 1 key", PAUSE_PROMPT);
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String script, boolean clear) {
            // --rcfile makes the interactive bash read the given script instead of ~/.bashrc.
            return "bash --rcfile " + script;
        }

        @Override
        public String getDisplayName() {
            return "bash";
        }

        @Override
        public String toString() {
            return "PosixDialect.Bash()";
        }

        /**
         * Equal only to other BashDialect instances.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BashDialect)) {
                return false;
            }
            BashDialect other = (BashDialect) o;
            return other.canEqual(this);
        }

        protected boolean canEqual(Object o) {
            return o instanceof BashDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }

    public static final class ZshDialect extends PosixDialect {

        @Override
        @SneakyThrows
        public FilePath getInitFileName(ShellControl p, int hash) {
            // The file must be named .zshrc because terminalInitCommand points ZDOTDIR at its
            // parent directory, from which zsh reads .zshrc. The hash value names the
            // subdirectory, so separate values get separate directories.
            var sub = ShellTemp.getSubDirectory(p, String.valueOf(hash), "zsh");
            return sub.join(".zshrc");
        }

        @Override
        public String prepareScriptContent(ShellControl sc, String content) {
            // Unsetting ZDOTDIR makes a zsh started from the script read the user's usual dotfiles
            // and not a generated init directory.
            return "#!/usr/bin/env "
                    + getExecutableName()
                    + "\n"
                    + unsetEnvironmentVariableCommand("ZDOTDIR")
                    + "\n"
                    + content
                    + "\n";
        }

        @Override
        public ShellDumbMode getDumbMode() {
            var bc = super.getDumbMode();
            return new ZshDumbMode(bc);
        }

        @Override
        public String getId() {
            return "zsh";
        }

        @Override
        protected String readKeyCommand() {
            // read -k reads one key into REPLY, with -s hiding it and -r keeping backslashes. The
            // key is copied into PROMPT_KEY because the launcher script tests that variable.
            return "read -rsk;PROMPT_KEY=\"$REPLY\"";
        }

        @Override
        public List<String> getDefaultInitFiles(ShellControl sc) {
            // Listed in zsh startup order: zshenv, then the profile files, zshrc, and finally
            // zlogin.
            return List.of("~/.zshenv", "/etc/zprofile", "~/.zprofile", "~/.zshrc", "~/.zlogin");
        }

        @Override
        public String getExecutableName() {
            return "zsh";
        }

        @Override
        public String queryVersion(ShellControl parent) throws Exception {
            // ZSH_VERSION is the shell's built-in version string.
            return parent.command("echo \"zsh v$ZSH_VERSION\"").readStdoutOrThrow();
        }

        @Override
        public String getPauseCommand() {
            // read -k with no count waits for a single key.
            return String.format("echo \"%s\"; read -sk", PAUSE_PROMPT);
        }

        @Override
        public String terminalInitCommand(ShellControl sc, String script, boolean clear) {
            // Disables the instant prompt, auto update checks and the compfix permission check for
            // this start. ZDOTDIR is set to the directory of the generated .zshrc, so zsh loads
            // that file as its init.
            var toExecute =
                    "POWERLEVEL9K_INSTANT_PROMPT=off DISABLE_AUTO_UPDATE=true ZSH_DISABLE_COMPFIX=true ZDOTDIR="
                            + FilePath.of(script).getParent() + " zsh";
            // Wrapped in a script generated for the SH dialect and run with sh, so the assignments
            // apply without relying on the user's shell.
            var native_ = ScriptHelper.createExecScript(ShellDialects.SH, sc, toExecute);
            return "sh " + native_;
        }

        @Override
        public String getDisplayName() {
            return "zsh";
        }

        @Override
        public String toString() {
            return "PosixDialect.Zsh()";
        }

        /**
         * Equal only to other ZshDialect instances.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ZshDialect)) {
                return false;
            }
            ZshDialect other = (ZshDialect) o;
            return other.canEqual(this);
        }

        protected boolean canEqual(Object o) {
            return o instanceof ZshDialect;
        }

        @Override
        public int hashCode() {
            // Constant hash, consistent with equals treating all instances as one value.
            return 1;
        }
    }
}
