/*
 * Builds the Windows cmd.exe command strings that the shell abstraction needs: quoting and
 * escaping arguments, file operations, environment changes, terminal launcher scripts, and parsing
 * of listing output. Most methods only return strings or CommandControl objects created through
 * the given ShellControl. executeRobustBootstrapOutputCommand, listFiles, listRoots, queryVersion
 * and queryDirectorySize actually run commands and parse what comes back. Binary stream writes and
 * file reads go through PowerShell (pwsh if found, else Windows PowerShell), and text writes use
 * certutil base64 decoding unless a preference disables it. findEnvironmentAlias rewrites
 * non-ASCII paths into %USERPROFILE% or %TEMP% forms before they are embedded.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.NewLine;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellLaunchCommand;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.core.StreamCharset;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class CmdDialect implements ShellDialect {

    /**
     * Candidate formats for the %~tG timestamps printed in listFiles: month-first with a 12-hour
     * clock, and day-first with a 24-hour clock. SimpleDateFormat is not thread-safe and this list
     * is static, so every parse locks on the format object it uses.
     */
    private static final List<SimpleDateFormat> dateFormats =
            List.of(new SimpleDateFormat("MM/dd/yyyy hh:mm a"), new SimpleDateFormat("dd/MM/yyyy HH:mm"));

    private final ShellLaunchCommand launchCommand = new ShellLaunchCommand() {

        // Filled on the first localCommand call and then reused, so later calls keep the first
        // answer even if the resolved cmd.exe path changes.
        private Boolean regularFileCache;

        @Override
        public List<String> loginCommand(OsType.Any osType) {
            return List.of("cmd");
        }

        @Override
        public List<String> localCommand() {
            Path cmdExe = null;
            // A ComSpec value that is not a valid path is ignored, and the
            // SystemRoot\System32\cmd.exe default is used instead.
            var comspec = System.getenv("ComSpec");
            if (comspec != null) {
                try {
                    cmdExe = Path.of(comspec.strip());
                } catch (InvalidPathException ignored) {
                }
            }
            if (cmdExe == null) {
                cmdExe = AppSystemInfo.ofWindows().getSystemRoot().resolve("System32", "cmd.exe");
            }
            if (regularFileCache == null) {
                regularFileCache = Files.isRegularFile(cmdExe);
            }
            // When the resolved executable is not a regular file, the bare name "cmd" is returned
            // instead of the path.
            return List.of(regularFileCache ? cmdExe.toString() : "cmd");
        }

        @Override
        public String inlineCdCommand(String dir) {
            // Spaces are caret-escaped instead of quoted, so "C:\My Dir" becomes C:\My^ Dir. The
            // leading & separates this from whatever precedes it. The sequence is change drive and
            // directory, run the login command, then pass the exit code through, all inside one
            // quoted cmd /c argument.
            String command = "&cd /D " + dir.replaceAll(" ", "^ ") + "&" + loginCommand() + "&"
                    + CmdDialect.this.getPassthroughExitCommand();
            return "cmd /c " + "\"" + command + "\"";
        }
    };

    @Override
    public String setEnvironmentVariableFromScriptCommand(String variable, FilePath file) {
        // FOR /F runs the file and assigns each non-empty output line to the variable in turn, so
        // the last line wins. "tokens=*" keeps the whole line, and %%g is the batch-file form of
        // the loop variable.
        return "FOR /F \"tokens=*\" %%g IN ('\"" + file + "\"') do (SET \"" + variable + "=%%g\")";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String variable) {
        // An empty value after the equals sign removes the variable from the cmd environment.
        return "set \"" + variable + "=\"";
    }

    @Override
    public CommandBuilder launchAsync(CommandBuilder cmd, boolean changeTitle) {
        // start treats its first quoted argument as a window title, so an empty quoted title is
        // passed first to keep a quoted executable path from being taken as the title. The wrapped
        // command's environment is carried onto the outer builder.
        return CommandBuilder.of()
                .environment(cmd.getEnvironmentVariables())
                .add("start")
                .addQuoted("")
                .add(shellControl -> cmd.buildBase(shellControl));
    }

    @Override
    public String getId() {
        return "cmd";
    }

    @Override
    public String getDisplayName() {
        return "cmd";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        return true;
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.CRLF;
    }

    @Override
    public String getExecutableName() {
        return "cmd";
    }

    @Override
    public String getCatchAllVariable() {
        return "%*";
    }

    @Override
    public String getPauseCommand() {
        return "echo Press enter to close this session ...&pause >NUL";
    }

    @Override
    public String getCdCommand(String d) {
        return String.format("cd /D %s", fileArgument(d));
    }

    @Override
    public String clearDisplayCommand() {
        return null;
    }

    @Override
    public String getScriptFileEnding() {
        return "bat";
    }

    @Override
    public boolean isCompatibleTo(ShellDialect other) {
        return other instanceof CmdDialect || ShellDialects.isPowershell(other);
    }

    @Override
    public boolean requiresScript(String command) {
        // Beyond the interface's own check, any character above 127 forces a script, because
        // prepareScriptContent switches the code page to 65001 before the input runs.
        if (ShellDialect.super.requiresScript(command)) {
            return true;
        }

        for (char c : command.toCharArray()) {
            if (c > 127) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String input) {
        // Echo is turned off and the console code page is set to UTF-8 (65001) before the input,
        // so non-ASCII text in the script is read correctly. CRLF endings match getNewLine.
        return "@echo off\r\n\"%SystemRoot%\\System32\\chcp.com\" 65001 >NUL\r\n" + input + "\r\n";
    }

    @Override
    public String assembleCommand(String first, Map<String, String> custom) {
        StringBuilder cmd = new StringBuilder(first);
        // Each variable is inserted at index 0, so every set command ends up before the command
        // itself. For example, {A=1} with "run" gives set "A=1"&run. With several entries, the one
        // iterated last comes first, following the map's iteration order.
        custom.forEach((k, v) -> cmd.insert(0, getSetEnvironmentVariableCommand(k, v) + getConcatenationOperator()));
        return cmd.toString();
    }

    @Override
    public String getConcatenationOperator() {
        return "&";
    }

    @Override
    public String getDiscardStdoutOperator() {
        return ">NUL";
    }

    @Override
    public String getDiscardAllOperator() {
        return ">NUL 2>&1";
    }

    @Override
    public String nullStdin(String cmd) {
        return cmd + "<NUL";
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new CmdDialectAskpass();
    }

    @Override
    public String getSetEnvironmentVariableCommand(String name, String value) {
        return "set \"" + name + "=" + value + "\"";
    }

    @Override
    public String getEchoCommand(String string, boolean newLine) {
        // Empty input uses "echo:" because a bare echo prints the echo state instead of a blank
        // line. Special characters are caret-escaped and embedded CRLFs get a caret so the line
        // continues. For example, ("a&b", false) gives echo a^&b. With newLine true the echo is
        // grouped and its stdout is redirected to stderr.
        return (newLine ? "(" : "")
                + (string.isEmpty() ? "echo:" : "echo " + escapeSpecialChars(string).replaceAll("\r\n", "^\r\n"))
                + (newLine ? ")1>&2" : "");
    }

    @Override
    public String getPrintVariableCommand(String name) {
        // The carets keep the percent signs out of the first parse of the line, and CALL expands
        // the variable in a second pass, so the value is read when the echo runs.
        return "(call echo ^%" + name + "^%)";
    }

    @Override
    public CommandControl printUsernameCommand(ShellControl command) {
        return command.command("echo %USERNAME%");
    }

    @Override
    public String getPrintStartEchoCommand(String prefix) {
        // The caret after the first character means the echoed input line shows X^YZ while the
        // output shows XYZ. Because cmd echoes input by default, this lets the marker be found in
        // output without matching the echoed command. For example, prefix "XYZ" gives echo X^YZ.
        return "echo " + prefix.charAt(0) + "^" + prefix.substring(1);
    }

    @Override
    public String getPrintExitCodeCommand(String prefix, String suffix, String suffix2) {
        // Same caret trick for the suffix, plus delayed errorlevel expansion through CALL. For
        // example, ("P", "END", "") gives (call echo PE^ND^%errorlevel^%).
        return "(call echo " + prefix + suffix.charAt(0) + "^" + suffix.substring(1) + "^%" + getExitCodeVariable()
                + "^%" + suffix2 + ")";
    }

    public String getExitCodeVariable() {
        return "errorlevel";
    }

    /**
     * When the TTY keeps output intact the command is read directly. Otherwise each output line is
     * wrapped between two random UUID markers, which are caret-split so the echoed input never
     * contains them. The text between the first start marker and the next end marker is returned
     * stripped, so only the first wrapped line is kept. If that pair is absent, the result is
     * empty.
     */
    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl sc, String command) throws Exception {
        if (sc.getTtyState().isPreservesOutput()) {
            return sc.command(command).readStdoutIfPossible();
        }

        var start = UUID.randomUUID().toString();
        var end = UUID.randomUUID().toString();
        // The FOR /F ('...') clause already groups the command, so one outer pair of parentheses
        // is removed. For example, (ver) becomes ver.
        var stripped =
                command.startsWith("(") && command.endsWith(")") ? command.substring(1, command.length() - 1) : command;
        var out = sc.command("FOR /F \"tokens=*\" %%g IN ('%s') do @CALL ECHO %s%%g%s"
                        .formatted(
                                stripped,
                                start.charAt(0) + "^" + start.substring(1),
                                end.charAt(0) + "^" + end.substring(1)))
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return out;
        }

        // UUID strings contain only hex digits and hyphens, so they can go into the regex
        // unquoted.
        var pattern = Pattern.compile(start + "(.*?)" + end, Pattern.DOTALL);
        var m = pattern.matcher(out.get());
        if (m.find()) {
            return Optional.of(m.group(1).strip());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public int assignMissingExitCode() {
        return 0;
    }

    @Override
    public CommandBuilder getOpenScriptCommand(String file) {
        return CommandBuilder.of().add("cmd.exe", "/c").addFile(file);
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String content, boolean preferPowershell) {
        // /K keeps the cmd session open after the content has run.
        return "cmd.exe /K \"" + content + "\"";
    }

    @Override
    public String runScriptCommand(ShellControl sc, String file) {
        // A non-ASCII path that can be rewritten as a %USERPROFILE% or %TEMP% form is run through
        // that alias. Otherwise the escaped file argument is used.
        var alias = findEnvironmentAlias(sc, file);
        return alias.orElseGet(() -> fileArgument(file));
    }

    @Override
    public String sourceScriptCommand(ShellControl sc, String file) {
        var alias = findEnvironmentAlias(sc, file);
        // CALL returns control after the batch file ends, and variables the batch file sets remain
        // in the current session.
        return "CALL " + (alias.orElseGet(() -> fileArgument(file)));
    }

    @Override
    public String executeCommandWithShell(String command) {
        return "cmd /C " + command;
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        return """
                set TERM=xterm-256color
                set COLORTERM=truecolor
                %s
                """.formatted(unsetEnvironmentVariableCommand("NO_COLOR"));
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        return null;
    }

    @Override
    public String terminalLauncherScript(UUID request, String innerCommand, boolean elevation) {
        // The generated batch script loops as follows. It sets the title, waits via the CLI
        // terminal-wait command, and ends on a nonzero exit. It then asks terminal-launch for a
        // script path, which is CALLed if the file exists. After :end, the check in the eighth
        // argument may jump back to :start.
        var port = AppBeaconServer.get().getPort();
        var id = request.toString();
        var cli = AppInstallation.ofCurrent().getCliExecutablePath();

        // formatted turns %%ERRORLEVEL%% into %ERRORLEVEL% and %%%%i into %%i, which is the batch
        // form of the FOR variable. The eight arguments fill the placeholders in order: title,
        // then cli/port/id twice, then the check.
        var loop = """
                :start
                %s
                "%s" terminal-wait --port %s --request %s
                set "R=%%ERRORLEVEL%%"
                IF %%R%% NEQ 0 (GOTO end)

                FOR /F "delims=" %%%%i IN ('"%s" terminal-launch --port %s --request %s') DO set "FILE=%%%%i"
                IF NOT EXIST "%%FILE%%" (GOTO end)
                CALL "%%FILE%%"

                :end
                %s
                TITLE Exited
                echo Shell session has ended
                exit
                """;

        // This block is never passed through formatted, so its %%F and %Key% reach the script as
        // written. The replace ? . /u /w trick waits for one key press and prints it on the second
        // output line, which skip=1 picks up. The PREFIX keeps the comparison valid when no
        // character is read.
        var readCheck = """
                echo Press [r] to restart or any other key to close this session ...
                For /F "skip=1 Usebackq Tokens=* Delims=" %%F in (`"replace ? . /u /w"`) Do @Set "Key=PREFIX%%F"
                if "%Key%"=="PREFIXr" (GOTO start)
                """;
        // formatted reduces %%ERRORLEVEL%% to %ERRORLEVEL% here. When this string is later
        // inserted as an argument, it is not reprocessed, so the single percent signs survive.
        var mainCheck = """
                IF %%ERRORLEVEL%% NEQ 0 (
                %s
                )
                """.formatted(readCheck.strip());

        // Elevated sessions always show the restart prompt. Other sessions show it only when the
        // inner session ended with a nonzero errorlevel.
        var fullLoop = loop.formatted(
                changeTitleCommand(innerCommand),
                cli,
                port,
                id,
                cli,
                port,
                id,
                elevation ? readCheck : mainCheck);
        return fullLoop;
    }

    @Override
    public String getMkdirsCommand(String d) {
        // The existence check keeps MKDIR from failing on a directory that is already there.
        return String.format("(if not exist %s MKDIR %s)", fileArgument(d), fileArgument(d));
    }

    @Override
    public CommandControl prepareUserTempDirectory(ShellControl shellProcessControl, String targetUserTemp) {
        return shellProcessControl.command(getMkdirsCommand(targetUserTemp));
    }

    @Override
    public FilePath getInitFileName(ShellControl sc, int sessionNum) {
        // One init script per session number in the system temp directory, for example
        // miraria-3.bat.
        return sc.getSystemTemporaryDirectory().join("miraria-" + sessionNum + ".bat");
    }

    @Override
    public String getPrintWorkingDirectoryCommand() {
        return "CD";
    }

    @Override
    public CommandControl directoryExists(ShellControl sc, String f) {
        // A path is a directory exactly when "path\*" exists. The command prints an empty line in
        // that case, and otherwise runs CALL, which succeeds without output.
        return sc.command(String.format(
                "(if exist %s (ECHO:) else (CALL))", "\"" + FilePath.of(f).toDirectory() + "\\*\""));
    }

    @Override
    public CommandControl evaluateExpression(ShellControl sc, String s) {
        return sc.command("echo " + s);
    }

    @Override
    public CommandControl resolveDirectory(ShellControl sc, String s) {
        // Paths starting with two backslashes (UNC) are rejected. Other input is echoed so that
        // cmd expands any variables in it.
        if (s.startsWith("\\\\")) {
            throw ErrorEventFactory.expected(new UnsupportedOperationException(
                    "cmd.exe does not support UNC paths. Use a PowerShell environment instead."));
        }

        return sc.command(getEchoCommand(s, false));
    }

    @Override
    public String literalArgument(String file) {
        // Embedded quotes are doubled, so a"b becomes "a""b".
        var escapedFile = file.replaceAll("[\"]", "\"$0");
        return "\"" + escapedFile + "\"";
    }

    @Override
    public String fileArgument(String file) {
        // Carets and percents are caret-escaped first. Then each caret followed by anything other
        // than % is wrapped in quotes. For example, a^b becomes a^^b, then a"^^"b, then the final
        // "a"^^"b". A percent ends up as ^% inside the outer quotes, since that pair is not
        // wrapped.
        var escapedFile = file.replaceAll("[%^]", "^$0");
        // Enclose around ^-based escaping after global escaping to not process these double quotes
        escapedFile = escapedFile.replaceAll("\\^[^%]", "\"$0\"");
        return "\"" + escapedFile + "\"";
    }

    @Override
    public String quoteArgument(String file) {
        // % is not escaped here
        var escapedFile = file.replaceAll("[\"]", "^$0");
        return "\"" + escapedFile + "\"";
    }

    @Override
    public String environmentVariable(String name) {
        return "%" + name + "%";
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        return launchCommand;
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new ShellDumbMode() {
            @Override
            public void prepareDumbInit(ShellControl sc) throws IOException {
                // Dumb mode switches to the UTF-8 code page and sets the C locale variables, so
                // output from tools stays plain and predictable.
                sc.writeLine("\"%SystemRoot%\\System32\\chcp.com\" 65001 >NUL");
                sc.writeLine("set TERM=dumb");
                sc.writeLine("set LC_ALL=C");
                sc.writeLine("set LANG=C");
                sc.writeLine("set LANGUAGE=C");
            }
        };
    }

    @Override
    public String addToPathVariableCommand(List<String> s, boolean prepend) {
        // For example, (["C:\a","C:\b"], false) gives set "PATH=C:\a;C:\b;%PATH%". Quoting the
        // whole assignment keeps spaces and special characters in PATH from breaking the line, and
        // the quotes are not stored in the value.
        var joinedS = String.join(";", s);
        var total = prepend ? "%PATH%;" + joinedS : joinedS + ";%PATH%";
        return "set \"PATH=" + total + "\""; // The inner quotes are important!
    }

    @Override
    public String changeTitleCommand(String title) {
        // Drop a leading surrogate pair
        var l = title.length() > 2 && Character.isSurrogate(title.charAt(0))
                ? title.substring(2)
                : title;
        var t = escapeSpecialChars(l);
        return "TITLE " + t;
    }

    private static String buildStdinToFileCommand(String file, long size, boolean sleep) {
        // The same value sizes the byte array and caps each Read call.
        var buffer = 33668;
        // Single quotes are doubled because the path is placed inside a PowerShell single-quoted
        // literal.
        var escapedFile = file.replaceAll("'", "''");
        var sleepString = ";Start-Sleep -Milliseconds 50";
        // The trailing backslashes in the text block join everything into one line. PowerShell
        // reads stdin until size bytes have arrived or Read returns 0, and can sleep 50 ms after
        // each chunk.
        var command =
                """
                -NoProfile -Command "$ErrorActionPreference = 'Stop';$i = [Console]::OpenStandardInput();$o = [System.IO.File]::Create('%s');$left=[long] %s;$buffer = new-object byte[] %s;\
                while (($left -gt 0) -and ($read = $i.Read($buffer, 0, [math]::Min([long] %s, $left)))) {$o.Write($buffer, 0, $read);$left=[math]::Max($left - $read, 0)%s};$o.Close()"\
                """
                        .formatted(escapedFile, size, buffer, buffer, sleep ? sleepString : "");
        return command;
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl sc, String file, long size) {
        // Negative sizes are rejected. Size zero just creates the file via type NUL with no stdin
        // transfer.
        if (size <= -1) {
            throw new IllegalArgumentException();
        }

        if (size == 0) {
            return sc.command(CommandBuilder.of().add("type", "NUL", ">").addFile(file));
        }

        // If where finds pwsh, pwsh runs. If where fails, the right-hand group runs Windows
        // PowerShell. If pwsh is found but fails, the second where succeeds and short-circuits, so
        // the fallback does not run. The per-chunk sleep is used only with Windows PowerShell on
        // remote sessions.
        var command = "(where pwsh >NUL 2>NUL && pwsh " + buildStdinToFileCommand(file, size, false)
                + ") || (where pwsh >NUL 2>NUL || "
                + "\"%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell\" "
                + buildStdinToFileCommand(file, size, !sc.isLocal()) + ")";
        // Closing first writes an empty line to the parent shell to terminate the input. A write
        // failure is ignored, and super.close runs in every case.
        var cc = new ProcessCommandControl(sc, CommandBuilder.ofString(command), null) {
            @Override
            public void close() {
                // Terminate the input with an empty line
                try {
                    parent.writeLine("");
                } catch (IOException ignored) {
                } finally {
                    super.close();
                }
            }
        };
        // Long.MAX_VALUE milliseconds removes any practical exit timeout, since the transfer time
        // depends on the stream size.
        cc.setExitTimeout(Duration.ofMillis(Long.MAX_VALUE));
        return cc;
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String file) {
        // The path is quoted with the PowerShell dialect's rules. The script's lines are joined
        // with ";" into one -Command argument. The executable is chosen when the command is built,
        // by looking up pwsh on the shell's PATH view.
        var escaped =
                """
                $ErrorActionPreference = 'Stop'
                $i = [System.IO.File]::OpenRead(%s)
                $o = [Console]::OpenStandardOutput()
                $i.CopyTo($o)
                $i.Close()
                $o.Close()
                """
                        .formatted(ShellDialects.POWERSHELL.fileArgument(file));

        var oneLine = escaped.lines().collect(Collectors.joining(";"));
        var full = "-NoProfile -Command \"" + oneLine + "\"";

        return sc.command(CommandBuilder.of().add(shellControl -> {
            var pwsh = shellControl.view().findProgram("pwsh");
            if (pwsh.isPresent()) {
                return "pwsh " + full;
            } else {
                return "\"%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell\" " + full;
            }
        }));
    }

    @Override
    public CommandControl createTextFileWriteCommand(ShellControl sc, String text, String file) {
        // If preferences are unavailable or certutil is disabled, Windows PowerShell decodes the
        // base64 text and prints it without a trailing newline, and cmd redirects that into the
        // file. formatted turns %%SystemRoot%% into %SystemRoot%.
        if (AppPrefs.get() == null || AppPrefs.get().disableCertutilUse().get()) {
            var base64 = new String(
                    Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            var command =
                    """
                    "%%SystemRoot%%\\System32\\WindowsPowerShell\\v1.0\\powershell" -NoProfile -Command "$data=[System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('%s'));Write-Host -NoNewLine $data" > %s\
                    """
                            .formatted(base64, fileArgument(file));
            return sc.command(command);
        }

        var base64 = new String(
                Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);

        // In the certutil path, the base64 text is echoed into a .tmp file next to the target.
        // certutil -f -decode then overwrites the target, and the temp file is deleted. Because &
        // joins the steps, each one runs even if an earlier one fails. An alias target gets ".tmp"
        // appended after its closing quote.
        var aliasTarget = findEnvironmentAlias(sc, file);

        var target = aliasTarget.orElseGet(() -> fileArgument(file));
        var tmp = aliasTarget.map(entry -> entry + ".tmp").orElseGet(() -> fileArgument(file + ".tmp"));
        var command = String.format(
                "%s> %s & \"%%SystemRoot%%\\System32\\certutil\" -f -decode %s %s & DEL /f /q %s",
                getEchoCommand(base64, false), tmp, tmp, target, tmp);
        return sc.command(command);
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String text, String file) {
        return createTextFileWriteCommand(sc, text, file);
    }

    @Override
    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        // If "file\*" exists the path is a directory and is removed recursively. Otherwise DEL
        // runs, and the command prints an empty line only if the path is gone afterwards, running
        // CALL if it still exists.
        var command = String.format(
                "(if exist %s (rd /s /q %s) else (DEL /f /q %s & if exist %s (CALL) else (ECHO:)))",
                fileArgument(file + "\\*"), fileArgument(file), fileArgument(file), fileArgument(file));
        return sc.command(command);
    }

    @Override
    public CommandControl getFileDeleteCommand(ShellControl sc, String file) {
        return sc.command(cmd -> cmd.add("DEL", "/f", "/q").addFile(file));
    }

    @Override
    public CommandControl getFileMoveCommand(ShellControl sc, String file, String target) {
        // Trailing slashes are removed so a directory moves as a single path.
        var f = fileArgument(
                FilePath.of(file).removeTrailingSlash());
        var t = fileArgument(
                FilePath.of(target).removeTrailingSlash());
        // Paths that are equal ignoring case skip the existence check
        if (file.equalsIgnoreCase(target)) {
            // For a case-only rename on a case-insensitive file system, the target already
            // "exists" as the same file, so the guard would stop the move.
            return sc.command("MOVE /Y %s %s".formatted(f, t));
        } else {
            // Otherwise the move is skipped with a silent success when the target exists, so an
            // existing target is never overwritten.
            return sc.command(
                    "(if not exist %s (MOVE /Y %s %s) else (CALL))".formatted(fileArgument(target), f, t));
        }
    }

    @Override
    public CommandControl getFileCopyCommand(ShellControl sc, String file, String target) {
        return sc.command(cmd -> cmd.add("COPY", "/Y").addFile(file).addFile(target));
    }

    @Override
    public String whichCommand(ShellControl sc, String c) {
        return String.format("WHERE %s", fileArgument(c));
    }

    @Override
    public CommandControl getFileTouchCommand(ShellControl sc, String file) {
        return sc.command(cmd -> cmd.add("COPY", "/Y", "NUL").addFile(file));
    }

    @Override
    public Charset determineCharset(ShellControl pc) {
        return StandardCharsets.UTF_8;
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl sc, String file) {
        // The command prints an empty line only when the path exists and "path\*" does not, that
        // is, for an existing non-directory. The directory path is wrapped in plain quotes, not
        // fileArgument escaping.
        String dirPath = FilePath.of(file).toDirectory().toString() + "\\*";
        String dirCheckPath =
                findEnvironmentAlias(sc, dirPath).orElse("\"" + dirPath + "\"");
        var dirCommand = String.format("if not exist %s (ECHO:) else (CALL)", dirCheckPath);
        var fileCheckPath = findEnvironmentAlias(sc, file).orElse(fileArgument(file));
        var fullCommand = String.format("(if exist %s (%s) else (CALL))", fileCheckPath, dirCommand);
        return sc.command(fullCommand);
    }

    @Override
    public CommandControl symbolicLink(ShellControl sc, String target, String link) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    private Optional<String> findEnvironmentAlias(ShellControl sc, String file) {
        // Only Windows shells get aliases. Paths that do not need a script are returned unaliased,
        // as empty.
        if (sc.getOsType() != OsType.WINDOWS) {
            return Optional.empty();
        }

        var containsSpecialCharacters = requiresScript(file);
        if (containsSpecialCharacters) {
            // Try using user home alias
            if (file.startsWith(sc.view().userHome().toString())) {
                var userHomeReplacement =
                        file.replace(sc.view().userHome().toString(), Matcher.quoteReplacement("%USERPROFILE%"));
                var containsSpecialCharactersNow = requiresScript(userHomeReplacement);
                if (!containsSpecialCharactersNow) {
                    var quoted = "\"" + userHomeReplacement + "\"";
                    return Optional.of(quoted);
                }
            }

            // A missing or empty HOMEDRIVE falls back to C:. The drive text goes into the regex
            // unquoted, and the matched user folder must equal the current user name exactly.
            var home = sc.isLocal() ? System.getenv("HOMEDRIVE") : sc.view().getEnvironmentVariable("HOMEDRIVE")
                    .orElse(null);
            if (home == null || home.isEmpty()) {
                home = "C:";
            }
            var user =
                    sc.isLocal() ? AppSystemInfo.ofCurrent().getUser() : sc.view().user();
            var usersHomeRegex = Pattern.compile(home + "\\\\Users\\\\([^\\\\]+)");
            var usersMatcher = usersHomeRegex.matcher(file);
            if (usersMatcher.find() && user.equals(usersMatcher.group(1))) {
                var replacement = usersMatcher.replaceFirst(Matcher.quoteReplacement("%USERPROFILE%"));
                var containsSpecialCharactersNow = requiresScript(replacement);
                if (!containsSpecialCharactersNow) {
                    var quoted = "\"" + replacement + "\"";
                    return Optional.of(quoted);
                }
            }

            var tmp = sc.getSystemTemporaryDirectory().toString();
            if (!tmp.isEmpty()) {
                if (file.startsWith(tmp)) {
                    // String.replace rewrites every occurrence of the temp path, not only the
                    // leading one.
                    var replacement = file.replace(tmp, Matcher.quoteReplacement("%TEMP%"));
                    var containsSpecialCharactersNow = requiresScript(replacement);
                    if (!containsSpecialCharactersNow) {
                        var quoted = "\"" + replacement + "\"";
                        return Optional.of(quoted);
                    }
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem mount, ShellControl sc, String dir, boolean recursive)
            throws Exception {
        // With recursive true, the working directory is dir, and its files, subdirectories and
        // hidden entries are listed one level deep. Otherwise the working directory is the parent
        // and only the entry named by dir is printed.
        var directory = FilePath.of(dir);
        // Each entry is printed as fullpath|timestamp|size|attributes. The pipe is caret-escaped
        // so echo prints it instead of piping.
        var sep = "^|";
        var splitter = "%~fG" + sep + "%~tG" + sep + "%~zG" + sep + "%~aG";
        var fileCommand = String.format("(for %%G in (%s) do @echo %s)", recursive ? "*" : "\"" + directory.getFileName() + "\"", splitter);
        var dirCommand = String.format("(for /D %%G in (*) do @echo %s)", splitter);
        // A plain for loop skips hidden entries, so dir /B /A:h lists them separately. Its error
        // output is discarded so an empty result prints nothing.
        var hiddenCommand = String.format("(for /F \"delims=\" %%G in ('dir /B /A:h 2^>NUL') do @echo %s) 2>NUL", splitter);
        var full = fileCommand + (recursive ? getConcatenationOperator() + dirCommand + getConcatenationOperator() + hiddenCommand : "");
        // format leaves single %G references, and these are doubled if the command or directory
        // forces script execution, since batch files need %%G.
        var escaped = escapePercentIfScript(full, dir);
        var c = sc.command(escaped).withWorkingDirectory(recursive ? directory : directory.getParent());
        var cc = c.start();

        // The parse state is shared across lines. The first line decides which format works, and
        // after any later failure no more dates are parsed.
        AtomicReference<Boolean> parseable = new AtomicReference<>();
        AtomicReference<SimpleDateFormat> usedFormat = new AtomicReference<>();
        var r = new FileEntryIterator(
                cc,
                line -> {
                    // Lines with fewer than four pipe-separated fields are skipped by returning
                    // null.
                    var split = line.split("\\|");
                    if (split.length < 4) {
                        return null;
                    }

                    Instant lastModified = null;
                    if (parseable.get() == null) {
                        // We don't know the locale of the system and whether it's MMddyyyy or ddMMyyyy, so try each format
                        for (var entry : dateFormats) {
                            try {
                                synchronized (entry) {
                                    lastModified = entry.parse(split[1]).toInstant();
                                }
                                usedFormat.set(entry);
                                break;
                            } catch (Exception ignored) {
                            }
                        }

                        // If neither format parses the first date, parseable becomes false and
                        // every later entry gets a null timestamp.
                        parseable.set(usedFormat.get() != null);
                    } else if (parseable.get()) {
                        try {
                            synchronized (usedFormat.get()) {
                                lastModified = usedFormat.get().parse(split[1]).toInstant();
                            }
                        } catch (Exception ignored) {
                            // Stop parsing dates once one fails
                            parseable.set(false);
                        }
                    }

                    var attrs = split[3];
                    // %~aG prints a flag string whose first position is 'd' for directories.
                    // Directories whose flags contain 'l' are skipped.
                    var isDirectory = attrs.length() > 0 && attrs.charAt(0) == 'd';
                    var symbolicLink = attrs.contains("l");
                    if (isDirectory && symbolicLink) {
                        return null;
                    }

                    var kind = isDirectory ? FileKind.DIRECTORY : FileKind.FILE;

                    // Sizes apply only to files. A blank size becomes "0", and commas and spaces
                    // are removed, so "1,024" becomes "1024".
                    var sizeLong = kind == FileKind.FILE
                            ? (split[2].isBlank() ? "0" : split[2].replaceAll("[, ]", ""))
                            : null;
                    var filePath = split[0];
                    return new FileEntry(mount, FilePath.of(filePath), lastModified, sizeLong, new FileInfo.Windows(attrs), kind);
                },
                0);
        Iterable<FileEntry> iterable = () -> r;
        // Closing the stream closes the iterator, which owns the running command.
        return StreamSupport.stream(iterable.spliterator(), false).onClose(r::close);
    }

    @Override
    public Stream<String> listRoots(ShellControl sc) throws Exception {
        // fsutil output is split on spaces, and tokens of the form X:\ are kept. If fsutil gives
        // no output, the wmic caption list is used with its header skipped and a backslash
        // appended. Otherwise C:\ is assumed.
        var fsUtil = sc.command("fsutil fsinfo drives").readStdoutIfPossible();
        if (fsUtil.isPresent()) {
            return Arrays.stream(fsUtil.get().split(" "))
                    .filter(s -> s.matches("\\w:\\\\"));
        }

        var wmic =
                sc.command(CommandBuilder.of().add("wmic", "logicaldisk", "get", "caption"))
                        .readStdoutIfPossible();
        if (wmic.isPresent()) {
            return wmic.get().lines().skip(1).filter(string -> !string.isBlank()).map(string -> string.strip() + "\\");
        }

        return Stream.of("C:\\");
    }

    @Override
    public String queryVersion(ShellControl sc) throws Exception {
        var env = sc.view().getEnvironmentVariable("ComSpec");
        if (env.isEmpty()) {
            return "?";
        }

        // Backslashes are doubled inside the WMI query's quoted name, so C:\Windows\cmd.exe
        // becomes C:\\Windows\\cmd.exe.
        var exe = env.get().replaceAll("\\\\", "$0$0");
        var c = "wmic datafile where name=\"" + exe + "\" get Version /value";
        var v = sc.command(c).readStdoutIfPossible();
        // A missing ComSpec yields "?", and a failed query yields null.
        return v.map(s -> "cmd v" + s.replace("Version=", "").strip()).orElse(null);
    }

    @Override
    public CommandControl queryFileSize(ShellControl sc, String file) {
        var command =
                "for %%I in (%s) do @(if exist %%I (echo %%~zI) else (CALL))".formatted(fileArgument(file));
        command = escapePercentIfScript(command, null);
        return sc.command(command);
    }

    @Override
    public long queryDirectorySize(ShellControl sc, String directory) throws Exception {
        // The second-to-last line of the dir /s summary holds the total file count and bytes. The
        // second-to-last token on that line is the byte count with separators. For example, "12
        // File(s) 1,234,567 bytes" gives 1234567. Output of fewer than two lines counts as 0.
        var r = sc.command(CommandBuilder.of().add("dir", "/s").addFile(directory))
                .readStdoutOrThrow();
        var lines = r.strip().lines().toList();
        if (lines.size() < 2) {
            return 0;
        }

        var line = lines.get(lines.size() - 2);
        var split = line.split("\\s+");
        var size = split[split.length - 2];
        var fixed = size.replaceAll("\\D", "");
        return Long.parseLong(fixed);
    }

    private String escapePercentIfScript(String command, String additionalCheck) {
        // Every percent is doubled when the command or the extra string forces script execution,
        // because batch files consume single percent signs. For example, %G becomes %%G.
        if (requiresScript(command) || (additionalCheck != null && requiresScript(additionalCheck))) {
            command = command.replaceAll("%", "%%");
        }
        return command;
    }

    public String escapeSpecialChars(String s) {
        // Caret-escapes &, ^, |, <, > and double quotes, so a<b becomes a^<b.
        return s.replaceAll("[&^|<>\"]", "^$0");
    }
}
