/*
 * Builds the PowerShell-specific command strings and command controls that a shell-control layer
 * sends to a running shell. These cover launching, quoting, environment changes, file reads,
 * writes and listings, terminal launcher scripts, exit-code and marker echoes, and charset
 * detection. Most methods only format text and hand it to ShellControl.command, which returns an
 * unstarted CommandControl. The overridable hooks usesSystemPowershell and getWindowsExecutable
 * steer which binary the launch, stream-write, script-open and terminal-init commands name. Marker
 * echoes insert an unset ${INVALID} variable into each UUID, so the echoed input line never holds
 * the marker that the shell prints. The static timestampFormat is shared by every listing parser
 * and is only used under its own lock.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.beacon.AppBeaconServer;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.FileInfo;
import io.miraria.app.ext.FileKind;
import io.miraria.app.ext.FileSystem;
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
import io.miraria.ext.proc.AbstractCommandControl;
import io.miraria.ext.proc.ChainedCommandControl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class PowerShellDialect implements ShellDialect {

    /**
     * SimpleDateFormat is not thread-safe, so listFiles parses under a lock on this shared
     * instance. The pattern must match the LastWriteTime format that listFiles requests, where
     * quoted slashes stay literal whatever the remote culture is.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Anonymous launch strategy that is held per dialect instance. It caches whether the system
     * PowerShell binary exists.
     */
    private final ShellLaunchCommand launchCommand = new ShellLaunchCommand() {

        // Null means the system binary has not been checked yet. After the first Windows launch it
        // holds the result of that check, or false when the dialect does not use the system
        // binary.
        private Boolean systemPowershellFound;
        // Calls go through the outer instance, so a subclass that overrides getExecutableName or
        // getWindowsExecutable changes the launch line.
        private final PowerShellDialect dialect = PowerShellDialect.this;

        @Override
        public List<String> localCommand() {
            // On a non-Windows local machine, only the executable name and -NoLogo are used, and
            // no code page switch is made.
            if (OsType.ofLocal() != OsType.WINDOWS) {
                return List.of(dialect.getExecutableName(), "-NoLogo");
            }

            // This bare name is only a placeholder. It is used as the binary only when the system
            // path below is chosen and turns out to exist.
            var powershellPath = Path.of("powershell");
            if (dialect.usesSystemPowershell()) {
                // Resolves SystemRoot\System32\WindowsPowerShell\v1.0\powershell.exe.
                powershellPath = AppSystemInfo.ofWindows()
                        .getSystemRoot()
                        .resolve("System32")
                        .resolve("WindowsPowerShell")
                        .resolve("v1.0")
                        .resolve("powershell.exe");
                // The file check runs once per dialect instance. Later launches reuse the cached
                // answer even if the file appears or vanishes.
                if (systemPowershellFound == null) {
                    systemPowershellFound = Files.isRegularFile(powershellPath);
                }
            } else {
                systemPowershellFound = false;
            }

            // The outer process first switches the console code page to 65001 (UTF-8) with chcp.
            // It then starts a nested shell of the same binary, and exits as soon as that nested
            // shell ends. For example, when the system binary is missing, both the outer and the
            // nested executable become getWindowsExecutable(), which is "powershell.exe".
            return List.of(
                    systemPowershellFound ? powershellPath.toString() : dialect.getWindowsExecutable(),
                    "-NoLogo",
                    "-NoProfile",
                    "-Command",
                    "& \"$env:SystemRoot\\System32\\chcp.com\" 65001 | Out-Null;"
                            + (systemPowershellFound ? powershellPath.toString() : dialect.getWindowsExecutable())
                            + " -NoProfile -NoLogo;exit");
        }

        @Override
        public String inlineCdCommand(String dir) {
            // Builds a script that changes to the single-quoted directory, runs the login command,
            // and then runs the passthrough-exit command, with the parts joined by semicolons. The
            // whole script is wrapped in double quotes as the -Command argument of a fresh
            // process.
            var command = "cd "
                    + dialect.literalArgument(dir)
                    + ";"
                    + loginCommand()
                    + ";"
                    + dialect.getPassthroughExitCommand();
            return dialect.getWindowsExecutable() + " -NoProfile -NoLogo -Command \"" + command + "\"";
        }

        @Override
        public List<String> loginCommand(OsType.Any os) {
            // The operating system argument is ignored, and the same profile-less, logo-less
            // invocation is returned for every target.
            return List.of(dialect.getExecutableName(), "-NoLogo", "-NoProfile");
        }
    };

    @Override
    public String setEnvironmentVariableFromScriptCommand(String variableName, FilePath script) {
        // Runs the script with the call operator and stores its output, expanded inside a
        // double-quoted subexpression, in the environment variable.
        return "$env:" + variableName + "=\"$(& \"" + script + "\")\"";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String variable) {
        // Test-Path guards the removal, so unsetting a variable that is not defined produces no
        // error.
        return "if (Test-Path env:" + variable + ") { rm env:" + variable + " }";
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        return null;
    }

    @Override
    public CommandBuilder launchAsync(CommandBuilder commandBuilder, boolean requiresDetachment) {
        // Wraps the given command in Start-Process and keeps its environment variables.
        // -NoNewWindow is added only when detachment is not required. The base parts are built
        // twice: the first element becomes -FilePath, and the remaining elements are joined with
        // spaces into one double-quoted -ArgumentList string. For example, the parts ssh -p 22
        // give -FilePath ssh -ArgumentList "-p 22".
        return CommandBuilder.of()
                .environment(commandBuilder.getEnvironmentVariables())
                .add("Start-Process")
                .addIf(!requiresDetachment, "-NoNewWindow")
                .add("-FilePath")
                .add(pc -> {
                    var list = commandBuilder.buildBaseParts(pc);
                    return list.getFirst();
                })
                .add("-ArgumentList")
                .add(pc -> {
                    var list = commandBuilder.buildBaseParts(pc);
                    return quoteArgument(list.stream().skip(1).collect(Collectors.joining(" ")));
                });
    }

    @Override
    public String terminalLauncherScript(UUID request, String title, boolean keepOpen) {
        // Restart prompt. Pressing r runs continue, which starts the surrounding while loop again;
        // any other key falls through to the exit that follows the prompt.
        var rsp = "echo \"Press [r] to restart or any other key to close this session ...\"\n"
                + "$key = $Host.UI.RawUI.ReadKey('NoEcho,IncludeKeyDown')\n"
                + "if ($key.Character -eq \"r\") {\n"
                + "    continue\n"
                + "}\n";
        // Same prompt, but guarded by $LASTEXITCODE, so it only appears after a nonzero exit.
        var fail = ("if ($LASTEXITCODE) {\n" + "%s\n" + "}\n").formatted(rsp.strip());

        // Loop body. It sets the title, waits on the CLI with the beacon port and request id, then
        // asks the CLI for the path of the script to run and runs it if that path is a file. A
        // failing CLI call exits with its code after the handler runs. When keepOpen is set, every
        // handler is the unconditional prompt; otherwise each handler is the exit-code-guarded
        // one. The ten format arguments fill the placeholders in order.
        var printLauncherFile = """
                & "$env:SystemRoot\\System32\\chcp.com" 65001 | Out-Null
                while ($true) {
                %s
                & "%s" terminal-wait --port %s --request %s
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                $Script="$(& '%s' terminal-launch --port %s --request %s)"
                if ($LASTEXITCODE) {
                    %s
                    exit $LASTEXITCODE
                }

                If (Test-Path "$Script" -PathType Leaf) {
                    & "$Script"
                    %s
                    exit 0
                } else {
                    pause
                    exit 1
                }
                }
                """
                .formatted(
                        changeTitleCommand(title),
                        AppInstallation.ofCurrent().getCliExecutablePath(),
                        AppBeaconServer.get().getPort(),
                        request,
                        keepOpen ? rsp : fail,
                        AppInstallation.ofCurrent().getCliExecutablePath(),
                        AppBeaconServer.get().getPort(),
                        request,
                        keepOpen ? rsp : fail,
                        keepOpen ? rsp : fail);

        // The process-scope policy is reset to Undefined so that Get-ExecutionPolicy reports the
        // effective policy. If that policy would block scripts, RemoteSigned is set for the run
        // and reset afterwards. The launcher body is embedded once in each branch.
        var output = """
                Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                $policy=Get-ExecutionPolicy
                if (($policy -eq "AllSigned") -or ($policy -eq "Restricted") -or ($policy -eq "Default")) {
                    Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force
                    %s
                    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force
                } else {
                    %s
                }
                """
                .formatted(printLauncherFile, printLauncherFile);

        return output;
    }

    @Override
    public String getExecutableName() {
        return "powershell";
    }

    @Override
    public boolean isCompatibleTo(ShellDialect other) {
        // Scripts for cmd or for any PowerShell variant are accepted as compatible.
        return other instanceof CmdDialect || ShellDialects.isPowershell(other);
    }

    @Override
    public String getCatchAllVariable() {
        return "$args";
    }

    @Override
    public String queryVersion(ShellControl process) throws Exception {
        // Prints a line such as "powershell v5.1.19041" built from the Major, Minor and Build
        // fields.
        var out = process.command("$v = $PSVersionTable.PSVersion;"
                        + " \"powershell v$($v.Major).$($v.Minor).$($v.Build)\"")
                .readStdoutOrThrow();
        return out;
    }

    @Override
    public CommandControl queryFileSize(ShellControl process, String file) {
        // The command is returned unstarted. The caller reads the Length value from its stdout.
        return process.command("(Get-Item %s).Length".formatted(fileArgument(file)));
    }

    @Override
    public long queryDirectorySize(ShellControl process, String file) throws Exception {
        // Errors are silenced on both the recursive listing and the sum, so unreadable entries are
        // skipped rather than failing the query. The sum is then expanded to a bare number.
        var cd = CommandBuilder.of()
                .add("Get-ChildItem", "-Recurse", "-ErrorAction", "SilentlyContinue")
                .addFile(file)
                .add("|")
                .add("Measure-Object", "-ErrorAction", "SilentlyContinue", "-Sum", "Length", "|", "Select-Object", "-Expand", "Sum");
        var r = process.command(cd).readStdoutAndStderr();
        // Empty stdout is reported as size 0. Any other non-numeric output makes Long.parseLong
        // throw.
        if (r[0].isEmpty()) {
            return 0;
        }

        var size = Long.parseLong(r[0]);
        return size;
    }

    @Override
    public CommandControl prepareUserTempDirectory(ShellControl control, String directory) {
        return control.command(getMkdirsCommand(directory));
    }

    @Override
    public FilePath getInitFileName(ShellControl pc, int id) {
        // Example: id 3 gives miraria-3.ps1 in the shell's system temporary directory.
        return pc.getSystemTemporaryDirectory().join("miraria-" + id + ".ps1");
    }

    @Override
    public CommandControl directoryExists(ShellControl sc, String file) {
        // A missing directory raises an error inside a try with an empty catch, so no error text
        // reaches the output.
        return sc.command(
                String.format("try {If (-not (Test-Path %s -PathType Container)) {throw \"Directory does not exist\"}} catch {}",
                        fileArgument(file)));
    }

    @Override
    public CommandControl evaluateExpression(ShellControl control, String expression) {
        // Escape " character
        var escaped = expression.replaceAll("\"", "`$0");
        return control.command("echo \"" + escaped + "\"");
    }

    @Override
    public CommandControl resolveDirectory(ShellControl control, String expression) {
        // A resolution failure writes the error to stderr and then throws inside an inner try that
        // swallows it.
        return control.command(
                String.format("try {echo $([IO.Path]::GetFullPath(%s))} catch {$host.ui.WriteErrorLine($_);try {throw \"Resolve failed\"} catch {}} ",
                fileArgument(expression)));
    }

    @Override
    public String literalArgument(String arg) {
        // In a single-quoted PowerShell string only the quote itself needs escaping, and it is
        // escaped by doubling. Example: it's becomes 'it''s', and no variables expand inside it.
        return "'" + arg.replaceAll("'", "''") + "'";
    }

    @Override
    public String fileArgument(String arg) {
        return "'" + arg.replaceAll("'", "''") + "'";
    }

    @Override
    public String quoteArgument(String arg) {
        // Produces a double-quoted string in which only double quotes are escaped with a backtick,
        // so $ expressions inside still expand.
        var escaped = arg.replaceAll("[\"]", "`$0");
        return "\"" + escaped + "\"";
    }

    @Override
    public String prepareTerminalEnvironmentCommands() {
        // Advertises a 256-colour, truecolor terminal and removes NO_COLOR, so tools started in
        // the terminal emit colour.
        return """
                $env:TERM="xterm-256color"
                $env:COLORTERM="truecolor"
                %s
                """.formatted(unsetEnvironmentVariableCommand("NO_COLOR"));
    }

    @Override
    public String addToPathVariableCommand(List<String> pathToAdd, boolean prepend) {
        // Entries are joined with semicolons around the existing PATH. For example,
        // ["C:\a","C:\b"] with prepend true gives $env:PATH="$env:PATH;C:\a;C:\b", and with
        // prepend false gives "C:\a;C:\b;$env:PATH".
        var newPath = prepend ? "$env:PATH;"
                        + String.join(";", pathToAdd)
                : String.join(";", pathToAdd) + ";" + "$env:PATH";
        return "$env:PATH=\"" + newPath + "\"";
    }

    @Override
    public String changeTitleCommand(String title) {
        return String.format("$Host.UI.RawUI.WindowTitle = %s", literalArgument(title));
    }

    @Override
    public CommandControl createStreamFileWriteCommand(ShellControl pc, String file, long size) {
        // A negative size is rejected before any command is built.
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        // Zero bytes needs no stdin transfer. New-Item with -Force creates the file, or truncates
        // an existing one.
        if (size == 0) {
            var command = CommandBuilder.of()
                    .add("New-Item")
                    .addFile(file)
                    .add("-ItemType", "File", "-Force");
            return pc.command(command);
        }

        var simple = createStreamWriteScript(file, size, false);

        String script;
        // Unless the system binary is in use, the script runs directly in the current shell.
        if (!usesSystemPowershell()) {
            script = simple;
        } else {
            // Otherwise the script is handed to pwsh when Get-Command finds it, and to powershell
            // if not. Single quotes are doubled because the script is nested inside a
            // single-quoted -Command argument.
            if (pc.isLocal()) {
                script =
                        "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '" + simple.replaceAll("'", "''") + "'} else {powershell -NoProfile -Command '"
                                + simple.replaceAll("'", "''") + "'}";
            } else {
                // Windows PowerShell on a remote system gets the variant that pauses briefly after each chunk
                script =
                        "if (Get-Command pwsh 2>$null) {pwsh -NoProfile -Command '" + simple.replaceAll("'", "''") + "'} else {powershell -NoProfile -Command '"
                                + createStreamWriteScript(file, size, true).replaceAll("'", "''") + "'}";
            }
        }

        var with = CommandBuilder.ofString(script);
        // Closing the control writes an empty line to the shell before the base close runs. The
        // finally block makes sure the base close still happens if that write fails.
        AbstractCommandControl cc = new ChainedCommandControl(pc, with, null) {
            @Override
            public void close() {
                try {
                    // Send an empty line to terminate the input
                    shellControl.writeLine("");
                } catch (IOException ignored) {
                } finally {
                    super.close();
                }
            }
        };
        // Startup must happen within 10 seconds. The exit timeout is effectively unbounded because
        // transfer time grows with the size.
        cc.setStartTimeout(Duration.ofSeconds(10));
        cc.setExitTimeout(Duration.ofMillis(Long.MAX_VALUE));
        return cc;
    }


    private static String createStreamWriteScript(String file, long size, boolean eager) {
        // Copies exactly size bytes from stdin into the created file, in chunks of at most 33668
        // bytes. The loop ends when the remaining count reaches zero or Read returns 0. For
        // example, 70000 bytes are read as 33668, 33668 and 2664. The error preference is set to
        // Stop only inside the try and is restored in the finally block. The eager variant sleeps
        // 50 ms after each chunk.
        return """
                $PrevErrorActionPreference = $ErrorActionPreference; try { $ErrorActionPreference = 'Stop';$i = [Console]::OpenStandardInput();$o = [System.IO.File]::Create('%s');$left=[long] %s;$buffer = new-object byte[] 33668;while (($left -gt 0) -and ($read = $i.Read($buffer, 0, [math]::Min([long] 33668, $left)))) {$o.Write($buffer, 0, $read);$left=[math]::Max($left - $read, 0)%s};$o.Close() } finally {$ErrorActionPreference = $PrevErrorActionPreference}""".formatted(
                file.replaceAll("'", "''"), size, eager ? ";Start-Sleep -Milliseconds 50" : "");
    }

    /**
     * Overridable hook. When it returns true, the Windows launch looks for the System32 binary and
     * stream writes are wrapped to prefer pwsh.
     */
    protected boolean usesSystemPowershell() {
        return true;
    }

    @Override
    public String getScriptFileEnding() {
        return "ps1";
    }

    @Override
    public String assembleCommand(String command, Map<String, String> arguments) {
        StringBuilder b = new StringBuilder();
        for (var e : arguments.entrySet()) {
            // Each argument becomes a single-quoted environment assignment, followed by the
            // dialect's concatenation operator, ahead of the command.
            b.append(getSetEnvironmentVariableCommand(e.getKey(), e.getValue()))
                    .append(getConcatenationOperator());
        }
        // A command that starts with a quote would be read as a string expression, so the call
        // operator is prefixed. For example, "C:\x.exe" -v becomes & "C:\x.exe" -v.
        if (command.startsWith("\"") || command.startsWith("'")) {
            command = "& " + command;
        }
        b.append(command);
        return b.toString();
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fs, ShellControl sc, String file, boolean directory) throws Exception {
        // Inside the double-quoted echo, the backtick-escaped bar prints a literal |, which the
        // parser later splits on. Windows entries carry only Mode, while others also carry
        // UnixMode, User and Group.
        var separator = "`|";
        var format = sc.getOsType() == OsType.WINDOWS
                ? "$($_.Mode)"
                : "$($_.Mode)%s$($_.UnixMode)%s$($_.User)%s$($_.Group)".formatted(separator, separator, separator);
        // A directory is listed from inside itself with Get-ChildItem. A single file is read with
        // Get-Item -LiteralPath, and its % signs are doubled because the text passes through
        // String.format next.
        var listCmd = directory ? "Get-ChildItem" : "Get-Item -LiteralPath " + fileArgument(file).replace("%", "%%");
        // Each output line has the form FullName|LastWriteTime|Length|Mode. The timestamp format
        // matches timestampFormat.
        var cmd = String.format(listCmd + " -Force | foreach { echo \"$($_.FullName)%s$($_.LastWriteTime.toString(\"MM'/'dd'/'yyyy HH:mm:ss\"))%s$($_.Length)%s%s\"}",
                separator,
                separator,
                separator,
                format);
        var fp = FilePath.of(file);
        // The working directory is the listed directory itself, or the parent of a single file.
        // Any line the parser cannot handle maps to null.
        var it = new FileEntryIterator(sc.command(cmd).withWorkingDirectory(directory ? fp : fp.getParent()).start(), line -> {
            var data = line.split("\\|");
            // Windows lines need at least 4 fields. Non-Windows lines are checked for 7 further
            // down.
            if (data.length < 4) {
                return null;
            }

            var path = FilePath.of(data[0]);
            Instant date;
            try {
                synchronized (timestampFormat) {
                    date = timestampFormat.parse(data[1]).toInstant();
                }
            } catch (Exception e) {
                return null;
            }

            // Directories print no length, so a blank value becomes "0". Commas and spaces are
            // stripped, so "1,024" becomes "1024".
            var sp = data[2].isBlank() ? "0" : data[2].replaceAll("[, ]", "");
            var permissions = data[3];
            FileKind kind;

            if (sc.getOsType() != OsType.WINDOWS) {
                if (data.length < 7) {
                    return null;
                }

                var unixMode = data[4];
                // The first character of UnixMode decides the kind: links count as files, and
                // pipes and sockets count as other. The remaining characters are the permission
                // string, so "drwxr-xr-x" gives DIRECTORY with "rwxr-xr-x".
                kind = switch (unixMode.charAt(0)) {
                case 'd' -> FileKind.DIRECTORY;
                case 'l' -> FileKind.FILE;
                case 'p' -> FileKind.OTHER;
                case 's' -> FileKind.OTHER;
                default -> FileKind.FILE;
                };
                var user = data[5];
                var group = data[6];
                var unix = new FileInfo.Unix(unixMode.substring(1), null, user, null, group);
                // A size is attached only to files. Directory and other entries get null.
                return new FileEntry(fs, path, date, kind == FileKind.FILE ? sp : null, unix, kind);
            } else {
                // On Windows the Mode column, for example "d----" or "-a---l", supplies both
                // flags. Entries that are both directory and link are dropped.
                var isDir = permissions.charAt(0) == 'd';
                var isLink = permissions.contains("l");

                if (isDir && isLink) {
                    return null;
                }

                kind = isDir ? FileKind.DIRECTORY : FileKind.FILE;
                return new FileEntry(
                        fs,
                        path,
                        date,
                        kind == FileKind.FILE ? sp : null,
                        new FileInfo.Windows(permissions.substring(1)),
                        kind);
            }
        }, 0);

        // Wraps the iterator as a sequential stream whose close also closes the iterator, so
        // callers should close the stream.
        Iterable<FileEntry> iterable = () -> it;
        return StreamSupport.stream(iterable.spliterator(), false).onClose(it::close);
    }

    @Override
    public Stream<String> listRoots(ShellControl sc) throws Exception {
        if (sc.getOsType() == OsType.WINDOWS) {
            // Each drive's root directory is printed as one table row with no header. Rows are
            // stripped and blank ones dropped, giving values such as C:\.
            var roots = sc.command(CommandBuilder.of()
                            .add("[System.IO.DriveInfo]::GetDrives() | Format-Table RootDirectory -HideTableHeaders"))
                    .readStdoutOrThrow();
            return roots.lines().filter(s -> !s.isBlank()).map(String::strip);
        } else {
            // Non-Windows systems have a single root.
            return Stream.of("/");
        }
    }

    @Override
    public String getPauseCommand() {
        return "Read-Host -Prompt \"Press enter to close this session ...\"";
    }

    @Override
    public String prepareScriptContent(ShellControl sc, String content) {
        if (sc.getOsType() != OsType.WINDOWS) {
            // Non-Windows scripts get an env shebang naming the executable, so they can run
            // directly. Windows scripts end with CRLF.
            return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
        } else {
            return content + "\r\n";
        }
    }

    @Override
    public String environmentVariable(String name) {
        return "$env:" + name;
    }

    @Override
    public String getDiscardStdoutOperator() {
        return "1> $null";
    }

    @Override
    public String getDiscardAllOperator() {
        return "*> $null";
    }

    @Override
    public String nullStdin(String command) {
        // Piping $null gives the command an empty stdin.
        return "$null | " + command;
    }

    @Override
    public ShellDialectAskpass getAskpass() {
        return new EncryptedAskpassDialect(this);
    }

    @Override
    public String getSetEnvironmentVariableCommand(String name, String value) {
        // The value is single-quoted, so it is stored literally with no expansion.
        return "$env:" + name + "=" + literalArgument(value);
    }

    @Override
    public String getEchoCommand(String text, boolean newLine) {
        // With newLine set, the text goes to stderr through WriteErrorLine. Otherwise it is
        // written to stdout with Write-Output.
        if (newLine) {
            return String.format("$host.ui.WriteErrorLine(%s)", literalArgument(text));
        } else {
            return String.format("Write-Output %s", literalArgument(text));
        }
    }

    @Override
    public String getPrintVariableCommand(String variable) {
        return "echo \"$" + variable + "\"";
    }

    @Override
    public CommandControl printUsernameCommand(ShellControl pc) {
        if (pc.getOsType() != OsType.WINDOWS) {
            return pc.command("echo $env:USER");
        } else {
            return pc.command("echo $env:Username");
        }
    }

    @Override
    public String getPrintStartEchoCommand(String uuid) {
        // The unset ${INVALID} variable expands to nothing. The shell therefore prints the UUID
        // whole, while the echoed command line holds it split and cannot be mistaken for the
        // marker.
        return "echo \"" + uuid.charAt(0) + "${INVALID}" + uuid.substring(1) + "\"";
    }

    @Override
    public Optional<String> executeRobustBootstrapOutputCommand(ShellControl process, String command) throws Exception {
        // A TTY that preserves output can be read directly, without markers.
        if (process.getTtyState().isPreservesOutput()) {
            return process.command(command).readStdoutIfPossible();
        }

        // collect multi-line output..
        var start = UUID.randomUUID().toString();
        var end = UUID.randomUUID().toString();

        // Strip surrounding parentheses
        var surround = command.startsWith("(") && command.endsWith(")");
        var commandToUse = surround ? command.substring(1, command.length() - 1) : command;

        // Both markers are split with ${INVALID}, as in getPrintStartEchoCommand, so only the
        // printed line contains them whole.
        var out = process
                .command("$output=$(%s);echo \"%s${output}%s\"".formatted(commandToUse,
                        start.charAt(0) + "${INVALID}" + start.substring(1),
                        end.charAt(0) + "${INVALID}" + end.substring(1)))
                .readStdoutIfPossible();
        if (out.isEmpty()) {
            return out;
        }

        // A lazy, DOTALL match takes the text between the first start marker and the following end
        // marker, across lines, and strips it. If the markers are missing, the result is empty.
        var pattern = Pattern.compile(start + "(.*?)" + end, Pattern.DOTALL);
        var matcher = pattern.matcher(out.get());
        if (matcher.find()) {
            return Optional.of(matcher.group(1).strip());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String getPrintExitCodeCommand(String start, String uuid, String end) {
        // Prints the start text, the split UUID, then 0 if the last command succeeded ($?) or 1 if
        // not, then the end text, all in one line.
        return "echo \"" + start + uuid.charAt(0) + "${INVALID}" + uuid.substring(1) + "$(If ($?) {0} Else {1})" + end + "\"";
    }

    @Override
    public int assignMissingExitCode() {
        return 160;
    }

    @Override
    public String getPrintEnvironmentVariableCommand(String variable) {
        return "echo \"$env:" + variable + "\"";
    }

    @Override
    public CommandBuilder getOpenScriptCommand(String file) {
        // Bypasses the execution policy for this one script, which is passed with -File.
        return CommandBuilder.of()
                .add(getWindowsExecutable(), "-ExecutionPolicy", "Bypass", "-File")
                .addQuoted(file);
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean preferNoProfile) {
        // A non-Windows target runs the file directly with -File. Windows, or a null control, gets
        // the policy-handling wrapper instead. Without preferNoProfile, -NoExit keeps the session
        // open.
        if (sc != null && sc.getOsType() != OsType.WINDOWS) {
            return String.format(getWindowsExecutable() + " -NoLogo %s -File %s", preferNoProfile ? "" : "-NoExit", fileArgument(file));
        } else {
            var cmd = "Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force\n"
                    + "$policy=Get-ExecutionPolicy\n"
                    + "if (($policy -eq \"AllSigned\") -or ($policy -eq \"Restricted\") -or ($policy -eq \"Default\")) {\n"
                    + "    Set-ExecutionPolicy -ExecutionPolicy RemoteSigned -Scope Process -Force\n"
                    + "    & %s\n"
                    + "    Set-ExecutionPolicy -ExecutionPolicy Undefined -Scope Process -Force\n"
                    + "} else {\n"
                    + "    & %s\n"
                    + "}\n";
            var command = String.format(cmd, fileArgument(file), fileArgument(file));
            // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the multi-line
            // script on the command line.
            var base64 = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_16LE));
            return String.format(getWindowsExecutable() + " -NoLogo %s -EncodedCommand %s", preferNoProfile ? "" : "-NoExit",
                    base64);
        }
    }

    @Override
    public String runScriptCommand(ShellControl sc, String script) {
        // Errors from the script are written to stderr, and a further throw is raised and
        // swallowed by an inner catch.
        return "try { & " + fileArgument(script)
                + "} catch {$host.ui.WriteErrorLine($_);try {throw \"Script failed\"} catch {}}";
    }

    @Override
    public String sourceScriptCommand(ShellControl sc, String script) {
        // Dot-sourcing runs the script in the current scope, so its variables and functions remain
        // afterwards.
        return ". " + fileArgument(script);
    }

    @Override
    public String executeCommandWithShell(String command) {
        return getWindowsExecutable() + " -NoLogo -Command " + literalArgument(command);
    }

    @Override
    public String getMkdirsCommand(String directory) {
        // -Force creates any missing parents and does not fail when the directory already exists.
        return String.format("New-Item %s -ItemType Directory -Force", fileArgument(directory));
    }

    @Override
    public CommandControl getFileReadCommand(ShellControl sc, String file) {
        // Copies the file's raw bytes to stdout without text decoding. The multi-line template is
        // joined with semicolons into a single command line.
        return sc.command("""
                $i = [System.IO.File]::OpenRead(%s)
                $o = [Console]::OpenStandardOutput()
                $i.CopyTo($o)
                $i.Close()
                $o.Close()
                """.formatted(fileArgument(file))
                .lines()
                .collect(Collectors.joining(";")));
    }

    @Override
    public String getPrintWorkingDirectoryCommand() {
        return "(Get-Location).Path";
    }

    @Override
    public StreamCharset getTextCharset() {
        return StreamCharset.UTF8;
    }

    @Override
    public StreamCharset getScriptCharset() {
        return StreamCharset.UTF8_BOM;
    }

    @Override
    public CommandControl getFileCopyCommand(ShellControl sc, String source, String target) {
        return sc.command(bc -> bc.add("Copy-Item").addFile(source).add("-Destination").addFile(target));
    }

    @Override
    public CommandControl getFileMoveCommand(ShellControl sc, String source, String target) {
        return sc.command(bc -> bc.add("Move-Item").addFile(source).add("-Destination").addFile(target));
    }

    @Override
    public CommandControl createTextFileWriteCommand(ShellControl sc, String text, String fileString) {
        // Base64 carries arbitrary text without any quoting. The remote side decodes it as UTF-8
        // before writing the file.
        var encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        var command =
                String.format("[System.IO.File]::WriteAllText(%s, [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String(\"%s\")))",
                        fileArgument(fileString), encoded);
        return sc.command(command);
    }

    @Override
    public CommandControl createScriptTextFileWriteCommand(ShellControl sc, String content, String file) {
        // Non-Windows targets also get the executable bit, so the script can run directly.
        var suffix = sc.getOsType() != OsType.WINDOWS ? "; chmod +x " + fileArgument(file) : "";
        String command;
        if (content.isEmpty()) {
            // Empty content creates an empty file instead of echoing nothing.
            command = "New-Item %s -ItemType File -Value \"\"".formatted(fileArgument(file)) + suffix;
        } else {
            // Each line is single-quoted and the lines are joined into a comma array, so Out-File
            // writes one line per element. For example, a and b's give echo 'a','b''s' | Out-File
            // -Encoding utf8 'f'.
            command = "echo "
                    + content.lines()
                            .map(s -> PowerShellDialect.this.literalArgument(s))
                            .collect(Collectors.joining(","))
                    + " | Out-File -Encoding utf8 "
                    + fileArgument(file)
                    + suffix;
        }
        return sc.command(command);
    }

    @Override
    public CommandControl deleteFileOrDirectory(ShellControl sc, String file) {
        return sc.command(String.format("Remove-Item %s -Recurse -Force", fileArgument(file)));
    }

    @Override
    public String clearDisplayCommand() {
        return null;
    }

    @Override
    public ShellLaunchCommand getLaunchCommand() {
        return launchCommand;
    }

    @Override
    public ShellDumbMode getDumbMode() {
        // Dumb mode keeps going after errors, bypasses the execution policy on Windows, and sets
        // TERM to dumb and LC_ALL and LANGUAGE to C.
        return new ShellDumbMode() {
            @Override
            public void prepareDumbInit(ShellControl sc) throws IOException {
                sc.writeLine("$ErrorActionPreference = 'Continue'");
                if (sc.getOsType() == OsType.WINDOWS) {
                    sc.writeLine("Set-ExecutionPolicy -Force -ExecutionPolicy Bypass -Scope Process");
                }

                sc.writeLine("$env:TERM="
                        + "\"dumb\"");
                sc.writeLine("$env:LC_ALL="
                        + "\"C\"");
                // Avoid localized error messages
                sc.writeLine("$env:LANGUAGE="
                        + "\"C\"");
            }
        };
    }

    @Override
    public CommandControl createFileExistsCommand(ShellControl pc, String file) {
        return pc.command(
                String.format("try {If (-not (Test-Path %s -PathType Leaf)) {throw \"File does not exist\"}} catch {}",
                        fileArgument(file)));
    }

    @Override
    public CommandControl symbolicLink(ShellControl pc, String target, String link) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandControl getFileDeleteCommand(ShellControl pc, String file) {
        return pc.command(builder -> builder.add("Remove-Item", "-Force").addFile(file));
    }

    @Override
    public CommandControl getFileTouchCommand(ShellControl pc, String file) {
        return pc.command(builder -> builder.add("New-Item", "-Type", "File").addFile(file));
    }

    @Override
    public String whichCommand(ShellControl pc, String file) {
        // stderr from Get-Command is discarded. When no path comes back, a throw is swallowed and
        // nothing is printed; otherwise the resolved path is echoed.
        return String.format("$f=(Get-Command %s).Path 2>$null;try {If (-not $f) {throw \"Not found\"} else {echo $f}} catch {}",
                fileArgument(file));
    }

    @Override
    public Charset determineCharset(ShellControl pc) throws Exception {
        // Reads the console output code page through the marker-based bootstrap. If nothing is
        // read, UTF-8 is assumed.
        var cpo = executeRobustBootstrapOutputCommand(pc, "[Console]::OutputEncoding.CodePage");
        if (cpo.isEmpty()) {
            return StandardCharsets.UTF_8;
        }

        var cp = cpo.get();
        // 1200 maps to UTF-16LE, 1201 to UTF-16BE and 65001 to UTF-8.
        if ("1200".equals(cp)) {
            return StandardCharsets.UTF_16LE;
        } else if ("1201".equals(cp)) {
            return StandardCharsets.UTF_16BE;
        } else if ("65001".equals(cp)) {
            return StandardCharsets.UTF_8;
        }

        // Map any other code page to the matching IBM charset
        try {
            // Other code pages are looked up as IBM charsets, so 850 becomes ibm850. An unknown or
            // invalid name throws, the error is ignored, and UTF-8 is used.
            return Charset.forName("ibm" + cp);
        } catch (Exception ignored) {
        }

        return StandardCharsets.UTF_8;
    }

    @Override
    public NewLine getNewLine() {
        return NewLine.CRLF;
    }

    @Override
    public String getId() {
        return "powershell";
    }

    @Override
    public String getDisplayName() {
        return "powershell";
    }

    @Override
    public boolean doesEchoInputByDefault() {
        // The shell echoes its input, which is why marker commands split their UUIDs.
        return true;
    }

    public String getWindowsExecutable() {
        // Named by the Windows launch fallback, inline cd, script opening, terminal init and
        // executeCommandWithShell.
        return "powershell.exe";
    }
}
